/*
 * Tests TempSchedule, which turns a controller program of packed times and values in hundredths of
 * a degree into seven days of intervals in minutes, and back into program data. The helpers build
 * the input map, print a day as start-end temp entries, and unpack the program that
 * createProgramData sends back. Days are indexed from Monday while wire days count from Sunday,
 * and the last setpoint of the week runs on into the days after it. The edit tests check how
 * editMode and deleteMode reshape a day's neighbouring intervals.
 */
package cz.dratemex.ihcma.heating;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The heating plan rules: the controller's program to days of intervals and back, and interval edits. */
public class TempScheduleTest {

    /** A program entry's packed time: wire day (0 = Sunday), hour, minute. */
    static int at(int day, int hour, int minute) {
        // For example at(1, 6, 0) gives 0x01060000, with day in the top byte, then hour, then
        // minute, and a low byte of 0.
        return day << 24 | hour << 16 | minute << 8;
    }

    static TempSchedule schedule(String type, int[]... program) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", type);
        // Every built schedule starts with the favourites 1700 and 2300.
        data.put("favourite", new Object[]{1700, 2300});
        Object[] entries = new Object[program.length];
        // Each entry goes in as a pair of its packed time and its value.
        for (int i = 0; i < program.length; i++) entries[i] = new Object[]{program[i][0], program[i][1]};
        data.put("program", entries);
        return new TempSchedule(data, "Plan");
    }

    static String day(TempSchedule.TempScheduleDay day) {
        StringBuilder sb = new StringBuilder();
        for (TempSchedule.TempDayMode mode : day.modes) sb.append(mode.startTime).append('-').append(mode.endTime).append(' ').append(mode.temp).append(", ");
        return sb.toString();
    }

    /** The program sent back, as "day h:mm value" entries. */
    @SuppressWarnings("unchecked")
    static String sent(TempSchedule schedule) {
        Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) schedule.createProgramData()).get("data");
        StringBuilder sb = new StringBuilder();
        for (Object entry : (Object[]) data.get("program")) {
            int packed = (Integer) ((Object[]) entry)[0];
            // The shifts and masks undo at, so 0x01060000 prints as "1 6:00", with two-digit
            // minutes.
            sb.append(packed >> 24).append(' ').append(packed >> 16 & 0xFF).append(':').append(String.format("%02d", packed >> 8 & 0xFF))
                    .append(' ').append(((Object[]) entry)[1]).append(", ");
        }
        return sb.toString();
    }

    @Test
    public void weekProgramBecomesDaysAndGoesBackUnchanged() {
        TempSchedule schedule = schedule("WEEK", new int[]{at(1, 6, 0), 2150}, new int[]{at(1, 22, 0), 1800},
                new int[]{at(3, 8, 0), 2000}, new int[]{at(0, 20, 0), 1900});
        // Sunday's last setpoint runs on over midnight into Monday; a day without entries keeps
        // the temperature in force.
        assertEquals("0-360 19.0, 360-1320 21.5, 1320-1440 18.0, ", day(schedule.days[0]));
        assertEquals("0-1440 18.0, ", day(schedule.days[1]));
        assertEquals("0-480 18.0, 480-1440 20.0, ", day(schedule.days[2]));
        // Position 6 is Sunday. Wednesday's 20.0 lasts until 20:00, which is minute 1200, when
        // Sunday's own entry begins.
        assertEquals("0-1200 20.0, 1200-1440 19.0, ", day(schedule.getDayByPosition(6)));
        assertEquals(17.0, schedule.defaultTemperature, 0);
        // The program is sent back in the order it was given, not sorted by day.
        assertEquals("1 6:00 2150, 1 22:00 1800, 3 8:00 2000, 0 20:00 1900, ", sent(schedule));
    }

    @Test
    public void dayProgramUsesOneDay() {
        TempSchedule schedule = schedule("DAY", new int[]{at(0, 7, 0), 2200}, new int[]{at(0, 21, 30), 1900});
        // In a DAY program the last entry, 19.0 from 21:30, also covers the hours before 7:00.
        assertEquals("0-420 19.0, 420-1290 22.0, 1290-1440 19.0, ", day(schedule.days[0]));
        assertEquals("0 7:00 2200, 0 21:30 1900, ", sent(schedule));
    }

    @Test
    public void oneTemperatureAllWeekIsKept() {
        TempSchedule schedule = schedule("WEEK", new int[]{at(1, 0, 0), 2000});
        // A single entry fills every day, so days[4] (Friday) is one interval at 20.0.
        assertEquals("0-1440 20.0, ", day(schedule.days[4]));
        assertEquals("1 0:00 2000, ", sent(schedule));
    }

    @Test
    public void newIntervalSplitsOrCutsTheIntervalsItOverlaps() {
        TempSchedule.TempScheduleDay day = schedule("WEEK", new int[]{at(1, 0, 0), 1800}).days[1];
        // In each TempDayMode here, the fourth and fifth values are start and end in minutes and
        // the third equals their difference. A second argument of -1 adds a new interval, and the
        // third is the temperature for what is left over.
        day.editMode(new TempSchedule.TempDayMode(1, 22.0, 240, 480, 720), -1, 18.0);
        assertEquals("0-480 18.0, 480-720 22.0, 720-1440 18.0, ", day(day));
        day.editMode(new TempSchedule.TempDayMode(2, 20.0, 300, 600, 900), -1, 18.0);
        // Adding 600 to 900 cuts the 22.0 interval down to 600 and takes 720 to 900 from the
        // interval after it.
        assertEquals("0-480 18.0, 480-600 22.0, 600-900 20.0, 900-1440 18.0, ", day(day));
        // A neighbour of the same temperature is joined.
        day.editMode(new TempSchedule.TempDayMode(3, 20.0, 60, 900, 960), -1, 18.0);
        assertEquals("0-480 18.0, 480-600 22.0, 600-960 20.0, 960-1440 18.0, ", day(day));
    }

    @Test
    public void editedIntervalMovesItsNeighbours() {
        TempSchedule.TempScheduleDay day = schedule("WEEK", new int[]{at(2, 8, 0), 2200}, new int[]{at(2, 12, 0), 1800}).days[1];
        assertEquals("0-480 18.0, 480-720 22.0, 720-1440 18.0, ", day(day));
        // An index in the second argument edits that interval. Here moving it to 420-840 shifts
        // the end of the previous interval and the start of the next one.
        day.editMode(new TempSchedule.TempDayMode(1, 22.0, 420, 420, 840), 1, 18.0);
        assertEquals("0-420 18.0, 420-840 22.0, 840-1440 18.0, ", day(day));
        // The first interval starting later gets a new one before it, at the given temperature.
        day.editMode(new TempSchedule.TempDayMode(0, 18.0, 360, 60, 420), 0, 16.0);
        // Starting the first interval at 60 leaves minutes 0 to 60 to a new interval at the given
        // 16.0.
        assertEquals("0-60 16.0, 60-420 18.0, 420-840 22.0, 840-1440 18.0, ", day(day));
    }

    @Test
    public void deletedIntervalIsTakenOverByItsNeighbour() {
        // Tuesday becomes 0-480 18.0, 480-720 22.0, 720-840 20.0 and 840-1440 18.0, because the
        // 18.0 from 14:00 runs on through the week.
        TempSchedule schedule = schedule("WEEK", new int[]{at(2, 8, 0), 2200}, new int[]{at(2, 12, 0), 2000}, new int[]{at(2, 14, 0), 1800});
        TempSchedule.TempScheduleDay day = schedule.days[1];
        // Deleting the 22.0 interval gives its time to the following 20.0 interval. Deleting the
        // last interval then extends the 20.0 before it to 1440.
        day.deleteMode(1);
        assertEquals("0-480 18.0, 480-840 20.0, 840-1440 18.0, ", day(day));
        day.deleteMode(2);
        assertEquals("0-480 18.0, 480-1440 20.0, ", day(day));
        TempSchedule.TempScheduleDay monday = schedule.days[0];
        // Deleting the only interval of a day returns -1 and leaves the day unchanged.
        assertEquals(-1, monday.deleteMode(0));
        assertEquals("0-1440 18.0, ", day(monday));
    }
}
