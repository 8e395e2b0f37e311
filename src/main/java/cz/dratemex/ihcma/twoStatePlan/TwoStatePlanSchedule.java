/*
 * Holds a two-state schedule as seven day objects, each a list of TwoStateMode intervals in
 * minutes from midnight (0 to 1440), and converts it to and from a web-service map with "program",
 * "favourite" and "type" keys. The map constructor keeps the raw map, and parseProgramData unpacks
 * each entry's packed day/hour/minute int into per-day intervals. createProgramData walks the days
 * back into [day, minute, state] entries, packs them with prepareProgramData and writes them into
 * that same stored map for the request. The day edit methods move neighbouring intervals, then
 * joinAndDeleteModes merges equal states, drops empty intervals and snapshots the original times
 * that recountModes compares against.
 */
package cz.dratemex.ihcma.twoStatePlan;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.linphone.core.Log;

/**
 * Day slots are indexed 0 = Monday to 6 = Sunday, while the wire format numbers Monday 1 to
 * Saturday 6 and Sunday 0; both conversions below translate between them.
 */
public class TwoStatePlanSchedule implements Serializable {
    /**
     * Sent under "password" in the request map built by createProgramData.
     */
    public String password = "";
    /**
     * Plan name
     */
    public String programName;
    /**
     * ID of Favourite mode (Normal / Off)
     */
    public int defaultState;
    /**
     * PROGRAM TYPE (WEEK / DAY)
     */
    public String type;
    /**
     * Raw "favourite" array from the response; its first element must be an Integer, seeds
     * defaultState and the carried state in parseProgramData, and is written back as stored by
     * createProgramData.
     */
    public Object[] favourite;
    /**
     * After parsing, holds the state of the last program entry read.
     */
    public int mState;
    /**
     * The response map itself; createProgramData rewrites its "program" entry in place and sends
     * it, so it is set only by the map constructor and stays null after the no-argument one.
     */
    private Object data;
    /**
     * List with day object
     */
    public TwoStatePlaneDay[] days = new TwoStatePlaneDay[7];

    /**
     * createProgramData cannot be used on an instance built here, because no response map is
     * stored.
     */
    public TwoStatePlanSchedule() {
        days[0] = new TwoStatePlaneDay("monday");
        days[1] = new TwoStatePlaneDay("tuesday");
        days[2] = new TwoStatePlaneDay("wednesday");
        days[3] = new TwoStatePlaneDay("thursday");
        days[4] = new TwoStatePlaneDay("friday");
        days[5] = new TwoStatePlaneDay("saturday");
        days[6] = new TwoStatePlaneDay("sunday");
        for (TwoStatePlaneDay day : days) {
            day.setupModes();
        }
    }

    /**
     * Construct Schedule - with params data from WS
     *
     * @param response    - data map received from WS
     * @param programName - name of plan
     */
    public TwoStatePlanSchedule(Object response, String programName) {
        data = response;
        this.programName = programName;
        // The response must be a HashMap with String keys and an Object[] under "program"; without
        // a "program" key, parseProgramData gets null and fails on its length.
        HashMap data = (HashMap) this.data;
        Object[] program = null;
        // Fields are only collected here and parsing runs after the loop, so key order does not
        // matter: type and favourite are already set when parseProgramData reads them.
        for (Object k : data.keySet()) {
            System.out.println("key : " + k);
            System.out.println("value : " + data.get(k));
            String key = (String) k;
            if (key.equalsIgnoreCase("program")) {
                program = (Object[]) data.get(k);
            }

            if (key.equalsIgnoreCase("favourite")) {
                favourite = (Object[]) data.get(k);
                // The cast unboxes an Integer; any other element type throws ClassCastException.
                defaultState = (int) favourite[0];
                Log.d("FAVOURITE", "doInBackground: " + data.get(k));
            }
            if (key.equalsIgnoreCase("type")) {
                type = (String) data.get(k);
            }
        }
        parseProgramData(program);
    }

