/*
 * Tests how TwoStatePlanSchedule turns a central-unit program map into per-day minute intervals,
 * and how createProgramData turns them back. The schedule helper builds that map from packed times
 * and states. The day and sent helpers render intervals as "start-end state" in minutes and the
 * sent program as "day h:mm state", so each test compares strings. The remaining tests edit single
 * days with editMode and deleteMode and check the resulting intervals.
 */
package cz.dratemex.ihcma.twoStatePlan;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two-state plan rules: the program to days of on/off intervals and back, and interval edits. */
@RunWith(RobolectricTestRunner.class)
public class TwoStatePlanScheduleTest {

    /** A program entry's packed time: wire day (0 = Sunday), hour, minute. */
    static int at(int day, int hour, int minute) {
        // Each field takes one byte: day in bits 24-31, hour in 16-23, minute in 8-15, and the low
        // byte is zero. E.g. at(3, 7, 30) = 50331648 + 458752 + 7680 = 50798080.
        return day << 24 | hour << 16 | minute << 8;
    }

    static TwoStatePlanSchedule schedule(String type, int[]... program) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", type);
        // favourite is fixed here, and no test checks it.
        data.put("favourite", new Object[]{0, 1});
        Object[] entries = new Object[program.length];
        // Each entry is an Object pair of packed time and state.
        for (int i = 0; i < program.length; i++) entries[i] = new Object[]{program[i][0], program[i][1]};
        data.put("program", entries);
        return new TwoStatePlanSchedule(data, "Plan");
    }

    static String day(TwoStatePlanSchedule.TwoStatePlaneDay day) {
        StringBuilder sb = new StringBuilder();
        // Times are minutes from midnight, and each interval ends with ", ", so a day reads e.g.
        // "0-420 1, 420-1440 0, ".
        for (TwoStatePlanSchedule.TwoStateMode mode : day.modes) sb.append(mode.startTime).append('-').append(mode.endTime).append(' ').append(mode.state).append(", ");
        return sb.toString();
    }

    /** The program sent back, as "day h:mm state" entries. */
    @SuppressWarnings("unchecked")
    static String sent(TwoStatePlanSchedule schedule) {
        // createProgramData nests the program map under the key data.
        Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) schedule.createProgramData()).get("data");
        StringBuilder sb = new StringBuilder();
        for (Object entry : (Object[]) data.get("program")) {
            int packed = (Integer) ((Object[]) entry)[0];
            // Unpacks with shifts and 0xFF masks, so 50798080 gives "3 7:30". The day is only
            // shifted because it occupies the top byte.
            sb.append(packed >> 24).append(' ').append(packed >> 16 & 0xFF).append(':').append(String.format("%02d", packed >> 8 & 0xFF))
                    .append(' ').append(((Object[]) entry)[1]).append(", ");
        }
        return sb.toString();
    }

    @Test
    public void weekProgramBecomesDaysAndGoesBackUnchanged() {
        TwoStatePlanSchedule schedule = schedule("WEEK", new int[]{at(1, 7, 0), 0}, new int[]{at(3, 6, 0), 1},
                new int[]{at(3, 7, 30), 0}, new int[]{at(0, 22, 0), 1});
        // Sunday's last switch runs on over midnight into Monday; a day without entries keeps
        // the state in force.
        assertEquals("0-420 1, 420-1440 0, ", day(schedule.days[0]));
        assertEquals("0-1440 0, ", day(schedule.days[1]));
        assertEquals("0-360 0, 360-450 1, 450-1440 0, ", day(schedule.days[2]));
        assertEquals("0-1320 0, 1320-1440 1, ", day(schedule.getDayByPosition(6)));
        assertEquals("1 7:00 0, 3 6:00 1, 3 7:30 0, 0 22:00 1, ", sent(schedule));
        // A single Monday 0:00 entry goes back as exactly one entry.
        assertEquals("1 0:00 1, ", sent(schedule("WEEK", new int[]{at(1, 0, 0), 1})));
    }

    @Test
    public void dayProgramUsesOneDay() {
        TwoStatePlanSchedule schedule = schedule("DAY", new int[]{at(0, 6, 0), 1}, new int[]{at(0, 18, 0), 0});
        // A DAY program fills only days[0]; 360 and 1080 are 6:00 and 18:00.
        assertEquals("0-360 0, 360-1080 1, 1080-1440 0, ", day(schedule.days[0]));
        assertEquals("0 6:00 1, 0 18:00 0, ", sent(schedule));
    }

    @Test
    public void newIntervalSplitsTheIntervalItFallsIn() {
        // Tuesday (days[1]) is OFF all day, following the single Monday-midnight OFF entry.
        TwoStatePlanSchedule.TwoStatePlaneDay day = schedule("WEEK", new int[]{at(1, 0, 0), 0}).days[1];
        // The second constructor argument equals end minus start (60 = 420 - 360), and -1 as
        // editMode's index adds the interval.
        day.editMode(new TwoStatePlanSchedule.TwoStateMode(1, 60, 360, 420, 1), -1, 0);
        assertEquals("0-360 0, 360-420 1, 420-1440 0, ", day(day));
        // Switching on across the end of the first interval joins it.
        day.editMode(new TwoStatePlanSchedule.TwoStateMode(1, 120, 400, 520, 1), -1, 0);
        // 400-520 overlaps the ON span 360-420, so the two merge into 360-520.
        assertEquals("0-360 0, 360-520 1, 520-1440 0, ", day(day));
    }

    @Test
    public void editedIntervalWithoutNeighbourGetsTheOtherState() {
        TwoStatePlanSchedule.TwoStatePlaneDay day = schedule("WEEK", new int[]{at(1, 0, 0), 1}).days[1];
        // The whole-day ON interval now starts at 06:00: the night before is switched off.
        day.editMode(new TwoStatePlanSchedule.TwoStateMode(1, 1080, 360, 1440, 1), 0, 1);
        assertEquals("0-360 0, 360-1440 1, ", day(day));
        // Index 1 is now the ON interval. It is narrowed to end at 960 (600 after 360), and the
        // freed 960-1440 becomes OFF.
        day.editMode(new TwoStatePlanSchedule.TwoStateMode(1, 600, 360, 960, 1), 1, 1);
        assertEquals("0-360 0, 360-960 1, 960-1440 0, ", day(day));
    }

    @Test
    public void deletedIntervalIsTakenOverAndTheLastOneSwitchesOff() {
        // Tuesday (days[1]) is ON from the Monday entry, OFF 6:00-8:00 (360-480), then ON again
        // from 8:00.
        TwoStatePlanSchedule schedule = schedule("WEEK", new int[]{at(1, 0, 0), 1}, new int[]{at(2, 6, 0), 0}, new int[]{at(2, 8, 0), 1});
        TwoStatePlanSchedule.TwoStatePlaneDay tuesday = schedule.days[1];
        assertEquals("0-360 1, 360-480 0, 480-1440 1, ", day(tuesday));
        // Deleting the OFF interval at index 1 lets its ON neighbours take over its time, leaving
        // one whole-day ON interval.
        tuesday.deleteMode(1);
        assertEquals("0-1440 1, ", day(tuesday));
        // Deleting the last remaining interval returns -1 and leaves the day OFF all day.
        assertEquals(-1, tuesday.deleteMode(0));
        assertEquals("0-1440 0, ", day(tuesday));
    }
}
