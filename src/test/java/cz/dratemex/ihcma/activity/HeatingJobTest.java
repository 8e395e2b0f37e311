package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.heating.HeatScheduleTimeView;
import cz.dratemex.ihcma.heating.TempSchedule;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.twoStatePlan.TwoStatePlanSchedule;
import cz.dratemex.ihcma.twoStatePlan.TwoStatePlanTimeView;
import cz.dratemex.ihcma.view.FixFlipper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.CentralUnit;

/** Heat controllers, heating schedules and two-state plans, driven through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class HeatingJobTest {
    /**
     * Created fresh in setUp by AppHarness.configured() and stopped in tearDown; the register,
     * userData and program helpers read its data map.
     */
    private CentralUnit cu;
    /**
     * Every screen opened by open(), oldest first; only the last one is in the foreground.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cu = AppHarness.configured();
        AppHarness.hostConnectionService();
    }

    /**
     * Leaves the screens as a user does, so that their polling stops with them. (A room detail
     * registers its epsnet thread twice, the host handing onServiceConnected to every bindService,
     * and the first is never stopped; the next test's fresh settings end it, as a new process.)
     */
    @After
    public void tearDown() {
        // Walks from the newest screen back; only the newest is still resumed, because open()
        // already paused and stopped each earlier one, so those are not paused and stopped a
        // second time.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (i == screens.size() - 1) screens.get(i).pause().stop();
            // Every screen is destroyed, newest first.
            screens.get(i).destroy();
        }
        cu.stop();
    }

    /** Starts a screen; the one before it goes to the background, as on a device. */
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // The current foreground screen is paused and stopped before the next is built, as when
        // one activity starts another.
        if (!screens.isEmpty()) screens.get(screens.size() - 1).pause().stop();
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Kept so tearDown can close it.
        screens.add(screen);
        return screen.get();
    }

    /** A tap steps the mode, a long press toggles run and plan (hc4) or auto (classic). */
    @Test
    public void heatControllersOnTiles() {
        // Seeded before the main screen opens, so the tile's first read shows mode 4, asserted
        // below as Fav 4.
        register("HC4_MAN", "4");
        ActivityMain main = open(ActivityMain.class, null);
        ListView list = (ListView) main.findViewById(R.id.deviceList);
        // Waits until the list has bound both tiles: Heating shows the seeded mode and the
        // Radiator's flipper shows child 2.
        AppHarness.runUntil(10000, () -> tile(list, "Heating") != null && "Fav 4".equals(text(tile(list, "Heating"), R.id.autoManText))
                && ((FixFlipper) tile(list, "Radiator").findViewById(R.id.heatFlipper)).getDisplayedChild() == 2);

        // One tap steps HC4_MAN from 4 to 5, which the tile then shows as Antifreeze.
        tap(list, tile(list, "Heating"));
        AppHarness.runUntil(10000, () -> "5".equals(register("HC4_MAN")) && "Antifreeze".equals(text(tile(list, "Heating"), R.id.autoManText)));
        // A tap on the classic Radiator tile writes 1 to HCL_VK.
        tap(list, tile(list, "Radiator"));
        AppHarness.runUntil(10000, () -> "1".equals(register("HCL_VK")));

        View heating = tile(list, "Heating");
        // A long press that starts on the flipper turns the run off: HC4_OUT becomes 0 and the
        // tile shows Off.
        longPress(list, heating, heating.findViewById(R.id.heatFlipper));
        AppHarness.runUntil(10000, () -> "0".equals(register("HC4_OUT")) && "Off".equals(text(tile(list, "Heating"), R.id.heatCoolText)));
        // The tile is looked up afresh after each wait instead of reusing the earlier view.
        heating = tile(list, "Heating");
        // Pressing the left half instead toggles the plan, writing 64 to HC4_PLAN and flipping the
        // tile to child 1.
        longPress(list, heating, heating.findViewById(R.id.leftHalfOfTile));
        AppHarness.runUntil(10000, () -> "64".equals(register("HC4_PLAN"))
                && ((FixFlipper) tile(list, "Heating").findViewById(R.id.heatFlipper)).getDisplayedChild() == 1);
        View radiator = tile(list, "Radiator");
        // The classic tile's long press sets HCL_RES to 1.
        longPress(list, radiator, radiator);
        AppHarness.runUntil(10000, () -> "1".equals(register("HCL_RES")));
    }

    /**
     * The schedule button of the heatControl4 tab lists the controller's plans; a week plan is
     * edited (a Tuesday interval) and a controller (a feast date, the manual cooling temperature),
     * both saved with the password and shown again on reopening.
     */
    @Test
    public void heatingSchedules() {
        // Opens the Living room's heatControl4 tab and waits for its schedule button.
        ActivityRoomDetail detail = openTab(ReducedDeviceType.heatControl4);
        openPlan(detail, "Heating");
        DialogFragment schedule = dialog(detail, "heatdialog");
        // Add opens the interval editor; each select button below opens a picker, which dialog()
        // waits for by its tag.
        click(schedule, R.id.add);
        DialogFragment edit = dialog(detail, "timeScheduleDialog");
        click(edit, R.id.selectDay);
        pick(dialog(detail, "dayPicker"), "Tuesday");
        click(edit, R.id.selectFrom);
        // Eight taps on the hour arrow give 08:00, twelve give 12:00, and twenty-two on the
        // temperature give 22.0 °C, as the assertion below reads back.
        setPicker(dialog(detail, "fromPicker"), R.id.pickerHourTop, 8);
        click(edit, R.id.selectTo);
        setPicker(dialog(detail, "toPicker"), R.id.pickerHourTop, 12);
        click(edit, R.id.selectTemp);
        setPicker(dialog(detail, "tempPicker"), R.id.pickerTempTop, 22);
        assertEquals("08:00 12:00 22.0 °C", text(edit.getDialog(), R.id.selectFromText) + " " + text(edit.getDialog(), R.id.selectToText) + " " + text(edit.getDialog(), R.id.selectTempText));
        click(edit, R.id.save);
        click(schedule, R.id.save);
        password("1234");
        AppHarness.runUntil(10000, () -> schedule.getDialog() == null);
        // Decoded by program(): the new interval is day 2 at 8:00 with 2200 and its end at 12:00
        // with 1800, following day 1's two existing entries.
        assertEquals("[[1, 6:00, 2150], [1, 22:00, 1800], [2, 8:00, 2200], [2, 12:00, 1800]]", program("PlanWeek"));

        openPlan(detail, "Heating");
        TempSchedule reopened = ((HeatScheduleTimeView) dialog(detail, "heatdialog").getDialog().findViewById(R.id.time_schedule_view)).getTempSchedule();
        // The reopened schedule counts days from 0, so Tuesday is days[1]; times are minutes of
        // the day, 480 being 8 × 60 and 720 being 12 × 60.
        assertEquals("0-480 18.0, 480-720 22.0, 720-1440 18.0, ", modes(reopened.days[1]));
        // Closed before the controller plan is opened from the same button.
        dialog(detail, "heatdialog").dismiss();

        openPlan(detail, "Controller");
        DialogFragment controller = dialog(detail, "heatController");
        click(controller, R.id.add);
        // Add on the controller shows a plain DatePickerDialog rather than a tagged fragment, so
        // it is taken as the latest shown dialog.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.DECEMBER, 24);
        // The positive button confirms 24 December, which the reopened list shows as 24.12.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(controller, R.id.manual);
        DialogFragment manual = dialog(detail, "manualSettingsDialog");
        click(manual, R.id.selectCoolTemp);
        // A single tap gives 25.0 °C here, as asserted right after.
        setPicker(dialog(detail, "coolTempPicker"), R.id.pickerTempTop, 1);
        assertEquals("25.0 °C", text(manual.getDialog(), R.id.selectCoolTempText));
        click(manual, R.id.selectToHours);
        // Eighteen taps on the seconds arrow give 18 in the hours field.
        setPicker(dialog(detail, "numberPicker"), R.id.pickerSecondsTop, 18);
        assertEquals("18", text(manual.getDialog(), R.id.selectToHoursText));
        click(manual, R.id.save);
        click(controller, R.id.save);
        password("1234");
        AppHarness.runUntil(10000, () -> controller.getDialog() == null);
        // The manual cooling temperature lands in register HC4_MANC as 2500 for 25.0 °C, just as
        // the week plan stored 2200 for 22.0 °C.
        assertEquals("2500", register("HC4_MANC"));
        assertEquals("[3096]", userData("HC4_CTRL").get("feast").toString());
        // The hours are stored shifted left by 8: 18 << 8 is 4608.
        assertEquals(18 << 8, ((Map<?, ?>) userData("HC4_CTRL").get("manual")).get("time"));

        openPlan(detail, "Controller");
        ListView dates = (ListView) dialog(detail, "heatController").getDialog().findViewById(R.id.favouriteList);
        // The reopened controller lists its single feast date once the row is bound.
        AppHarness.runUntil(5000, () -> dates.getChildCount() == 1);
        assertEquals("24.12.", text(dates.getChildAt(0), R.id.selectTempText));
    }

    /** A two-state plan gets a Wednesday interval switched on, saved with the password and reloaded. */
    @Test
    public void twoStatePlans() {
        // Same route as the heating test, but to the twoStatePlan tab, whose schedule button opens
        // the plan directly without a type picker.
        ActivityRoomDetail detail = openTab(ReducedDeviceType.twoStatePlan);
        detail.findViewById(R.id.scheduleBtn).performClick();
        DialogFragment plan = dialog(detail, "twoStatePlanDialog");
        click(plan, R.id.add);
        DialogFragment edit = dialog(detail, "timeScheduleDialog");
        click(edit, R.id.selectDay);
        pick(dialog(detail, "dayPicker"), "Wednesday");
        click(edit, R.id.selectFrom);
        setPicker(dialog(detail, "fromPicker"), R.id.pickerHourTop, 6);
        click(edit, R.id.selectTo);
        setPicker(dialog(detail, "toPicker"), R.id.pickerHourTop, 7);
        click(edit, R.id.selectTemp);
        // For a two-state plan the select button opens an on/off switch instead of a temperature
        // picker; btn_on makes the interval ON.
        click(dialog(detail, "twoStateSwitch"), R.id.btn_on);
        assertEquals("06:00 07:00 ON", text(edit.getDialog(), R.id.selectFromText) + " " + text(edit.getDialog(), R.id.selectToText) + " " + text(edit.getDialog(), R.id.selectTempText));
        click(edit, R.id.save);
        // A wrong password is refused by the central unit: the plan stays open and unchanged there.
        click(plan, R.id.save);
        // 0000 is refused: the wait is for the download_fail toast, and the stored program still
        // holds only day 1's 7:00–8:00 entries.
        password("0000");
        AppHarness.runUntil(10000, () -> detail.getString(R.string.download_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[[1, 7:00, 1], [1, 8:00, 0]]", program("Watering"));
        // The plan dialog is still open, so saving again brings up a new prompt.
        click(plan, R.id.save);
        password("1234");
        AppHarness.runUntil(10000, () -> plan.getDialog() == null);
        // Wednesday is day 3 in the stored program; value 1 marks the switch on at 6:00 and 0 the
        // switch off at 7:00.
        assertEquals("[[1, 7:00, 1], [1, 8:00, 0], [3, 6:00, 1], [3, 7:00, 0]]", program("Watering"));

        detail.findViewById(R.id.scheduleBtn).performClick();
        TwoStatePlanSchedule reopened = ((TwoStatePlanTimeView) dialog(detail, "twoStatePlanDialog").getDialog().findViewById(R.id.two_state_schedule_view)).getTwoStateSchedule();
        StringBuilder wednesday = new StringBuilder();
        for (TwoStatePlanSchedule.TwoStateMode mode : reopened.days[2].modes) wednesday.append(mode.startTime).append('-').append(mode.endTime).append(' ').append(mode.state).append(", ");
        // In the reopened view Wednesday is days[2]: off until minute 360, on from 360 to 420,
        // then off until 1440.
        assertEquals("0-360 0, 360-420 1, 420-1440 0, ", wednesday.toString());

        // Monday's 7:00-8:00 held and moved to Wednesday 22:00-06:00 leaves Monday.
        TwoStatePlanTimeView view = (TwoStatePlanTimeView) dialog(detail, "twoStatePlanDialog").getDialog().findViewById(R.id.two_state_schedule_view);
        // Drawing once lets the view fill its touch rectangles, which are read by reflection
        // below; day 0's rectangle at index 1 matches its second mode, the 7:00–8:00 on interval.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF monday = ((Map<Integer, List<RectF>>) ReflectionHelpers.getField(view, "mTouchRectsByDay")).get(0).get(1);
        // A down and an up a second apart at the same point, with the looper run for that second
        // in between, make a hold, which opens scheduleEditDialog.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, monday.centerX(), monday.centerY(), 0));
        AppHarness.run(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, monday.centerX(), monday.centerY(), 0));
        DialogFragment moved = dialog(detail, "scheduleEditDialog");
        click(moved, R.id.selectDay);
        pick(dialog(detail, "dayPicker"), "Wednesday");
        click(moved, R.id.selectFrom);
        setPicker(dialog(detail, "fromPicker"), R.id.pickerHourTop, 15);
        click(moved, R.id.selectTo);
        // The result below shows the edit as 22:00 (minute 1320) to 06:00 (minute 360).
        setPicker(dialog(detail, "toPicker"), R.id.pickerHourBot, 2);
        click(moved, R.id.save);
        // Runs 600 ms of the looper before the view's schedule is read.
        AppHarness.run(600);
        StringBuilder days = new StringBuilder();
        for (int day : new int[]{0, 2, 3}) for (TwoStatePlanSchedule.TwoStateMode mode : view.getTwoStateSchedule().days[day].modes) days.append(day).append(':').append(mode.startTime).append('-').append(mode.endTime).append(' ').append(mode.state).append(", ");
        // Monday is now off all day; Wednesday keeps 6:00–7:00 and is on from 1320 to 1440, and
        // because the end is before the start, the interval continues on Thursday (days[3]) from 0
        // to 360.
        assertEquals("0:0-1440 0, 2:0-360 0, 2:360-420 1, 2:420-1320 0, 2:1320-1440 1, 3:0-360 1, 3:360-1440 0, ", days.toString());
    }

    /** A cooling hc2 reads its second circuit's auto flag from the first circuit's mode, not from the run states. */
    @Test
    public void coolingHeatControl2TakesSecondAutoFromTheMode() {
        BaseDevice.HeatDevice hc2 = new BaseDevice.HeatDevice(1, 1, DeviceType.heatControl2);
        hc2.stateTH = "HC2";
        hc2.thermoTH = "HC2_Temperature";
        hc2.addressesRead = "HC2_2nd_StateOnOFF,HC2_StateVMode,HC2_StateOnOFF";
        HashMap<String, String> read = new HashMap<>(Map.of("HC2_StateOnOFF", "0.0", "HC2_2nd_StateOnOFF", "1.0", "HC2_StateVMode", "1.0"));
        ActivityMain.refreshDevice(hc2, read);
        // With HC2_StateVMode at 1.0 the state is gooling, and auto2 is true even though
        // HC2_StateOnOFF reads 0.0.
        assertEquals(BaseDevice.HeatDevice.StateOfHeatControl.gooling, hc2.isHeating);
        assertTrue(hc2.auto2);
    }

    /** From the main screen: the room name opens the room detail, where the tab's icon is tapped. */
    private ActivityRoomDetail openTab(ReducedDeviceType tab) {
        ActivityMain main = open(ActivityMain.class, null);
        ViewPager rooms = (ViewPager) main.findViewById(R.id.roomGallery);
        // The room gallery fills once the app has loaded its rooms; clicking the Living label
        // starts the room detail, which is taken from the next started activity.
        AppHarness.runUntil(10000, () -> rooms.getChildCount() > 0);
        for (int i = 0; i < rooms.getChildCount(); i++) {
            if ("Living".equals(((TextView) rooms.getChildAt(i)).getText().toString())) rooms.getChildAt(i).performClick();
        }
        ActivityRoomDetail detail = open(ActivityRoomDetail.class, shadowOf(main).getNextStartedActivity());
        ViewPager menu = (ViewPager) detail.findViewById(R.id.roomMenu);
        AppHarness.runUntil(10000, () -> menu.getAdapter() != null);
        // Pages through the menu until a view tagged with the tab is attached; the loop has no
        // other bound, so the tab must exist.
        for (int page = 0; detail.getWindow().getDecorView().findViewWithTag(tab) == null; page++) {
            menu.setCurrentItem(page);
            AppHarness.idle();
        }
        detail.getWindow().getDecorView().findViewWithTag(tab).performClick();
        // The tab is ready once its schedule button has been inflated.
        AppHarness.runUntil(10000, () -> detail.findViewById(R.id.scheduleBtn) != null);
        return detail;
    }

    /** The row's plan button, then the plan of that label in the picker. */
    private static void openPlan(ActivityRoomDetail detail, String label) {
        detail.findViewById(R.id.scheduleBtn).performClick();
        // hc4planTypesPicker is an AlertDialog list, so pick() chooses the plan by its label.
        DialogFragment picker = dialog(detail, "hc4planTypesPicker");
        pick(picker, label);
    }

    /**
     * Returns the fragment with that tag once its dialog exists and is showing, waiting up to 10
     * s; a fragment that has been created but not yet shown does not count.
     */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        AppHarness.runUntil(10000, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static void click(DialogFragment fragment, int id) {
        fragment.getDialog().findViewById(id).performClick();
        // Idles so the click's handlers, and any fragment transaction they start, run before the
        // next step.
        AppHarness.idle();
    }

    /** Taps the list entry with that label in a picker dialog. */
    public static void pick(DialogFragment picker, String label) {
        // Entries are matched by toString() and every matching entry is clicked; the view passed
        // is null, so the item click listener gets only the position.
        ListView items = ((AlertDialog) picker.getDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItemAtPosition(i).toString())) items.performItemClick(null, i, i);
        }
        AppHarness.idle();
    }

    /** Taps a picker's arrow the given number of times, then its OK. */
    public static void setPicker(DialogFragment picker, int arrow, int taps) {
        View button = picker.getDialog().findViewById(arrow);
        for (int i = 0; i < taps; i++) {
            long now = SystemClock.uptimeMillis();
            // A down and an up with the same timestamp make each tap a short one rather than a
            // hold.
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // The picker's save button is its OK.
        click(picker, R.id.save);
    }

    public static void password(String password) {
        // The password prompt is taken to be the most recently shown dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.passwordEdit)).setText(password);
        prompt.findViewById(R.id.passwordBtn).performClick();
    }

    private static String modes(TempSchedule.TempScheduleDay day) {
        StringBuilder sb = new StringBuilder();
        // Renders a day as start-end temp entries, such as 0-480 18.0.
        for (TempSchedule.TempDayMode mode : day.modes) sb.append(mode.startTime).append('-').append(mode.endTime).append(' ').append(mode.temp).append(", ");
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> userData(String name) {
        synchronized (cu.data) {
            return (Map<String, Object>) ((Map<String, Object>) cu.data.get("userData")).get(name);
        }
    }

    /** The stored program as [day, h:mm, value] entries. */
    private String program(String name) {
        List<String> out = new ArrayList<>();
        for (Object entry : (List<?>) userData(name).get("program")) {
            // The first element packs day, hour and minute in bytes 3, 2 and 1: day 2 at 8:00 is 2
            // << 24 | 8 << 16, printed as [2, 8:00, value] with the minute zero-padded.
            int packed = (Integer) ((List<?>) entry).get(0);
            out.add("[" + (packed >> 24) + ", " + (packed >> 16 & 0xFF) + ":" + String.format("%02d", packed >> 8 & 0xFF) + ", " + ((List<?>) entry).get(1) + "]");
        }
        return out.toString();
    }

    private String register(String name) {
        synchronized (cu.data) {
            // String.valueOf turns a missing register into the text null.
            return String.valueOf(((Map<?, ?>) cu.data.get("registers")).get(name));
        }
    }

    @SuppressWarnings("unchecked")
    private void register(String name, String value) {
        // Writes while holding the same lock.
        synchronized (cu.data) {
            ((Map<String, Object>) cu.data.get("registers")).put(name, value);
        }
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The half tile (leftTile/rightTile) that shows the name. */
    private static View tile(ListView list, String name) {
        // Searches only the rows currently attached to the list and returns null when none shows
        // the name, which the callers' waits treat as not yet ready.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.leftTile, R.id.rightTile}) {
                View half = list.getChildAt(i).findViewById(id);
                // Halves without a name view are skipped.
                if (half != null && half.findViewById(R.id.tileName) != null && name.equals(text(half, R.id.tileName))) return half;
            }
        }
        return null;
    }

    /** A finger put down on the tile at the centre of the view at. */
    private static void down(View tile, View at) {
        // The rectangle starts in at's own coordinates and is shifted into the tile's; the shift
        // is done only when at is a descendant, because the tile must then be a ViewGroup.
        Rect r = new Rect();
        at.getDrawingRect(r);
        if (at != tile) ((ViewGroup) tile).offsetDescendantRectToMyCoords(at, r);
        long now = SystemClock.uptimeMillis();
        // Only the down event is sent; the tap or long press itself is then delivered through the
        // list.
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
    }

    private static View row(ListView list, View tile) {
        View row = tile;
        while (row.getParent() != list) row = (View) row.getParent();
        return row;
    }

    private static void tap(ListView list, View tile) {
        down(tile, tile);
        View row = row(list, tile);
        // The position from getPositionForView routes the click to the list's item listener, as a
        // real tap would after the down.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static void longPress(ListView list, View tile, View at) {
        down(tile, at);
        View row = row(list, tile);
        // The long-click listener is invoked directly with the row's position instead of waiting
        // out a long-press timeout.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
    }
}