    /**
     * Creation response message for WS request
     *
     * @return HashMap item - request message
     */
    public Object createProgramData() {
        HashMap data;
        List<int[]> program = new ArrayList<>();
        int iter = 0;
        // Reuses the stored response map, so only keys it already holds are rewritten; on a
        // schedule from the no-argument constructor this throws NullPointerException.
        data = (HashMap) this.data;
        Set programKeySet = data.keySet();
        for (Object d : programKeySet) {
            String day = (String) d;
            if (day.equalsIgnoreCase("program")) {
                int[] mProgram;
                for (int i = 0; i < days.length; i++) {
                    for (int j = 0; j < days[i].modes.size(); j++) {
                        mProgram = new int[3];
                        // Slot i becomes wire day i+1, and Sunday (slot 6, wire 7) becomes 0,
                        // matching the decoding in parseProgramData; for type DAY every entry uses
                        // day 0.
                        mProgram[0] = i + 1;

                        if (mProgram[0] == 7) {
                            mProgram[0] = 0;
                        }
                        if (type.equalsIgnoreCase("DAY")) {
                            mProgram[0] = 0;
                        }
                        mProgram[1] = days[i].modes.get(j).startTime;
                        mProgram[2] = days[i].modes.get(j).state;
                        //check if previous program isn't duplicate in state than add
                        boolean addProgram = (iter > 0) && (program.get(iter - 1)[2] == mProgram[2]);

                        // addProgram is true when the entry repeats the state of the last kept
                        // entry, which is then skipped; the check crosses day boundaries, so a
                        // Tuesday midnight state 0 after Monday's final state 0 produces no entry.
                        if (!addProgram) {
                            program.add(mProgram);
                            iter++;
                        }
                    }
                    // For type DAY only slot 0 is encoded.
                    if (type.equalsIgnoreCase("DAY")) {
                        break;
                    }
                }
                // Decoding wraps the last state around to Monday midnight, so a first entry with
                // that same state is redundant; e.g. [1,0,s1],[1,480,s0],[5,1200,s1] loses its
                // first entry. At least one entry must exist, since get(0) throws on an empty
                // list.
                if ((program.get(0)[2] == program.get(program.size() - 1)[2]) && program.size() != 1) {
                    //if last program state is same as first
                    program.remove(0);
                }

                // Overwrites the "program" value inside the stored map, so this.data itself
                // changes.
                data.put(d, (Object[]) prepareProgramData(program).toArray());
            }
            // defaultState is not copied into the array before it is sent.
            if (day.equalsIgnoreCase("favourite")) {
                data.put(d, favourite);
                Log.d("SEND", " createProgramData - favourite: " + defaultState);
            }
        }
        // The request wraps the password and the modified response map under "data".
        HashMap request = new HashMap<>();
        request.put("password", password);
        request.put("data", this.data);
        return request;
    }

