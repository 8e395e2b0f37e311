/*
 * Parses a SAX stream describing rooms, the devices in each room and the cameras, and saves them
 * through a ContentResolver as the parse goes. A non-item element sets the current section in
 * node. A room element also creates and inserts a room and makes it the owner of the items that
 * follow. Each item element is built into a device or camera in startElement, gets its name from
 * characters and is inserted in endElement. endDocument then stores the parsed rooms, with their
 * selection state, on the record for the current control-unit address.
 */
package cz.dratemex.ihcma.common;

import android.content.ContentResolver;
import android.text.TextUtils;
import android.util.Log;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.BaseDevice.EpsnetDevice;
import cz.dratemex.ihcma.provider.BaseDevice.HeatDevice;
import cz.dratemex.ihcma.provider.BaseDevice.ISceneRele;
import cz.dratemex.ihcma.provider.BaseDevice.MeteoDevice;
import cz.dratemex.ihcma.provider.BaseDevice.RgbDevice;
import cz.dratemex.ihcma.provider.BaseDevice.RgbV2Device;
import cz.dratemex.ihcma.provider.BaseDevice.SceneDevice;
import cz.dratemex.ihcma.provider.BaseDevice.ShutterDevice;
import cz.dratemex.ihcma.provider.BaseDevice.ShutterV2Device;
import cz.dratemex.ihcma.provider.BaseDevice.ThermoDevice;
import cz.dratemex.ihcma.provider.BaseDevice.TunableWhiteDevice;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.provider.IpRoomMeta;
import cz.dratemex.ihcma.provider.RoomMeta;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Keeps parse state in fields between callbacks, so one instance serves one document at a time and
 * is not reset between documents.
 */
public class RoomsParser implements ContentHandler {

	/**
	 * Room most recently opened; every device item takes its room id from here, so a room element
	 * must come before the items that belong to it.
	 */
	private RoomMeta.Room mRoom;

	/**
	 * Device being built for the open item; characters writes its name and endElement inserts it.
	 */
	private BaseDevice device;
	/**
	 * Resolver used for per-element inserts of rooms, devices and cameras, while endDocument goes
	 * through the application's resolver instead.
	 */
	private ContentResolver mCr;

