/*
 * Tests that RoomsParser, given to Xml.parse as a SAX handler, turns a rooms configuration into
 * room rows and typed device rows through the app's resolver. The ShadowXmlParse shadow is
 * installed for the tests' Xml.parse calls. The tests read the rows back with RoomMeta.getAllRooms
 * and BaseDevice.getEpsnetDevicesByRoomAll, and byName keys the devices by display name so each
 * kind of tag can be checked for its type and addresses.
 */
package cz.dratemex.ihcma.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.ShadowXmlParse;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.RoomMeta;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlParse.class)
public class RoomsParserTest {

    // As ParseFileData hands it over: the file's lines joined without line breaks.
    private static final String ROOMS_CFG = "<rooms>"
            + "<room name=\"Living\" passwd=\"abc\">"
            + "<lights><item inels=\"LIGHT_1\">Ceiling</item><item inels=\"LIGHT_2\" read_only=\"yes\">Lamp</item></lights>"
            + "<shutters><item up=\"SH_UP\" down=\"SH_DOWN\">Blind</item></shutters>"
            + "<thermals><item inels=\"T_IN\" placement=\"indoor\">Inside</item><item inels=\"T_OUT\" placement=\"outdoor\">Outside</item></thermals>"
            + "</room>"
            + "<room name=\"Garden\">"
            + "<scenes><item dev_0=\"A\" dev_1=\"B\" abs_path=\"/s\">Evening</item></scenes>"
            + "<rgb><item brightness=\"BR\" red=\"R\" green=\"G\" blue=\"B\">Strip</item></rgb>"
            + "<watering><item inels=\"WAT\">Sprinkler</item></watering>"
            + "</room>"
            + "</rooms>";

    @Test
    public void importsRoomsAndDevicesOfSeveralKinds() throws Exception {
        // The rooms and devices are written while parsing, so the results are read back from the
        // resolver, not from the parser.
        Xml.parse(ROOMS_CFG, new RoomsParser(ITPMApplication.getResolver()));

        RoomMeta.Room[] rooms = RoomMeta.getAllRooms(ITPMApplication.getResolver());
        // Rooms come back in document order, so index 0 is Living and index 1 is Garden.
        assertEquals(2, rooms.length);
        assertEquals("Living", rooms[0].name);
        // A passwd attribute marks the room as locked and keeps the password.
        assertTrue(rooms[0].locked);
        assertEquals("abc", rooms[0].password);
        assertEquals("Garden", rooms[1].name);

        HashMap<String, BaseDevice.Device> living = byName(BaseDevice.getEpsnetDevicesByRoomAll(ITPMApplication.getResolver(), rooms[0].id));
        // Five devices in Living: Ceiling, Lamp, Blind, Inside and Outside.
        assertEquals(5, living.size());
        assertEquals(DeviceType.lights, living.get("Ceiling").deviceType);
        assertEquals("LIGHT_1", ((BaseDevice.EpsnetDevice) living.get("Ceiling")).adress);
        // read_only="yes" sets readOnly, which only Lamp has.
        assertTrue(living.get("Lamp").readOnly);
        assertEquals(DeviceType.shutters, living.get("Blind").deviceType);
        assertEquals("SH_UP", ((BaseDevice.ShutterDevice) living.get("Blind")).addressUp);
        assertEquals("SH_DOWN", ((BaseDevice.ShutterDevice) living.get("Blind")).addressDown);
        // A placed thermometer is kept as a meteo sensor: 2 indoor, 3 outdoor.
        assertEquals(DeviceType.thermalsMeteo, living.get("Inside").deviceType);
        // The placement attribute decides isOut: indoor gives 2 and outdoor gives 3.
        assertEquals(2, ((BaseDevice.ThermoDevice) living.get("Inside")).isOut);
        assertEquals(3, ((BaseDevice.ThermoDevice) living.get("Outside")).isOut);

        HashMap<String, BaseDevice.Device> garden = byName(BaseDevice.getEpsnetDevicesByRoomAll(ITPMApplication.getResolver(), rooms[1].id));
        // Three devices in Garden: Evening, Strip and Sprinkler.
        assertEquals(3, garden.size());
        assertEquals(DeviceType.scenes, garden.get("Evening").deviceType);
        // A scene's dev_0, dev_1 and further attributes are joined with commas in their index
        // order.
        assertEquals("A,B", ((BaseDevice.SceneDevice) garden.get("Evening")).addresses);
        assertEquals(DeviceType.rgb, garden.get("Strip").deviceType);
        assertEquals("R", ((BaseDevice.RgbDevice) garden.get("Strip")).addressRed);
        assertEquals(DeviceType.watering, garden.get("Sprinkler").deviceType);
    }

    @Test
    public void importsHeatControl4AndISceneRelayAsTheirOwnKinds() throws Exception {
        // hc4 and iscene-rele are their own tag names, each mapped to its own device kind.
        Xml.parse("<rooms><room name=\"Hall\">"
                + "<hc4><item controller=\"C\" control_out=\"OUT\" actual_therm_ain=\"T\">Heating</item></hc4>"
                + "<iscene-rele><item rele=\"STATE\" inels_scene=\"PULSE\">Relay</item></iscene-rele>"
                + "</room></rooms>", new RoomsParser(ITPMApplication.getResolver()));

        HashMap<String, BaseDevice.Device> hall = byName(BaseDevice.getEpsnetDevicesByRoomAll(ITPMApplication.getResolver(),
                RoomMeta.getAllRooms(ITPMApplication.getResolver())[0].id));
        assertEquals(DeviceType.heatControl4, hall.get("Heating").deviceType);
        // control_out fills _ControlOut. For the relay, rele becomes the read address and
        // inels_scene becomes the write address.
        assertEquals("OUT", ((BaseDevice.HeatDevice) hall.get("Heating"))._ControlOut);
        assertEquals(DeviceType.iSceneRele, hall.get("Relay").deviceType);
        assertEquals("STATE", ((BaseDevice.ISceneRele) hall.get("Relay")).adress);
        assertEquals("PULSE", ((BaseDevice.ISceneRele) hall.get("Relay")).writeAdress);
    }

    /**
     * If two devices share a name, the later one replaces the earlier in the map.
     */
    private static HashMap<String, BaseDevice.Device> byName(BaseDevice.Device[] devices) {
        HashMap<String, BaseDevice.Device> map = new HashMap<String, BaseDevice.Device>();
        for (BaseDevice.Device d : devices)
            map.put(d.name, d);
        return map;
    }
}
