package cz.dratemex.ihcma.activity;

import static cz.dratemex.ihcma.activity.EnergyJobTest.openFromTile;
import static cz.dratemex.ihcma.activity.EnergyJobTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.provider.BaseDevice;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CentralUnit;

/** Weather (Giom), IR remote, Misol tile. */
@RunWith(RobolectricTestRunner.class)
public class GiomIrMisolJobTest {
    private CentralUnit cu;

    @Before
    public void setUp() throws Exception {
        cu = AppHarness.configured();
        AppHarness.hostConnectionService();
    }

    @After
    public void tearDown() {
        cu.stop();
    }

    /**
     * The "[" after the method name keeps any other method that shares this prefix out of the
     * count.
     */
    private int meteoCalls() {
        return (int) cu.calls.stream().filter(c -> c.startsWith("giomGetsStatusAsync[")).count();
    }

    @Test
    public void giomTileShowsWeatherAndStopsPollingWhenLeft() {
        ActivityController<ActivityGiom> giom = openFromTile(R.string.giomkey, "Weather", ActivityGiom.class);
        GridView grid = giom.get().findViewById(R.id.giomList);
        // Waits for more than two laid-out children as well as nine items, because the arrow check
        // below reads child 2.
        AppHarness.runUntil(5000, () -> grid.getCount() == 9 && grid.getChildCount() > 2);
        String shown = texts(grid);
        assertTrue(shown, shown.contains("WIND SPEED|3.2 m/s|"));
        assertTrue(shown, shown.contains("TEMPERATURE|12.5 °C|"));
        assertTrue(shown, shown.contains("RELATIVE HUMIDITY|65 %|"));
        // Wind from sector 10 of 16.
        assertEquals(225f, grid.getChildAt(2).findViewById(R.id.itemGiomArrow).getRotation(), 0.01f);

        // The first 500 ms lets a request already in flight be logged before the baseline is
        // taken. An unchanged count over the next 700 ms then shows that polling stopped with the
        // pause.
        giom.pause();
        AppHarness.run(500);
        int calls = meteoCalls();
        AppHarness.run(700);
        assertEquals(calls, meteoCalls());
    }

    @Test
    public void irTileOpensRemoteWhoseTabsSwitchPages() {
        ActivityElanIr ir = openFromTile(R.string.eLanIRkey, "IR remote", ActivityElanIr.class).get();
        AppHarness.run(300);
        FragmentManager fm = ir.getSupportFragmentManager();
        assertTrue(fm.findFragmentById(R.id.deviceList) instanceof FragIRMenu);
        View menu = ir.findViewById(R.id.irMenu);
        menu.findViewWithTag(ReducedDeviceType.ciselnik).performClick();
        // Idling runs the fragment transaction the tab click queued, so findFragmentById sees the
        // new page.
        AppHarness.idle();
        assertTrue(fm.findFragmentById(R.id.deviceList) instanceof FragIRCiselnik);
        menu.findViewWithTag(ReducedDeviceType.ch_vol).performClick();
        AppHarness.idle();
        assertTrue(fm.findFragmentById(R.id.deviceList) instanceof FragIRch_vol);
        assertTrue(fm.findFragmentById(R.id.deviceList).getView().isShown());
    }

    /** The texts of all tiles, the list scrolled through. */
    private static String tiles(ListView lv) {
        StringBuilder tiles = new StringBuilder();
        for (int pos = 0; pos < lv.getCount(); pos++) {
            // Selecting each position and idling lays out its row. The child index is the position
            // minus the first visible one, because only visible rows exist as children.
            lv.setSelection(pos);
            AppHarness.idle();
            tiles.append(texts(lv.getChildAt(pos - lv.getFirstVisiblePosition())));
        }
        return tiles.toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void misolTileShowsAmongTheOthersWhichStillFollowTheirStates() {
        SharedSettingsHelper.INSTANCE.saveValueBoolean(ITPMApplication.getApplication().getString(R.string.misolkey), true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView lv = main.findViewById(R.id.deviceList);
        // The menu tile, the room's devices, Miele, then Misol.
        try {
            // The (?s) flag lets .* cross newlines inside tile texts, and the pattern requires the
            // four names in this order.
            AppHarness.runUntil(10000, () -> tiles(lv).matches("(?s).*Menu\\|.*Ceiling\\|.*Miele\\|.*Misol\\|.*"));
        } catch (AssertionError e) {
            fail(tiles(lv));
        }
        // The tile has no action behind it: a tap opens nothing.
        EnergyJobTest.tapTile(main, "Misol");
        // Runs long enough that any activity started by the tap would be recorded.
        AppHarness.run(800);
        assertNull(shadowOf(main).getNextStartedActivity());

        // The other tiles still follow their polled states.
        BaseDevice.EpsnetDevice light = ClimateJobTest.tileDevice(main, "Ceiling", BaseDevice.EpsnetDevice.class);
        AppHarness.runUntil(10000, () -> light.on);
        synchronized (cu.data) {
            ((Map<String, Object>) cu.data.get("registers")).put("LIGHT_LIVING", "0.0");
        }
        AppHarness.runUntil(10000, () -> !light.on);
    }
}
