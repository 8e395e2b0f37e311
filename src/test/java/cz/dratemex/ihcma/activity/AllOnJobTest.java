package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.MieleSpotrebic;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.ClimmMeta;
import cz.dratemex.ihcma.provider.RoomMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.CentralUnit;

/** The All-on tile lists what is on and a tap switches each kind off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AllOnJobTest {
    private CentralUnit cu;

    @After
    public void tearDown() {
        cu.stop();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> state(String... path) {
        synchronized (cu.data) {
            Map<String, Object> m = cu.data;
            for (String key : path) m = (Map<String, Object>) m.get(key);
            return m;
        }
    }

    private static int row(ListView list, Predicate<Object> which) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (which.test(list.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    private static List<Object> rows(ListView list) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i));
        return out;
    }

    @Test
    public void allOnTileListsWhatIsOnAndSwitchesEachOff() throws Exception {
        cu = AppHarness.configured();
        String stream = String.valueOf(state("getCameraInfo", "Entrance").get("stream"));
        synchronized (cu.data) {
            state("recording").put(stream, (int) (System.currentTimeMillis() / 1000) - 60);
            state("miele", "1001").put("State", "Running");
        }
        SharedSettingsHelper.INSTANCE.saveValueBoolean(ITPMApplication.getApplication().getString(R.string.allOnkey), true);
        AppHarness.hostConnectionService();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ClimateJobTest.tapTile(main, main.getString(R.string.energyMenuSummary), false);
        Intent[] started = new Intent[1];
        AppHarness.runUntil(5000, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);

        Predicate<Object> light = o -> o instanceof BaseDevice.Device && "Ceiling".equals(((BaseDevice.Device) o).name);
        Predicate<Object> zone = o -> o instanceof ActivityAllOn.ZoneWrapper;
        Predicate<Object> camera = o -> o instanceof ActivityAllOn.CameraWrapper;
        Predicate<Object> climate = o -> o instanceof ClimmMeta.Climm && "AC_Living".equals(((ClimmMeta.Climm) o).name);
        Predicate<Object> mitsubishi = o -> o instanceof ClimmMeta.Climm && "AC_Dining".equals(((ClimmMeta.Climm) o).name);
        Predicate<Object> miele = o -> o instanceof MieleSpotrebic;
        Predicate<ListView> allListed = l -> row(l, light) >= 0 && row(l, zone) >= 0 && row(l, camera) >= 0 && row(l, climate) >= 0 && row(l, mitsubishi) >= 0 && row(l, miele) >= 0;

        // A long press on a climate unit opens its room on the a_c tab.
        ActivityController<ActivityAllOn> first = Robolectric.buildActivity(ActivityAllOn.class, started[0]).setup();
        ListView firstList = first.get().findViewById(R.id.sipList);
        AppHarness.runUntil(8000, () -> allListed.test(firstList));
        firstList.getOnItemLongClickListener().onItemLongClick(firstList, null, row(firstList, climate), 0);
        Intent detail = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(ReducedDeviceType.a_c.ordinal(), detail.getIntExtra("menu", -1));
        assertEquals("Living", JsonClient.deserializeGson(detail.getStringExtra("actualRoom"), RoomMeta.Room.class).name);
        assertEquals(ClimateJobTest.tileDevice(main, "AC_Living").id, detail.getIntExtra("climm", -1));
        first.pause().stop().destroy();

        // Back in the overview, a tap switches each kind off.
        ActivityAllOn allOn = Robolectric.buildActivity(ActivityAllOn.class, started[0]).setup().get();
        ListView list = allOn.findViewById(R.id.sipList);
        AppHarness.runUntil(8000, () -> allListed.test(list));
        for (Predicate<Object> item : java.util.Arrays.asList(light, zone, camera, climate, mitsubishi, miele)) {
            list.performItemClick(null, row(list, item), 0);
        }
        AppHarness.runUntil(8000, () -> row(list, light) < 0 && row(list, zone) < 0 && row(list, camera) < 0 && row(list, climate) < 0 && row(list, mitsubishi) < 0 && row(list, miele) < 0);
        assertEquals("0", state("registers").get("LIGHT_LIVING"));
        assertEquals(false, state("zones", "127.0.0.2").get("awake"));
        assertTrue(state("recording").isEmpty());
        assertEquals("off", state("clims", "AC_Living").get("onoff"));
        // The Mitsubishi unit, whose power reads "on"/"off", stays off on its tile too.
        assertEquals("off", state("clims", "AC_Dining").get("power"));
        AppHarness.runUntil(8000, () -> !ClimateJobTest.tileDevice(main, "AC_Dining").isOn);
        assertEquals("Off", state("miele", "1001").get("State"));
        assertTrue(rows(list).toString(), row(list, o -> o instanceof BaseDevice.Device && "Dimmer".equals(((BaseDevice.Device) o).name)) >= 0);
    }
}