    /**
     * Entries are grouped per day in arrival order and each interval ends where the day's next
     * entry starts, so entries within one day must come in ascending time order.
     */
    private void parseProgramData(Object[] upload) {
        HashMap<Integer, List<int[]>> dayPrograms = new HashMap<>();
        Integer firstDay = 0;
        boolean firstProgramZeroHour = false;
        for (int i = 0; i < upload.length; i++) {
            List<int[]> programs = new ArrayList<>();
            //program[0] - packed day, hour and minute --- program[1] - state
            Object[] program = (Object[]) upload[i];

            //unpack day, hour and minute bytes
            byte[] packed = ByteBuffer.allocate(4).putInt((Integer) program[0]).array();
            mState = (Integer) program[1];
            // The high byte is the wire day: 1..6 become slots 0..5, and 0 becomes -1 and then
            // Sunday's slot 6.
            int dayProgram = packed[0] - 1;
            //0 - sunday
            if (dayProgram == -1) {
                dayProgram = 6;
            }

            if (type.equalsIgnoreCase("DAY")) {
                //DAY - only one day;
                dayProgram = 0;
            }
            //time in minutes
            int time = (packed[1]) * 60 * 60 + packed[2] * 60;

            // Example: int 0x02070F00 gives bytes 2, 7, 15, 0, so slot 1 (Tuesday) and 7*3600 +
            // 15*60 = 26100 seconds, divided by 60 to 435 minutes.
            time = time / 60;

            // Only the first entry is checked: if it sits at Monday 00:00 (any 00:00 for type
            // DAY), the week already starts with a defined state and no wrap-around entry is added
            // below.
            if (i == 0) {
                if (time == 0 && dayProgram == 0) {
                    firstProgramZeroHour = true;
                }
            }

            // programs is a fresh list holding this entry; it is stored only when the day is new,
            // otherwise the entry is appended to the day's existing list.
            programs.add(new int[]{time, (Integer) program[1]});
            //check if contains day in hashmap - map is hashmap with list of ints - [time, state]
            if (dayPrograms.containsKey(dayProgram)) {
                //exists day
                programs = dayPrograms.get(dayProgram);
                programs.add(new int[]{time, (Integer) program[1]});
                dayPrograms.put(dayProgram, programs);
            } else {
                //not exists day
                dayPrograms.put(dayProgram, programs);
            }
            if (i == upload.length - 1) {
                //last program - its state continues from midnight of the first day
                if (!firstProgramZeroHour) {
                    programs = new ArrayList<>();
                    // firstDay is always slot 0, so for example a final Sunday 22:00 state-1 entry
                    // puts [0, 1] at the front of Monday's list.
                    if (dayPrograms.containsKey(firstDay)) {
                        //exists day
                        programs = dayPrograms.get(firstDay);
                        programs.add(0, new int[]{0, (Integer) program[1]});
                        dayPrograms.put(firstDay, programs);
                    } else {
                        //not exists day -- added initial plan
                        programs.add(new int[]{0, (Integer) program[1]});
                        dayPrograms.put(firstDay, programs);
                    }
                }
            }
        }
        // favouriteDay starts as favourite[0] and then takes each interval's state, so it carries
        // the last state of one day into the next; with an empty upload every day is filled with
        // favourite[0].
        int favouriteDay = (Integer) favourite[0];

        for (int i = 0; i < 7; i++) {
            TwoStatePlaneDay plan = new TwoStatePlaneDay(i);
            plan.modes = new ArrayList<>();

            if (dayPrograms.containsKey(i)) {
                int mode = 0;
                List<int[]> programForDay = dayPrograms.get(i);
                for (int j = 0; j < programForDay.size(); j++) {
                    int startTime = programForDay.get(j)[0];
                    //time before the first program keeps the previous state
                    if (j == 0 && startTime > 0) {
                        plan.modes.add(new TwoStateMode(mode, startTime + 0, 0, startTime, favouriteDay));
                        mode++;
                    }
                    int state = programForDay.get(j)[1];
                    int start = programForDay.get(j)[0];
                    // The day's last interval runs to 1440; entries at 0 and 480 give intervals
                    // 0-480 and 480-1440.
                    int endTime = (j + 1) < programForDay.size() ? programForDay.get(j + 1)[0] : 1440;

                    // Here the mode field is the interval's sequential number within the day,
                    // counted from 0 and including the leading gap interval.
                    plan.modes.add(new TwoStateMode(mode, endTime - start, start, endTime, state));
                    favouriteDay = state;
                    mode++;
                }
            } else {
                // A day with no entries gets one 0-1440 interval in the carried state.
                plan.modes.add(new TwoStateMode(0, 1440, 0, 1440, favouriteDay));
            }
            days[i] = plan;
        }
    }

    /**
     * Prepare program data for upload - List of Objects
     * @param programs - List of [day, start minute, state]
     * @return List of [packed day and time, state] objects
     */
    private List<Object[]> prepareProgramData(List<int[]> programs) {
        List<Object[]> program = new ArrayList<>();
        for (int[] pd : programs) {
            // Minutes are split into hour and minute bytes and packed big-endian after the day
            // with a zero low byte; e.g. [2, 435, 1] gives 26100 seconds, hours 7, minutes 15,
            // bytes 2,7,15,0, which parseProgramData decodes back to slot 1 at 435.
            int seconds = pd[1] * 60;
            int hours = seconds / 3600;
            int minutes = (seconds - (hours * 3600)) / 60;
            ByteBuffer buff = ByteBuffer.wrap(new byte[]{(byte) pd[0], (byte) hours, (byte) minutes, 0});
            Object[] t = new Object[]{buff.getInt(), pd[2]};
            program.add(t);
        }
        return program;
    }

