package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.R;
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
import org.robolectric.annotation.Config;

import standin.CentralUnit;

/** Climate units from the main tile and in room detail's a_c tab: Intesis, Coolmaster, LG, Universal, Mitsubishi and Atrea units in one room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ClimateJobTest {
    private CentralUnit cu;

    @Before
    public void setUp() throws Exception {
        // The app is configured from the central unit before the connection service is hosted.
        cu = AppHarness.configured();
        AppHarness.hostConnectionService();
    }

    @After
    public void tearDown() {
        // Stopped after every test so that a unit never outlives the test that started it.
        cu.stop();
    }

    /** Taps (or long-presses) the main screen's tile that shows name, once it shows, as a finger does: down on the half, then the list's click. */
    static void tapTile(ActivityMain main, String name, boolean longPress) {
        ListView lv = main.findViewById(R.id.deviceList);
        try {
            // Polls for up to 10 s, because the tile appears only after the first answer from the
            // central unit.
            AppHarness.runUntil(10000, () -> {
                for (int i = 0; i < lv.getChildCount(); i++) {
                    for (int side : new int[] {R.id.leftTile, R.id.rightTile}) {
                        View half = lv.getChildAt(i).findViewById(side);
                        TextView text = half == null ? null : half.findViewById(R.id.tileName);
                        if (text != null && name.contentEquals(text.getText())) {
                            // The down goes to the half first; the list's click that follows names
                            // only the row, which holds both halves.
                            half.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                            // Adapter position of visible child i. For example, child 2 with the
                            // first visible position at 5 is position 7.
                            int position = lv.getFirstVisiblePosition() + i;
                            // Calls the list's long-click listener directly, so the list must have
                            // one set.
                            if (longPress) lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(i), position, position);
                            else lv.performItemClick(lv.getChildAt(i), position, position);
                            return true;
                        }
                    }
                }
                return false;
            });
        } catch (AssertionError e) {
            // A timeout of runUntil is replaced by a message that names the tile.
            throw new AssertionError("no tile " + name);
        }
    }

    /** The view id of the list row that belongs to unit (buttons carry their unit as tag), or null. */
    static View control(ExpandableListView list, String unit, int id) {
        // Only the visible children are searched, so a row scrolled out of view gives null just as
        // a missing one does.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            // The id alone is not enough, since every climate row carries the same ids. The tag's
            // unit name tells the rows apart.
            if (v != null && v.getTag() instanceof BaseDevice.ClimmDevice && unit.equals(((BaseDevice.ClimmDevice) v.getTag()).name)) return v;
        }
        return null;
    }

    /** The set temperature the unit's open row shows. */
    static String setTemp(ExpandableListView list, String unit) {
        View up = control(list, unit, R.id.heatClimmUp);
        // Null while the row is closed, because only an open row has the up button. The set value
        // sits beside that button under the same parent.
        return up == null ? null : ((TextView) ((View) up.getParent()).findViewById(R.id.climmHeatSet)).getText().toString();
    }

    /** Taps the unit's row in the list, which opens or closes it. */
    static void tapRow(ExpandableListView list, String unit) {
        // The on/off view's parent is the row. The unit must be visible, or this fails with a
        // NullPointerException.
        View row = (View) control(list, unit, R.id.item_light_value).getParent();
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> unit(String name) {
        // The returned map is the live one held in cu.data, so writes to it (as at 151) take the
        // same lock.
        synchronized (cu.data) {
            return (Map<String, Object>) ((Map<String, Object>) cu.data.get("clims")).get(name);
        }
    }

    static BaseDevice.ClimmDevice tileDevice(ActivityMain main, String name) {
        // Shorthand for the climate units, which are all of this type.
        return tileDevice(main, name, BaseDevice.ClimmDevice.class);
    }

    /** The device of this type and name behind a tile of the main screen, as the list holds it. */
    static <T extends BaseDevice.Device> T tileDevice(ActivityMain main, String name, Class<T> type) {
        ListView lv = main.findViewById(R.id.deviceList);
        // Walks the adapter rather than the visible children, so tiles scrolled off screen are
        // found too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            cz.dratemex.ihcma.common.Tile.HalfTile tile = (cz.dratemex.ihcma.common.Tile.HalfTile) lv.getAdapter().getItem(i);
            for (Object d : new Object[] {tile.deviceLeft, tile.deviceRight}) {
                // Either half may hold another type or nothing; isInstance is false for null.
                if (type.isInstance(d) && name.equals(type.cast(d).name)) return type.cast(d);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " tile " + name);
    }

    @Test
    public void climateUnitsFromTileAndRoomDetail() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Waits for the unit to be on, so the first tap is known to switch it off.
        AppHarness.runUntil(8000, () -> tileDevice(main, "AC_Living").isOn);

        // A tap switches the Intesis unit off; the polled state follows, and the next tap switches it on.
        tapTile(main, "AC_Living", false);
        AppHarness.runUntil(5000, () -> "off".equals(unit("AC_Living").get("onoff")) && !tileDevice(main, "AC_Living").isOn);
        tapTile(main, "AC_Living", false);
        AppHarness.runUntil(5000, () -> "on".equals(unit("AC_Living").get("onoff")));
        // The Universal unit too, its state kept as it reports it.
        tapTile(main, "AC_Study", false);
        // The Universal unit keeps its state under "on/off" as the strings "0" and "1".
        AppHarness.runUntil(5000, () -> "0".equals(unit("AC_Study").get("on/off")) && !tileDevice(main, "AC_Study").isOn);
        tapTile(main, "AC_Study", false);
        AppHarness.runUntil(5000, () -> "1".equals(unit("AC_Study").get("on/off")) && tileDevice(main, "AC_Study").isOn);
        // The Atrea EC RD5 unit is switched on by its mode and runs at its requested power.
        tapTile(main, "AC_Cellar", false);
        // Integer.valueOf(50) matches only an Integer 50, not a Long or a string.
        AppHarness.runUntil(5000, () -> Integer.valueOf(50).equals(unit("AC_Cellar").get("power")) && tileDevice(main, "AC_Cellar").isOn);

        // A long press opens room detail on the a_c tab with this unit.
        tapTile(main, "AC_Living", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRoomDetail.class.getName(), intent.getComponent().getClassName());
        // The "menu" extra carries the tab as the ordinal of ReducedDeviceType.a_c.
        assertEquals(ReducedDeviceType.a_c.ordinal(), intent.getIntExtra("menu", -1));
        // Built from the long press's intent, so the screen opens on the a_c tab.
        ActivityController<ActivityRoomDetail> detail = Robolectric.buildActivity(ActivityRoomDetail.class, intent).setup();
        ExpandableListView list = (ExpandableListView) detail.get().getSupportFragmentManager().findFragmentById(R.id.deviceList).getView();
        AppHarness.runUntil(8000, () -> control(list, "AC_Living", R.id.heatClimmUp) != null);
        // Leaving the screen and coming back lists each unit once, and the rows follow the units again.
        detail.pause().resume();
        AppHarness.runUntil(8000, () -> control(list, "AC_Living", R.id.heatClimmUp) != null);
        // Seven groups, one for each unit this test uses.
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        synchronized (cu.data) {
            // Temperatures are kept in tenths of a degree: 240 shows as "24.0℃", and 220 is
            // "22.0℃" at 163.
            unit("AC_Living").put("ambtemp", 240);
        }
        AppHarness.runUntil(5000, () -> {
            View row = control(list, "AC_Living", R.id.heatClimmUp);
            while (row != null && row.getParent() != list) row = (View) row.getParent();
            return row != null && "24.0℃".contentEquals(((TextView) row.findViewById(R.id.climmHeatActual)).getText());
        });

        // Intesis: temperature, mode and fan go out with its own keys and come back on the screen.
        control(list, "AC_Living", R.id.heatClimmUp).performClick();
        control(list, "AC_Living", R.id.climModeHeatBtn).performClick();
        control(list, "AC_Living", R.id.coolClimSettHighBtn).performClick();
        // Intesis keys: "setptemp" in tenths, "mode" in lower case, and "fansp" "3" for the high
        // fan button.
        AppHarness.runUntil(5000, () -> "22.0℃".equals(setTemp(list, "AC_Living")) && "heat".equals(unit("AC_Living").get("mode"))
                && Integer.valueOf(220).equals(unit("AC_Living").get("setptemp")) && "3".equals(unit("AC_Living").get("fansp")));
        // Switching the unit off also closes its open row, which leaves no up button.
        control(list, "AC_Living", R.id.item_light_value).performClick();
        AppHarness.runUntil(5000, () -> "off".equals(unit("AC_Living").get("onoff")) && control(list, "AC_Living", R.id.heatClimmUp) == null);

        // Coolmaster: switched on from its row, opened, and set with its keys.
        control(list, "AC_Hall", R.id.item_light_value).performClick();
        // The on state is read from the device the row carries as its tag.
        AppHarness.runUntil(5000, () -> ((BaseDevice.ClimmDevice) control(list, "AC_Hall", R.id.item_light_value).getTag()).isOn);
        tapRow(list, "AC_Hall");
        AppHarness.runUntil(5000, () -> control(list, "AC_Hall", R.id.heatClimmUp) != null);
        control(list, "AC_Hall", R.id.heatClimmUp).performClick();
        control(list, "AC_Hall", R.id.climModeHeatBtn).performClick();
        control(list, "AC_Hall", R.id.coolClimSettHighBtn).performClick();
        // Coolmaster keys use capitalised names and values: "FanSpeed" "High", "OperationMode"
        // "Heat".
        AppHarness.runUntil(5000, () -> "High".equals(unit("AC_Hall").get("FanSpeed")) && "Heat".equals(unit("AC_Hall").get("OperationMode")));
        AppHarness.runUntil(5000, () -> "23.0℃".equals(setTemp(list, "AC_Hall")));
        // The settings leave the unit on.
        assertEquals("ON", unit("AC_Hall").get("OperationStatus"));

        // With the Coolmaster row closed, the Mitsubishi, LG and Universal rows are opened, each above
        // one of another type, and each open row shows the controls of its own layout.
        tapRow(list, "AC_Hall");
        AppHarness.runUntil(5000, () -> control(list, "AC_Hall", R.id.heatClimmUp) == null);
        String[] units = {"AC_Dining", "AC_Kitchen", "AC_Study"};
        for (String unit : units) {
            tapRow(list, unit);
            AppHarness.runUntil(5000, () -> control(list, unit, R.id.heatClimmUp) != null);
            for (String open : units) {
                View child = control(list, open, R.id.heatClimmUp);
                while (child != null && child.getParent() != list) child = (View) child.getParent();
                // Only the Mitsubishi unit (AC_Dining) has the swing button; the others have the
                // fan button. Closed or scrolled-off rows give null and are skipped.
                if (child != null) assertNotNull(open, child.findViewById(open.equals("AC_Dining") ? R.id.climSettSwingBtnDirection : R.id.climSettFanBtn));
            }
        }
        // The Universal unit's mode buttons switch it.
        control(list, "AC_Study", R.id.climModeHeatBtn).performClick();
        AppHarness.runUntil(5000, () -> "1".equals(String.valueOf(unit("AC_Study").get("heating"))));
        // The Atrea 180 row opens with the unit's mode.
        tapRow(list, "AC_Attic");
        // Atrea 180 rows use their own fan mode button rather than the climate up button.
        AppHarness.runUntil(5000, () -> control(list, "AC_Attic", R.id.atreaSettFanModeBtn) != null
                && "ventilation".contentEquals(((TextView) control(list, "AC_Attic", R.id.atreaSettFanModeBtn).findViewById(R.id.atreaFanModeTxt)).getText()));
    }
}
