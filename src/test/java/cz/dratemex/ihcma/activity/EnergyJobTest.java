package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.ReducedDeviceType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CentralUnit;

/** The Energy tile, its list of sums and prices per zone, and the graph of a zone. */
@RunWith(RobolectricTestRunner.class)
public class EnergyJobTest {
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

    /** Opens the main screen with the tile's preference on, taps the tile and opens the screen it starts. */
    static <T extends Activity> ActivityController<T> openFromTile(int preference, String tile, Class<T> screen) {
        SharedSettingsHelper.INSTANCE.saveValueBoolean(ITPMApplication.getApplication().getString(preference), true);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        tapTile(main.get(), tile);
        Intent[] next = new Intent[1];
        AppHarness.runUntil(5000, () -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        main.pause().stop();
        return Robolectric.buildActivity(screen, next[0]).setup();
    }

    /** Touches the half tile of that name and taps its row, as a finger does, once the list shows it. */
    static void tapTile(ActivityMain main, String name) {
        ListView lv = main.findViewById(R.id.deviceList);
        try {
            AppHarness.runUntil(10000, () -> {
                for (int pos = 0; pos < lv.getCount(); pos++) {
                    lv.setSelection(pos);
                    AppHarness.idle();
                    View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
                    for (int id : new int[]{R.id.leftTile, R.id.rightTile}) {
                        View half = row.findViewById(id);
                        if (half != null && name.equals(((TextView) half.findViewById(R.id.tileName)).getText().toString())) {
                            half.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                            lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
                            return true;
                        }
                    }
                }
                return false;
            });
        } catch (AssertionError e) {
            fail("no tile " + name);
        }
    }

    /** The texts shown in a view and its children. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private int calls(String method) {
        return (int) cu.calls.stream().filter(c -> c.startsWith(method + "[")).count();
    }

    /** Waits until the n-th call of method is answered and its waiting dialog is gone. */
    private void answered(String method, int n) {
        AppHarness.runUntil(5000, () -> calls(method) == n && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String shown(ActivityEnergy energy) {
        return texts(energy.findViewById(R.id.energyList)) + texts(energy.findViewById(R.id.energyEmptyListText));
    }

    /** Taps a tab of the energy menu and waits until the n-th call of method is answered and the list shows the text; what it shows. */
    private String show(ActivityEnergy energy, ReducedDeviceType tab, String method, int n, String text) {
        if (tab != null) energy.findViewById(R.id.energyMenu).findViewWithTag(tab).performClick();
        answered(method, n);
        try {
            AppHarness.runUntil(5000, () -> shown(energy).contains(text));
        } catch (AssertionError e) {
            fail(shown(energy));
        }
        return shown(energy);
    }

    /** Taps the list's first row and opens the graph it starts, the list's screen paused. */
    private static ActivityEnergyGraph openGraph(ActivityController<ActivityEnergy> controller) {
        ListView list = controller.get().findViewById(R.id.energyList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent graphIntent = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        return Robolectric.buildActivity(ActivityEnergyGraph.class, graphIntent).setup().get();
    }

    /** Paths the chart draws in the colour of the electricity series. */
    private static int greenLines(ActivityEnergyGraph graph) {
        return lines(graph, "#00cc50");
    }

    /** Paths the chart draws in that colour. */
    private static int lines(ActivityEnergyGraph graph, String colour) {
        View chart = graph.findViewById(R.id.graf);
        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 800, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        int n = 0;
        for (int i = 0; i < shadowOf(canvas).getPathPaintHistoryCount(); i++) {
            if (shadowOf(canvas).getDrawnPathPaint(i).getColor() == Color.parseColor(colour)) n++;
        }
        return n;
    }

    @Test
    public void energyTileListsZonesAndGraphQueriesAndDrawsThem() {
        ActivityController<ActivityEnergy> controller = openFromTile(R.string.energykey, "Energy", ActivityEnergy.class);
        ActivityEnergy energy = controller.get();
        // The first tab is gas, for today.
        show(energy, null, "eManGetDay", 1, "Gas|Consumption\n4.1 m3|Price\n40.0 CZK|");
        show(energy, ReducedDeviceType.electricity, "eManGetDay", 2, "Electricity|");
        energy.findViewById(R.id.energyYear).performClick();
        show(energy, null, "eManGetYear", 1, "Electricity|Consumption\n19.3 kWh|Price\n96.5 CZK|Electricity zone 1|");
        // Unticking the second zone box hides the second row.
        energy.findViewById(R.id.energyCB2).performClick();
        AppHarness.idle();
        assertFalse(texts(energy.findViewById(R.id.energyList)).contains("zone 1"));
        show(energy, ReducedDeviceType.summary, "eManYearSumsAndPrices", 1, "Gas|Consumption\n4.0 m3|Price\n40.0 CZK|");
        // The water meter has nothing for the year: the list says so.
        assertEquals("No data|", show(energy, ReducedDeviceType.water, "eManGetYear", 2, "No data|"));

        show(energy, ReducedDeviceType.electricity, "eManGetYear", 3, "Electricity|");
        ActivityEnergyGraph graph = openGraph(controller);
        // The electricity total and zone 1, each a line over its filled area.
        AppHarness.runUntil(5000, () -> greenLines(graph) == 2);
        assertTrue(((CheckedTextView) graph.findViewById(R.id.energyGrafSettYear)).isChecked());
        assertTrue(((CheckedTextView) graph.findViewById(R.id.energyGrafSettZone1)).isChecked());
        // Another period queries each zone shown, and draws the answers.
        graph.findViewById(R.id.energyGrafSettMonth).performClick();
        answered("eManGetMonth", 2);
        assertEquals(2, greenLines(graph));
        // A zone the meter has no values for is unticked again, with the code's notice.
        CheckedTextView hotWater = graph.findViewById(R.id.energyGrafSettHotWater);
        hotWater.performClick();
        answered("eManGetMonth", 3);
        assertEquals("Hot water: No values for this period", ShadowToast.getTextOfLatestToast());
        assertFalse(hotWater.isChecked());
    }

    @Test
    public void totalGraphKeepsWaterAfterSwitchingToPricesAndBack() {
        Map<String, Object> water = new HashMap<>();
        water.put("unit", "m3");
        water.put("currency", "CZK");
        water.put("values", new HashMap<>(Map.of("H", Arrays.asList(0.5, 0.6), "C", Arrays.asList(1.0, 1.2))));
        water.put("pricesValues", new HashMap<>(Map.of("H", Arrays.asList(5, 6), "C", Arrays.asList(10, 12))));
        synchronized (cu.data) {
            ((Map<String, Object>) cu.data.get("energy")).put("W", water);
        }
        ActivityController<ActivityEnergy> controller = openFromTile(R.string.energykey, "Energy", ActivityEnergy.class);
        ActivityEnergy energy = controller.get();
        show(energy, null, "eManGetDay", 1, "Gas|");
        show(energy, ReducedDeviceType.summary, "eManTodaySumsAndPrices", 1, "Gas|Consumption\n4.0 m3|Price\n40.0 CZK|");
        ActivityEnergyGraph graph = openGraph(controller);
        // Water, gas and electricity are each queried; the water total, a red line, stays after the
        // later answers and after switching to prices and back.
        answered("eManGetDay", 4);
        AppHarness.runUntil(5000, () -> lines(graph, "#ff0000") == 1);
        graph.findViewById(R.id.energy_graf_money_big_chbx).performClick();
        assertEquals(1, lines(graph, "#ff0000"));
        graph.findViewById(R.id.energy_graf_data_big_chbx).performClick();
        assertEquals(1, lines(graph, "#ff0000"));
    }
}