    /**
     * Maps 0..6 to day names (any other position to Monday) and searches days by id, returning
     * null when days is null or no day carries that name.
     */
    public TwoStatePlaneDay getDayByPosition(int position) {
        if (this.days == null) {
            return null;
        }
        String dayID;
        switch (position) {
            case 0:
                dayID = "monday";
                break;
            case 1:
                dayID = "tuesday";
                break;
            case 2:
                dayID = "wednesday";
                break;
            case 3:
                dayID = "thursday";
                break;
            case 4:
                dayID = "friday";
                break;
            case 5:
                dayID = "saturday";
                break;
            case 6:
                dayID = "sunday";
                break;
            default:
                dayID = "monday";
        }

        for (TwoStatePlaneDay plan : days) {
            if (plan.id.equals(dayID)) {
                return plan;
            }
        }
        return null;
    }

    /**
     * The edit methods return an index into modes that they shift as intervals are inserted,
     * merged or removed; an index of -1 passed in stays -1 through joining and deleting.
     */
    public static class TwoStatePlaneDay implements Serializable {
        /**
         * Day name
         */
        public String id;
        /**
         * List with day modes
         */
        public ArrayList<TwoStateMode> modes;

        public TwoStatePlaneDay() {

        }

        /**
         * Set up day name, array list of default modes
         *
         * @param day - day name
         */
        public TwoStatePlaneDay(String day) {
            id = day;
            modes = new ArrayList<>();
            // Only this interval's duration matters to setupModes, which recomputes start and end.
            modes.add(new TwoStateMode(20, 1440, 0, 1440, 0));
        }

        /**
         * Set up day id - day number, array of modes
         *
         * @param day number
         */
        public TwoStatePlaneDay(int day) {
            String dayID;
            switch (day) {
                case 0:
                    dayID = "monday";
                    break;
                case 1:
                    dayID = "tuesday";
                    break;
                case 2:
                    dayID = "wednesday";
                    break;
                case 3:
                    dayID = "thursday";
                    break;
                case 4:
                    dayID = "friday";
                    break;
                case 5:
                    dayID = "saturday";
                    break;
                case 6:
                    dayID = "sunday";
                    break;
                default:
                    dayID = "monday";
            }
            this.id = dayID;
            modes = new ArrayList<>();
            // parseProgramData replaces this default list right after construction.
            modes.add(new TwoStateMode(0, 1440, 0, 1440, 0));
        }

        /**
         * Set up modes, calculate originalStartTime, origial EndTime
         */
        public void setupModes() {
            // Lays intervals end to end from minute 0 by duration, ignoring their current start
            // and end; durations 480 and 960 give 0-480 and 480-1440, with the originals set to
            // the same values.
            int cumTime = 0;
            for (TwoStateMode mode : modes) {
                mode.originalStartTime = cumTime;
                mode.startTime = cumTime;
                mode.endTime = mode.originalEndTime = (cumTime + mode.duration);
                cumTime = mode.endTime;
            }
        }

        public int joinAndDeleteModes(int index) {
            // The first join merges equal neighbours, deletion removes zero-length or inverted
            // intervals, and the second join merges neighbours a deletion made adjacent;
            // redefineModes then makes the result the baseline for recountModes.
            index = joinModes(index);
            index = deleteModes(index);
            index = joinModes(index);
            redefineModes();
            return index;
        }

