/*
 * Tests the limits of the heating dialogs by hosting them in a bare FragmentActivity and driving
 * them by fragment tag. The helpers come from HeatingJobTest, and schedules are built with
 * TempScheduleTest. The tests cover at most 16 intervals per day, favourites that change only on
 * save, and feast dates that are unique and at most 20. A rejected edit leaves its dialog open and
 * shows a toast with the limit.
 */
package cz.dratemex.ihcma.heating;

import static cz.dratemex.ihcma.activity.HeatingJobTest.click;
import static cz.dratemex.ihcma.activity.HeatingJobTest.dialog;
import static cz.dratemex.ihcma.activity.HeatingJobTest.pick;
import static cz.dratemex.ihcma.activity.HeatingJobTest.setPicker;
import static cz.dratemex.ihcma.activity.HeatingJobTest.text;
import static cz.dratemex.ihcma.heating.TempScheduleTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The limits and edit rules of the heating plan dialogs: intervals per day, favourites, feast dates. */
@RunWith(RobolectricTestRunner.class)
public class HeatDialogRulesTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // Each test gets a new activity, so dialogs and fragments from earlier tests are gone.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void aDayHoldsAtMostSixteenIntervals() {
        // Tuesday gets 16 intervals, Wednesday 15.
        List<int[]> program = new ArrayList<>();
        // Wire day 2 is Tuesday and day 3 is Wednesday, since day 0 is Sunday. hour % 2 * 200
        // alternates 1800 and 2000, so neighbouring intervals differ and are not joined into one.
        for (int hour = 0; hour < 16; hour++) program.add(new int[]{at(2, hour, 0), 1800 + hour % 2 * 200});
        for (int hour = 0; hour < 15; hour++) program.add(new int[]{at(3, hour, 0), 1800 + hour % 2 * 200});
        TempSchedule schedule = TempScheduleTest.schedule("WEEK", program.toArray(new int[0][]));
        HeatScheduleTimeDialog.newInstance(schedule).show(activity.getSupportFragmentManager(), "heatdialog");
        click(dialog(activity, "heatdialog"), R.id.add);
        DialogFragment edit = dialog(activity, "timeScheduleDialog");
        click(edit, R.id.selectFrom);
        // The new interval runs from 16:00 to 17:00, which is minutes 960 to 1020.
        setPicker(dialog(activity, "fromPicker"), R.id.pickerHourTop, 16);
        click(edit, R.id.selectTo);
        setPicker(dialog(activity, "toPicker"), R.id.pickerHourTop, 17);
        String limit = activity.getString(R.string.maxIntervals, "16");
        for (String day : new String[]{"Tuesday", "Wednesday"}) {
            // Full, or (Wednesday) the new interval would split one in two.
            click(edit, R.id.selectDay);
            pick(dialog(activity, "dayPicker"), day);
            click(edit, R.id.save);
            assertEquals(limit, ShadowToast.getTextOfLatestToast());
            // The edit dialog still exists after the refused save.
            assertNotNull(edit.getDialog());
        }
        // Days are indexed from Monday, so days[1] is Tuesday and days[2] is Wednesday, and both
        // keep their counts.
        assertEquals(16, schedule.days[1].modes.size());
        assertEquals(15, schedule.days[2].modes.size());
        click(edit, R.id.selectDay);
        pick(dialog(activity, "dayPicker"), "Monday");
        click(edit, R.id.save);
        // Monday has no entries of its own, so it holds one interval at Wednesday's last value,
        // 18.0, all day. The new interval splits that interval into three.
        assertEquals("0-960 18.0, 960-1020 0.0, 1020-1440 18.0, ", TempScheduleTest.day(schedule.days[0]));
    }

    @Test
    public void favouritesChangeOnlyWhenSaved() {
        TempSchedule schedule = TempScheduleTest.schedule("WEEK", new int[]{at(1, 0, 0), 2000});
        HeatScheduleTimeDialog.newInstance(schedule).show(activity.getSupportFragmentManager(), "heatdialog");
        DialogFragment plan = dialog(activity, "heatdialog");
        // The first pass closes the favourites with back and discards the change. The second pass
        // closes them with save.
        for (int id : new int[]{R.id.back, R.id.save}) {
            click(plan, R.id.favourite);
            DialogFragment favourites = dialog(activity, "favouriteDialog");
            ListView list = (ListView) favourites.getDialog().findViewById(R.id.favouriteList);
            // The list shows one row for each of the two favourites that the schedule starts with,
            // 1700 and 2300.
            AppHarness.runUntil(5000, () -> list.getChildCount() == 2);
            list.performItemClick(list.getChildAt(1), 1, 0);
            setPicker(dialog(activity, "tempPicker"), R.id.pickerTempTop, 1);
            // The second row shows the picked value before the dialog is closed.
            assertEquals("24.0 °C", text(list.getChildAt(1), R.id.selectTempText));
            click(favourites, id);
            AppHarness.runUntil(5000, () -> favourites.getDialog() == null);
        }
        // Only the saved pass changes the favourites, so the first value is kept and the second
        // becomes 2400. The program data sent back carries the same array.
        assertEquals("[1700, 2400]", Arrays.toString(schedule.favourite));
        @SuppressWarnings("unchecked")
        Map<String, Object> sent = (Map<String, Object>) ((Map<String, Object>) schedule.createProgramData()).get("data");
        assertEquals("[1700, 2400]", Arrays.toString((Object[]) sent.get("favourite")));
    }

    @Test
    public void feastDatesAreUniqueAndAtMostTwenty() {
        Object[] twenty = new Object[20];
        // A feast date is packed as month << 8 | day, and + binds tighter than |, so these are the
        // 1st to the 20th of January.
        for (int i = 0; i < 20; i++) twenty[i] = 1 << 8 | i + 1;
        controller(twenty);
        Dialog before = ShadowDialog.getLatestDialog();
        click(dialog(activity, "heatController"), R.id.add);
        assertEquals(activity.getString(R.string.feast_date_limit, "20"), ShadowToast.getTextOfLatestToast());
        // At the limit of 20 the add button only shows a toast, and no date picker opens.
        assertSame(before, ShadowDialog.getLatestDialog());
        dialog(activity, "heatController").dismiss();

        // 12 << 8 | 24 is 24 December, the one date already in the list.
        ListView dates = controller(new Object[]{12 << 8 | 24});
        // Picking 24 again is refused as a duplicate, while 31 is added. The last toast is the
        // duplicate message because the added date shows none.
        for (int day : new int[]{24, 31}) {
            click(dialog(activity, "heatController"), R.id.add);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(2030, Calendar.DECEMBER, day);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHarness.idle();
        }
        assertEquals(activity.getString(R.string.feast_date_already_contain), ShadowToast.getTextOfLatestToast());
        AppHarness.runUntil(5000, () -> dates.getChildCount() == 2);
        // Both rows are read, expecting 24.12. first and 31.12. second.
        assertEquals("24.12. 31.12.", text(dates.getChildAt(0), R.id.selectTempText) + " " + text(dates.getChildAt(1), R.id.selectTempText));
    }

    /**
     * The data holds a manual setting of time 0 and temperature 2100 and the given feast array.
     * The method returns the list that shows the feast dates.
     */
    private ListView controller(Object[] feast) {
        HashMap<Object, Object> manual = new HashMap<>();
        manual.put("time", 0);
        manual.put("temp", 2100);
        HashMap<Object, Object> data = new HashMap<>();
        data.put("manual", manual);
        data.put("feast", feast);
        HeatControllerDialog.newInstance(data, "HC", 0, false).show(activity.getSupportFragmentManager(), "heatController");
        return (ListView) dialog(activity, "heatController").getDialog().findViewById(R.id.favouriteList);
    }
}