	/**
	 * Rooms collected in document order, kept only for the selection merge in endDocument.
	 */
	private List<RoomMeta.Room> tmpRoomsList = new ArrayList<RoomMeta.Room>();
	/**
	 * Current section, taken from the last non-item element; item elements leave it as it is, so
	 * every item inside one section gets that section's type.
	 */
	private Node node;
	/**
	 * Camera being built for the open item in a cameras section, inserted instead of device when
	 * that item ends.
	 */
	private CameraMeta.Camera camera;

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	/**
	 * Nothing is cleared here, so the fields keep whatever an earlier parse left in them.
	 */
	public void startDocument() throws SAXException {
	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	/**
	 * Maps element local names to sections; undefined marks names that are not known and sections
	 * whose items must be skipped.
	 */
	private enum Node {

		room("room"), scenes("scenes"), meter("meter"), heat_control(
				"heat-control"), heat_control2("hc2"), heat_control3("hc3"), heat_control4(
				"hc4"), shutters("shutters"), thermals("thermals"), lamps(
				"lamps"), lights("lights"), watering("watering"), airing(
				"airing"), conditiooning("conditioning"), heating("heating"), dehumidify(
				"dehumidify"), gate("gate"), on_off("on_off"), garage("garage"), blank("blank"), undefined(

		""), i_scene_rele("iscene-rele"), cameras("cameras"), rgb("rgb"), rgbV2("rgbV2"), shutters_v2(
				"shutters_v2"), tunableWhite("tunable_white");

		private Node(String value) {
			this.value = value;
		}

		private String value;

		private boolean isNode(String value) {
			if (value.equals(this.value)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Linear search over all constants by exact, case-sensitive match; an unknown name such as
		 * a root element falls back to undefined, and "hc2" gives heat_control2.
		 */
		public static Node getNode(String localName) {
			Node node = undefined;
			for (Node n : Node.values()) {
				if (n.isNode(localName)) {
					node = n;
					break;
				}
			}
			return node;
		}

	}

	public RoomsParser(ContentResolver resolver) {
		mCr = resolver;
	}

	/**
	 * Stores element text as the name of the current camera or device, depending on the section;
	 * text under an undefined section is dropped.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		switch (node) {
		case cameras:
			if (camera != null)
				camera.name = new String(ch, start, length);
			break;
		case undefined:
			break;
		default:
			// Every non-camera section lands here, so the name goes to whatever device the last
			// item created.
			if (device != null)
				((BaseDevice.Device) device).name = new String(ch, start, length);
		}
	}

	/**
	 * Merges the parsed rooms into the record for the current control-unit address, then saves
	 * that record.
	 */
	public void endDocument() throws SAXException {

		IpRoomMeta.IpRoom ipRoom = IpRoomMeta.getIpRoomByIp(
				ITPMApplication.getResolver(),
				IPAddressMeta.formatCurrentCUAddress(ITPMApplication
						.getResolver()));

		// An empty ip means no stored record had that address, so the address is filled in before
		// the record is saved.
		if (TextUtils.isEmpty(ipRoom.ip))
			ipRoom.ip = IPAddressMeta.formatCurrentCUAddress(ITPMApplication
					.getResolver());

		if (ipRoom.rooms == null)
			ipRoom.rooms = new RoomMeta.Room[0];

		RoomMeta.Room[] tmpRooms = new RoomMeta.Room[tmpRoomsList.size()];

		// For each parsed room, the selection state is taken from the stored record, persisted,
		// and the room is copied into the array that replaces the record's room list.
		for (int i = 0; i < tmpRooms.length; i++) {

			RoomMeta.Room r = tmpRoomsList.get(i);
			r.isSelected = ipRoom.getIsRoomSelected(r);

			RoomMeta.updateSelected(ITPMApplication.getResolver(), r);

			tmpRooms[i] = r;
		}
		ipRoom.updateRooms(tmpRooms);

		// A positive id means the record already exists in storage, so it is updated; otherwise it
		// is inserted as new.
		if (ipRoom.id > 0)
			IpRoomMeta.updateIpRoom(ITPMApplication.getResolver(), ipRoom);
		else
			IpRoomMeta.insertIpRoom(ITPMApplication.getResolver(), ipRoom);

	}

	/**
	 * Non-item elements only change the section and may open a room; item elements build a device
	 * or camera of the current section's type.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

		// Items must not overwrite node, because their type comes from the enclosing section
		// element.
		if (!localName.equals("item"))
			this.node = Node.getNode(localName);

		if (node == Node.room) {
			// A room with an empty name switches the section to undefined, so its items are
			// neither built nor inserted until the next section element.
			if (atts.getValue("name").equals("")) {
				node = Node.undefined;
				return;
			}
			// A room counts as locked exactly when a passwd attribute is present; it starts
			// selected and not unlocked, and endDocument later recomputes the selection.
			mRoom = new RoomMeta.Room();
			mRoom.name = atts.getValue("name");
			mRoom.locked = (atts.getValue("passwd")) != null;
			mRoom.password = atts.getValue("passwd");
			mRoom.isSelected = true;
			mRoom.isUnlocked = false;

			if (mRoom.name == null || mRoom.name.length() == 0) {
				return;
			}
			// The room is inserted right away so that its id is known before any of its device
			// items arrive.
			mRoom.id = RoomMeta.insertRoom(mCr, mRoom);
			tmpRoomsList.add(mRoom);
		}

		// Only item elements go past this point.
		if (!localName.equals("item"))
			return;

		// Each device is created with id -1 and the current room's id, then filled from the item's
		// attributes.
		switch (node) {

		case thermals:
			this.device = new ThermoDevice(-1, mRoom.id,
					DeviceType.thermals);

			((ThermoDevice) this.device).adress = atts.getValue("inels");
			// 2 = indoor, 3 = outdoor
			((ThermoDevice) this.device).isOut = atts.getValue("placement")
					.equals("indoor") ? 2
					: 3;
			((ThermoDevice) this.device).customize = atts
					.getValue("customise");

			// display settings are only read for customised thermometers
			if (((ThermoDevice) this.device).customize != null) {

				// Each display setting is parsed only when present and non-empty, so missing ones
				// keep the device's defaults.
				if (!TextUtils.isEmpty(atts.getValue("min_disp")))
					((ThermoDevice) this.device).minDisp = Float
							.valueOf(atts.getValue("min_disp"));

				if (!TextUtils.isEmpty(atts.getValue("koef_mult")))
					((ThermoDevice) this.device).koefMulti = Float
							.valueOf(atts.getValue("koef_mult"));
				if (!TextUtils.isEmpty(atts.getValue("max_disp")))
					((ThermoDevice) this.device).maxDisp = Float
							.valueOf(atts.getValue("max_disp"));

				if (!TextUtils.isEmpty(atts.getValue("decimal_digits")))
					((ThermoDevice) this.device).decimalDigits = Integer
							.valueOf(atts.getValue("decimal_digits"));

				if (!TextUtils.isEmpty(atts.getValue("koef_add")))
					((ThermoDevice) this.device).koefAdd = Float
							.valueOf(atts.getValue("koef_add"));
				((ThermoDevice) this.device).unit = atts.getValue("units");
			}

			break;

		// Unlike thermals, every numeric attribute here is parsed unconditionally, so a missing or
		// empty one makes Float.valueOf or Integer.valueOf throw out of the handler.
		case meter:
			this.device = new MeteoDevice(-1, mRoom.id,
					DeviceType.meter);

			((MeteoDevice) this.device).adress = atts.getValue("inels");
			((MeteoDevice) this.device).minDisp = Float.valueOf(atts
					.getValue("min_disp"));
			((MeteoDevice) this.device).koefMulti = Float.valueOf(atts
					.getValue("koef_mult"));
			((MeteoDevice) this.device).maxDisp = Float.valueOf(atts
					.getValue("max_disp"));
			((MeteoDevice) this.device).decimalDigits = Integer.valueOf(atts
					.getValue("decimal_digits"));
			((MeteoDevice) this.device).koefAdd = Float.valueOf(atts
					.getValue("koef_add"));
			((MeteoDevice) this.device).unit = atts.getValue("units");

			break;
		case shutters:
			this.device = new ShutterDevice(-1, mRoom.id,
					DeviceType.shutters);

			((ShutterDevice) this.device).addressDown = atts.getValue("down");
			((ShutterDevice) this.device).addressUp = atts.getValue("up");
			break;

		case heat_control: {
			this.device = new HeatDevice(-1, mRoom.id,
					DeviceType.heatControl);

			((HeatDevice) this.device).thermoTH = atts.getValue("therm");
			((HeatDevice) this.device).stateTH = atts.getValue("stateth");
			((HeatDevice) this.device).rele = atts.getValue("rele");
		}
			break;

		case heat_control2: {
			this.device = new HeatDevice(-1, mRoom.id,
					DeviceType.heatControl2);

			((HeatDevice) this.device).thermoTH = atts.getValue("therm");
			// The type comes from the full hca text, and the state address from the same text
			// after the suffix is removed; for example "T1_&" gives "T1" and "T1xyz" also gives
			// "T1".
			String tmpText = atts.getValue("hca");
			((HeatDevice) this.device).heatControlType = HeatDevice
					.getTypeOfHC(tmpText);
			// strip the "_&" (2 chars) or any other 3-char suffix
			((HeatDevice) this.device).stateTH = tmpText
					.endsWith("_&") ? tmpText.substring(0,
					tmpText.length() - 2) : tmpText
					.substring(0, tmpText.length() - 3);

			((HeatDevice) this.device)._2nd_rele = atts.getValue("rele_c");
			((HeatDevice) this.device).rele = atts.getValue("rele_h");
		}
			break;

		case heat_control3: {
			this.device = new HeatDevice(-1, mRoom.id,
					DeviceType.heatControl3);

			// Non-empty hca_h and hca_c values lose their last two characters, for example "T2_h"
			// becomes "T2"; empty values are kept as they are, and a missing attribute makes
			// length() throw.
			String tmpHeatControl = atts.getValue("hca_h");
			((HeatDevice) this.device).stateTH = tmpHeatControl.length() > 0 ? tmpHeatControl
					.substring(0,
							tmpHeatControl.length() - 2) : tmpHeatControl;
			((HeatDevice) this.device)._2nd_thermoTH = atts
					.getValue("therm_c");
			String tmpCoolControl = atts.getValue("hca_c");
			((HeatDevice) this.device)._2nd_stateTH = tmpCoolControl.length() > 0 ? tmpCoolControl
					.substring(0,
							tmpCoolControl.length() - 2) : tmpCoolControl;
			((HeatDevice) this.device).thermoTH = atts.getValue("therm_h");
			((HeatDevice) this.device)._2nd_rele = atts.getValue("rele_c");
			((HeatDevice) this.device).rele = atts.getValue("rele_h");
			((HeatDevice) this.device).heatControlType = HeatDevice
					.getTypeOfHC3(((HeatDevice) this.device).stateTH,
							((HeatDevice) this.device)._2nd_stateTH);
		}
			break;

		// Each attribute is copied unchanged, and a missing one leaves its field null.
		case heat_control4: {
			this.device = new HeatDevice(-1, mRoom.id,
					DeviceType.heatControl4);

			((HeatDevice) this.device)._ActualThermAin = atts
					.getValue("actual_therm_ain");
			((HeatDevice) this.device)._RequiredThermAin = atts
					.getValue("required_therm_ain");

			((HeatDevice) this.device)._RequiredCoolThermAin = atts
					.getValue("required_therm_cool_ain");

			((HeatDevice) this.device)._RequiredHeatDin = atts
					.getValue("required_heat_din");
			((HeatDevice) this.device)._RequiredCoolDin = atts
					.getValue("required_cool_din");
			((HeatDevice) this.device)._ModeDin = atts.getValue("mode_din");

			((HeatDevice) this.device)._StatusDin = atts.getValue("status_din");
			((HeatDevice) this.device)._Controller = atts
					.getValue("controller");
			((HeatDevice) this.device)._ControlTypeAout = atts
					.getValue("control_type_aout");

			((HeatDevice) this.device)._ControlOut = atts
					.getValue("control_out");
			((HeatDevice) this.device)._ControlHCOut = atts
					.getValue("control_hc_out");

			((HeatDevice) this.device)._ControlManualOut = atts
					.getValue("control_manual_out");
			((HeatDevice) this.device)._ControlPlanOut = atts
					.getValue("control_plan_out");

			((HeatDevice) this.device)._ManualCoolThermAin = atts
					.getValue("manual_cool_therm_ain");
			((HeatDevice) this.device)._ManualThermAin = atts
					.getValue("manual_therm_ain");

			((HeatDevice) this.device)._2nd_rele = atts.getValue("rele_c");
			((HeatDevice) this.device).rele = atts.getValue("rele_h");

		}
			break;

		case i_scene_rele:
			this.device = new ISceneRele(-1, mRoom.id,
					DeviceType.iSceneRele);

			((ISceneRele) this.device).adress = atts.getValue("rele");
			((ISceneRele) this.device).writeAdress = atts
					.getValue("inels_scene");

			break;

		case scenes:
			this.device = new SceneDevice(-1, mRoom.id,
					DeviceType.scenes);

			((SceneDevice) device).addresses = "";

			// Reads dev_0 up to dev_(n-1), where n is the item's total attribute count, and joins
			// the values with commas; an item with dev_0, dev_1, dev_2 and abs_path (n = 4) gives
			// "a,b,c".
			for (int i = 0; i < atts.getLength(); i++)
				if (atts.getValue("dev_" + i) != null)
					((SceneDevice) device).addresses += (i == 0 ? "" : ",")
							+ atts.getValue("dev_" + i);

			((SceneDevice) device).abs_path = atts.getValue("abs_path");
			break;

		// Items in a skipped section build nothing, and endElement does not insert them either.
		case undefined:
			break;

		case cameras:

			// A camera item gets a fresh object with credentials; its stream and pan/tilt/zoom
			// URLs are built from the ip and httpPort attributes following the layout for its
			// type.
			camera = new CameraMeta.Camera();

			camera.username = atts.getValue("user");
			camera.password = atts.getValue("pass");

			switch (CameraTypes.getCameraType(atts.getValue("type"))) {

			// This type and airlive_WL2600 get no URLs, so those cameras hold only their
			// credentials.
			case airlive_aircam_OD_600HD:

				break;
			case airlive_aircam_OD_325HD:

				camera.video = "http://"
						+ atts.getValue("ip")
						+ ":"
						+ atts.getValue("httpPort")
						+ "/video.cgi?videocodec=jpeg&resolution=sxga";
				camera.left = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=left";
				camera.right = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=right";
				camera.up = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=up";
				camera.down = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=down";
				camera.zoomIn = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?rzoom=-300";
				camera.zoomOut = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?rzoom=+300";

				break;

			case airlive_WL2600:

				break;

			case IPC92MOPT:

				camera.video = "http://"
						+ atts.getValue("ip")
						+ ":"
						+ atts.getValue("httpPort")
						+ "/mjpg/video.mjpg?resolution=sxga";
				camera.left = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/ptz.cgi?move=left&speed=20";
				camera.right = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/ptz.cgi?move=right&speed=20";
				camera.up = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/ptz.cgi?move=up&speed=20";
				camera.down = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/ptz.cgi?move=down&speed=20";
				camera.zoomIn = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort") + "null";
				camera.zoomOut = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort") + "null";

				break;

			// for All Axis devices
			case axis_v2:

				camera.video = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort") + "/mjpg/video.mjpg";
				camera.left = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=left";
				camera.right = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=right";
				camera.up = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=up";
				camera.down = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=down";
				camera.zoomIn = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?rzoom=-300";
				camera.zoomOut = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?rzoom=+300";

				break;

			// for All Axis devices
			case axis_v3:

				camera.video = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort") + "/mjpg/video.mjpg";
				camera.left = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=left";
				camera.right = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=right";
				camera.up = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=up";
				camera.down = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?move=down";
				camera.zoomIn = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?rzoom=-300";
				camera.zoomOut = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/axis-cgi/com/ptz.cgi?rzoom=+300";

				break;
			case planet_ICA_M220:

				camera.video = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort") + "/mjpg/video.mjpg";
				camera.left = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/camera-cgi/com/ptz.cgi?move=left&speed=2";
				camera.right = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/camera-cgi/com/ptz.cgi?move=right&speed=2";
				camera.up = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/camera-cgi/com/ptz.cgi?move=up&speed=2";
				camera.down = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/camera-cgi/com/ptz.cgi?move=down&speed=2";
				camera.zoomIn = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/camera-cgi/com/ptz.cgi?null&speed=2";
				camera.zoomOut = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/camera-cgi/com/ptz.cgi?null&speed=2";

				break;

			// These three types share one URL layout.
			case vivotek_FD_7132:
			case vivotek_FD_8134:
			case vivotek_PZ_7132:

				camera.video = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort") + "/video.mjpg";
				camera.left = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/cgi-bin/viewer/camctrl.cgi?camera=1&move=left";
				camera.right = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/cgi-bin/viewer/camctrl.cgi?camera=1&move=right";
				camera.up = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/cgi-bin/viewer/camctrl.cgi?camera=1&move=up";
				camera.down = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/cgi-bin/viewer/camctrl.cgi?camera=1&move=down";
				camera.zoomIn = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/cgi-bin/camctrl/camctrl.cgi?zoom=tele";
				camera.zoomOut = "http://" + atts.getValue("ip") + ":"
						+ atts.getValue("httpPort")
						+ "/cgi-bin/camctrl/camctrl.cgi?zoom=wide";

				break;
			// Types that are not recognised map to undefined and land here; the camera is only
			// logged, so it is still inserted with credentials alone.
			default:
				Log.e("defaultCAm", atts.toString());
				break;
			}
			break;
		case rgb: {
			this.device = new RgbDevice(-1, mRoom.id,
					DeviceType.rgb);

			((RgbDevice) this.device).addressBrightness = atts.getValue("brightness");
			((RgbDevice) this.device).addressRed = atts.getValue("red");
			((RgbDevice) this.device).addressGreen = atts.getValue("green");
			((RgbDevice) this.device).addressBlue = atts.getValue("blue");

		}
			break;
		case rgbV2: {
			this.device = new RgbV2Device(-1, mRoom.id,
					DeviceType.rgbV2);
			((RgbV2Device)this.device).addressRed = atts.getValue("red");
			((RgbV2Device)this.device).addressGreen = atts.getValue("green");
			((RgbV2Device)this.device).addressBlue = atts.getValue("blue");
		}
			break;
		case shutters_v2:{
			this.device = new ShutterV2Device(-1, mRoom.id,
					DeviceType.shutters_v2);
			((ShutterV2Device)this.device).addressDown = atts.getValue("Fully_Down");
			((ShutterV2Device)this.device).addressUp = atts.getValue("Fully_Up");
			((ShutterV2Device)this.device).addressUpSwitch = atts.getValue("Tilt_Up");
			((ShutterV2Device)this.device).addressDownSwitch = atts.getValue("Tilt_Down");
			((ShutterV2Device)this.device).addressTear = atts.getValue("Scene");
		}
		break;
		case tunableWhite:{
			this.device = new TunableWhiteDevice(-1, mRoom.id,
					DeviceType.tunableWhite);
			((TunableWhiteDevice)this.device).addressColour = atts.getValue("colour");
			((TunableWhiteDevice)this.device).addressBrightness = atts.getValue("intensity");
		}
		break;
		// Sections without a dedicated class become a device with one address;
		// typeNodeToDeviceType gives its type, or null for a section it does not map.
		default:
			this.device = new EpsnetDevice(-1, mRoom.id,
					typeNodeToDeviceType(node));
			((EpsnetDevice) this.device).adress = atts.getValue("inels");
			break;
		}

		// read_only "yes" or "1" means true and any other value means false; if the attribute is
		// absent the device keeps its default.
		if (atts.getValue("read_only") != null) {
			((BaseDevice.Device) this.device).readOnly = atts.getValue("read_only").equals("yes")
					|| atts.getValue("read_only").equals("1") ? true : false;
		}

		atts.getValue("column");
		atts.getValue("row");
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Only the end of an item is acted on; by now startElement has filled the object and
		// characters has named it.
		if (localName.equals("item")) {

			// Items in an undefined section, such as under a room with an empty name, are not
			// inserted.
			if (node != Node.undefined) {
				if (node == Node.cameras) {
					CameraMeta.insertCamera(mCr, camera);
				} else
					BaseDevice.insertDevice(mCr, device);
			}
		}
	}

	/**
	 * Translates the sections that share the generic single-address device into their DeviceType;
	 * the sections handled by their own case in startElement are not listed and give null.
	 */
	private DeviceType typeNodeToDeviceType(Node n) {

		switch (n) {
		case airing:
			return DeviceType.airing;
		case blank:
			return DeviceType.blank;
		case conditiooning:
			return DeviceType.conditioning;
		case dehumidify:
			return DeviceType.dehumidify;
		case gate:
			return DeviceType.gate;
		case heating:
			return DeviceType.heating;
		case lamps:
			return DeviceType.lamps;
		case lights:
			return DeviceType.lights;
		case on_off:
			return DeviceType.on_off;
		case watering:
			return DeviceType.watering;
		case cameras:
			return DeviceType.camera;
		case garage:
			return DeviceType.garage;
		case tunableWhite:
			return DeviceType.tunableWhite;
		default:
			return null;
		}
	}

	/**
	 * Maps a camera item's type attribute to the URL layout used in startElement, with undefined
	 * for values not listed.
	 */
	private enum CameraTypes {

		axis_v2("axis_v2"), axis_v3("axis_v3"), airlive_aircam_OD_325HD(
				"airlive_aircam_OD-325HD"), airlive_aircam_OD_600HD(
				"airlive_aircam_OD-600HD"), airlive_WL2600("airlive_WL2600"), IPC92MOPT(
				"IPC92MOPT"), planet_ICA_M220("planet_ICA-M220"), vivotek_FD_7132(
				"vivotek_FD_7132"), vivotek_FD_8134("vivotek_FD_8134"), vivotek_PZ_7132(
				"vivotek_PZ_7132"), undefined("");

		private CameraTypes(String value) {
			this.value = value;
		}

		private String value;

		private boolean isCameraType(String value) {
			if (value.equals(this.value)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Same exact-match linear search as Node.getNode; a value that matches no listed type
		 * returns undefined.
		 */
		public static CameraTypes getCameraType(String CameraType) {
			CameraTypes type = undefined;

			for (CameraTypes ct : CameraTypes.values()) {
				if (ct.isCameraType(CameraType)) {
					type = ct;
					break;
				}
			}
			return type;
		}

	}

}