        /**
         * Pushes neighbours away from the interval at index: true walks backwards, ending each
         * earlier non-empty interval where the following one starts; false walks forwards,
         * starting each later one where the previous ends. Clamping leaves fully overlapped
         * intervals at zero length, not inverted; e.g. A 0-300 before C 200-900 with true leaves A
         * at 0-200.
         */
        public void recountModes(boolean mode, int index) {
            TwoStateMode currentMode = modes.get(index);
            if (mode) {
                //walk towards the start of the day
                for (int i = index; i >= 1; i--) {
                    TwoStateMode item1 = modes.get(i);
                    TwoStateMode item2 = findValidNextMode(i - 1);
                    // An empty interval is skipped while the earlier interval has not grown past
                    // its original end; otherwise it is stretched to end at the current interval's
                    // start, and the earlier one is cut back to where the empty one begins.
                    if (item1.endTime == item1.startTime) {
                        if (item2.endTime <= item2.originalEndTime) {
                            continue;
                        }
                        item1.endTime = currentMode.startTime;
                    }
                    item2.endTime = item1.startTime;
                    if (item2.endTime < item2.startTime) {
                        item2.endTime = item2.startTime;
                    }
                }
            } else {
                //walk towards the end of the day
                int count = modes.size();
                for (int i = index; i < (count - 1); i++) {
                    TwoStateMode item1 = modes.get(i);

                    TwoStateMode item2 = findValidNextModeUp(i + 1);
                    // Mirror of the backward case: an empty interval is skipped unless the next
                    // one starts before its original start.
                    if (item1.endTime == item1.startTime) {
                        if (item2.startTime >= item2.originalStartTime) {
                            continue;
                        }
                        item1.startTime = currentMode.endTime;
                    }
                    item2.startTime = item1.endTime;
                    if (item2.startTime > item2.endTime) {
                        item2.startTime = item2.endTime;
                    }
                }
            }
        }

        /**
         * joinAndDeleteModes calls this after each structural change, so recountModes measures
         * growth from the latest layout.
         */
        public void redefineModes() {
            for (TwoStateMode mode : modes) {
                mode.originalStartTime = mode.startTime;
                mode.originalEndTime = mode.endTime;
            }
        }

        /**
         * Returns the first interval at or after index with non-zero length; if all are empty it
         * returns the last one checked, and null only when index is past the end.
         */
        private TwoStateMode findValidNextModeUp(int index) {
            TwoStateMode item2 = null;
            int count = this.modes.size();
            for (int j = index; j < count; j++) {
                item2 = modes.get(j);
                if (item2.startTime != item2.endTime) {
                    break;
                }
            }
            return item2;
        }

        /**
         * Returns the first non-empty interval at or before index, else modes[0], and null when
         * index is negative, which addEditMode uses to detect that no earlier interval exists.
         */
        private TwoStateMode findValidNextMode(int index) {
            TwoStateMode item2 = null;
            for (int j = index; j >= 0; j--) {
                item2 = modes.get(j);
                if (item2.startTime != item2.endTime) {
                    break;
                }
            }
            return item2;
        }

        /**
         * Iterates from the end so removals do not shift unvisited positions; an index at or after
         * a removed position moves down by one, so a removed active interval maps to its
         * predecessor.
         */
        private int deleteModes(int index) {
            int i;
            for (i = modes.size() - 1; i >= 0; i--) {
                TwoStateMode item1 = modes.get(i);
                if (item1.startTime >= item1.endTime) {
                    modes.remove(i);
                    if (index >= i) {
                        index--;
                    }
                }
            }
            return index;
        }

        /**
         * Merges an interval into the previous one when mode or state matches, extending the
         * previous end; iterating backwards lets a run of three equal intervals collapse into the
         * first. duration is not updated.
         */
        private int joinModes(int index) {
            int i;
            for (i = modes.size() - 1; i >= 1; i--) {
                TwoStateMode item1 = modes.get(i);
                TwoStateMode item2 = modes.get(i - 1);
                if (item1.mode == item2.mode || item1.state == item2.state) {
                    item2.endTime = item1.endTime;
                    modes.remove(item1);
                    if (index >= i) {
                        index--;
                    }
                }
            }
            return index;
        }

        /**
         * A lone interval is never removed: a full-day state-1 interval is reset to state 0.
         * Otherwise the interval copies mode and state from the next neighbour (or the previous
         * one when last) so the join absorbs it; e.g. deleting index 0 of [0-480 s1][480-1440 s0]
         * leaves one 0-1440 s0. Every path returns -1.
         */
        public int deleteMode(Integer activeIndex) {
            if (activeIndex == 0 && this.modes.size() == 1) {
                if (this.modes.get(activeIndex).state == 1 &&
                        this.modes.get(activeIndex).startTime == 0 &&
                        this.modes.get(activeIndex).endTime == 1440) {
                    this.modes.get(activeIndex).state = 0;
                    this.modes.get(activeIndex).mode = 0;
                }
                return -1;
            }
            TwoStateMode mode = this.modes.get(activeIndex);
            if ((activeIndex >= 0) && (activeIndex < (this.modes.size() - 1))) {
                mode.mode = this.modes.get(activeIndex + 1).mode;
                mode.state = this.modes.get(activeIndex + 1).state;
            } else {
                mode.mode = this.modes.get(activeIndex - 1).mode;
                mode.state = this.modes.get(activeIndex - 1).state;
            }
            return joinAndDeleteModes(-1);
        }

        /**
         * Edit one mode from week plan
         *
         * @param editMode    Mode object
         * @param activeIndex index of activated mode
         * @param originValue origin value of edited mode state
         * @return int - index of the edited mode after joining, -1 for a new mode
         */
        public int editMode(TwoStateMode editMode, int activeIndex, int originValue) {
            if (activeIndex == -1) {
                return addNewMode(editMode);
            } else {
                return addEditMode(editMode, activeIndex, originValue);
            }
        }

        /**
         * Example: [0-480 s0][480-1020 s1][1020-1440 s0] with index 1 edited to 420-1080 state 1
         * pushes both neighbours, giving [0-420 s0][420-1080 s1][1080-1440 s0] and returning 1.
         */
        private int addEditMode(TwoStateMode editMode, int activeIndex, int originValue) {
            TwoStateMode mode = this.modes.get(activeIndex);

            if (mode.startTime != editMode.startTime) {
                TwoStateMode prevMode = findValidNextMode(activeIndex - 1);

                if (prevMode != null) {
                    prevMode.endTime = editMode.startTime;
                } else {
                    TwoStateMode tmp = new TwoStateMode();
                    // With no earlier interval, the uncovered gap keeps originValue if the
                    // interval did not start at 0, and takes the opposite state if it did; a
                    // full-day s1 moved to 480-1440 with originValue 1 gets a 0-480 s0 filler.
                    if (mode.startTime != 0) {
                        tmp.mode = 1;
                        tmp.state = originValue;
                    } else {
                        if (originValue == 1) {
                            tmp.mode = 0;
                            tmp.state = 0;
                        } else {
                            tmp.mode = 1;
                            tmp.state = 1;
                        }
                    }
                    tmp.startTime = 0;
                    tmp.endTime = editMode.startTime;
                    this.modes.add(0, tmp);
                    // The insertion at the front shifts the edited interval one place.
                    activeIndex++;
                }
            }

            if (mode.endTime != editMode.endTime) {
                TwoStateMode nextMode = findValidNextModeUp(activeIndex + 1);
                if (nextMode != null) {
                    nextMode.startTime = editMode.endTime;
                } else {
                    TwoStateMode tmp = new TwoStateMode();
                    // Same rule at the day's end: keep originValue unless the interval reached
                    // 1440, else use the opposite state.
                    if (mode.endTime != 1440) {
                        tmp.mode = 1;
                        tmp.state = originValue;
                    } else {
                        if (originValue == 1) {
                            tmp.mode = 0;
                            tmp.state = 0;
                        } else {
                            tmp.mode = 1;
                            tmp.state = 1;
                        }
                    }

                    tmp.startTime = editMode.endTime;
                    tmp.endTime = 1440;
                    this.modes.add(this.modes.size(), tmp);
                }
            }

            mode.startTime = editMode.startTime;
            mode.endTime = editMode.endTime;
            mode.mode = editMode.mode;
            mode.state = editMode.state;

            // Intervals strictly inside the new range collapse to zero length for deletion, and
            // every mode field is set to its state, so joinModes then merges by state alone.
            for (TwoStateMode m : this.modes) {
                if ((m.startTime > editMode.startTime) && (m.endTime < editMode.endTime)) {
                    m.startTime = m.endTime;
                }
                m.mode = m.state;
            }
            // The first pass removes the intervals emptied above and refreshes original times
            // before recountModes runs; the final pass merges equal states the recount left
            // adjacent.
            activeIndex = joinAndDeleteModes(activeIndex);
            recountModes(true, activeIndex);
            recountModes(false, activeIndex);
            return joinAndDeleteModes(activeIndex);
        }

        /**
         * Inserts editMode after the last interval it reaches, trimming overlapped intervals and
         * splitting one that spans past its end; it always returns -1. The new start must be
         * before the last interval's end, or index stays Integer.MAX_VALUE and the insert throws.
         * Example: [0-1440 s0] plus 480-1020 s1 gives [0-480 s0][480-1020 s1][1020-1440 s0].
         */
        private int addNewMode(TwoStateMode editMode) {
            // A lone state-1 interval with mode 0 gets mode 1 before the insertion.
            if (this.modes.size() == 1 && this.modes.get(0).mode == 0 && this.modes.get(0).state == 1) {
                this.modes.get(0).state = 1;
                this.modes.get(0).mode = 1;
            }
            int index = Integer.MAX_VALUE;
            int indexEnd = 0;
            TwoStateMode startMode;
            TwoStateMode endMode = null;
            for (int i = 0; i < this.modes.size(); i++) {
                startMode = this.modes.get(i);
                // mode ending after the new start time
                if (startMode.endTime > editMode.startTime) {
                    // index ends one past the last interval reached, which is where the new
                    // interval goes.
                    index = i + 1;
                    if (startMode.endTime <= editMode.endTime) {
                        // cut the mode at the new start time
                        startMode.endTime = editMode.startTime;
                        // collapse it if it starts after the new mode
                        if (startMode.startTime > editMode.startTime) {
                            startMode.startTime = startMode.endTime;
                        }
                        continue;
                    }
                    // new mode lies inside this one - split it
                    indexEnd = i + 2;
                    endMode = new TwoStateMode();
                    endMode.startTime = editMode.endTime;
                    endMode.endTime = startMode.endTime;
                    endMode.mode = startMode.state;
                    endMode.state = startMode.state;

                    // endMode is freshly built, so its duration is 0 here and is always
                    // recomputed.
                    if (endMode.duration == 0) {
                        endMode.duration = endMode.endTime - endMode.startTime;
                    }

                    // If this interval started after the new start, this end makes it inverted and
                    // deleteModes drops it.
                    startMode.endTime = editMode.startTime;

                    if (startMode.duration != (startMode.endTime - startMode.startTime)) {
                        startMode.duration = startMode.endTime - startMode.startTime;
                    }
                    break;
                }
            }
            modes.add(index, editMode);
            if (endMode != null) {
                // indexEnd is i+2 because the new interval is first inserted at i+1.
                modes.add(indexEnd, endMode
                );
            }
            return joinAndDeleteModes(-1);
        }
    }

    /**
     * startTime and endTime are minutes from midnight in 0..1440, state is compared with 0 and 1
     * above, and mode is matched alongside state by joinModes. originalStartTime and
     * originalEndTime hold the baseline set by setupModes or redefineModes.
     */
    public static class TwoStateMode implements Serializable {
        public int mode;
        /**
         * Read by setupModes; joinModes and addEditMode change start and end without updating it.
         */
        public int duration;
        public int startTime;
        public int endTime;
        public int state;
        public int originalStartTime;
        public int originalEndTime;

        public TwoStateMode() {

        }

        /**
         * Set up one mode from plan with params
         * @param mode Mode id
         * @param duration Mode duration in minutes
         * @param startTime Mode start time
         * @param endTime Mode end time
         * @param state Mode state value
         */
        public TwoStateMode(int mode, int duration, int startTime, int endTime, int state) {
            this.mode = mode;
            this.duration = duration;
            this.startTime = startTime;
            this.endTime = endTime;
            this.state = state;
        }
    }
}
