/*
 * Models a weekly heating program as seven days, each an ordered list of temperature intervals
 * measured in minutes from midnight up to 1440, and converts it to and from a map holding a
 * program, a favourite value and a type. The map constructor reads those keys and then unpacks
 * each program entry, a packed day/hour/minute/second integer plus a temperature in hundredths of
 * a degree, into per-day intervals. createProgramData runs the reverse path, writing the rebuilt
 * program back into the same map and wrapping it with the password. Day edits go through editMode
 * or deleteMode, which reshape neighbouring intervals and end in joinAndDeleteModes, so
 * zero-length intervals are dropped and equal-temperature neighbours merged.
 */
package cz.dratemex.ihcma.heating;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TempSchedule implements Serializable {
    /**
     * Index 0 is Monday through 6 for Sunday in both constructors; getDayByPosition looks days up
     * by id rather than by this index.
     */
    public TempScheduleDay[] days = new TempScheduleDay[7];
    /**
     * Set from the first favourite element divided by 100 (2150 gives 21.5); parseProgramData uses
     * it for any time before the first setpoint it reads.
     */
    public double defaultTemperature;
    public String programName;
    /**
     * The map given to the parsing constructor; createProgramData writes the rebuilt program back
     * into this same map instead of building a new one.
     */
    private Object data;
    /**
     * When it equals "DAY" ignoring case, every entry is read as Monday and only Monday is written
     * back.
     */
    public String type;
    public String password = "";
    /**
     * Kept as read and written back unchanged; element 0 is an int temperature in hundredths of a
     * degree.
     */
    public Object[] favourite;

    /**
     * One weekday: id is the lowercase day name and modes are intervals in ascending time that are
     * meant to tile minutes 0 to 1440.
     */
    public  static class TempScheduleDay implements Serializable{
        public String id;
        public ArrayList<TempDayMode> modes;
        public TempScheduleDay(){

        }
        /**
         * Starts the day as a single 20.0 interval covering all 1440 minutes.
         */
        public TempScheduleDay(String id){
            this.id = id;
            this.modes = new ArrayList<>();
            this.modes.add(new TempDayMode(0,20.0,60*24,0, 60*24 ));
        }
        /**
         * Numbers 0 to 6 map Monday to Sunday and any other value falls back to Monday;
         * parseProgramData replaces the placeholder 0.0 mode right after construction.
         */
        public TempScheduleDay(int dayNumber){
            String day;
            switch(dayNumber){
                case 1:
                    day = "tuesday";
                    break;
                case 2:
                    day = "wednesday";
                    break;
                case 3:
                    day = "thursday";
                    break;
                case 4:
                    day = "friday";
                    break;
                case 5:
                    day = "saturday";
                    break;
                case 6:
                    day = "sunday";
                    break;
                case 0:
                default:
                    day = "monday";
                    break;
            }
            this.id = day;
            this.modes = new ArrayList<>();
            this.modes.add(new TempDayMode(1,0.0,60*24,0, 60*24 ));
        }

        /**
         * Lays the modes end to end from minute 0 by their durations and copies the result into
         * the original fields, so durations 360 and 1080 give [0,360) and [360,1440).
         */
        public void setupModes() {
            int startTime = 0;
            for(TempDayMode item:this.modes){
                item.originalStartTime = startTime;
                item.startTime = startTime;
                int endTime = startTime + item.duration;
                item.endTime =  item.originalEndTime = endTime;
                startTime = endTime;
            }
        }

        /**
         * Joins a second time because deleting an empty interval can leave two equal-temperature
         * intervals adjacent, as with 20, empty 18, 20 becoming one 20; the final snapshot fixes
         * the reference times for the next recountModes. The index returned still points at the
         * same mode, and -1 comes back as -1.
         */
        public int joinAndDeleteModes(int activeMode){
            activeMode = joinModes(activeMode);
            activeMode = deleteModes(activeMode);
            activeMode = joinModes(activeMode);
            redefineModes();
            return activeMode;
        }

        /**
         * With top set, walks from the active mode down to index 1 and makes the nearest earlier
         * non-empty mode end where the current one starts, clamping it to zero length rather than
         * negative. Otherwise it mirrors this upward, moving the next non-empty mode's start to
         * the current end. An empty mode is skipped unless that neighbour has already moved past
         * its original bound.
         */
        public void recountModes(boolean top, int activeMode){
            TempDayMode activeItem = this.modes.get(activeMode);
            TempDayMode actualItem, prevItem;
            if(top){
                for(int i=activeMode;i>=1;i--) {
                    actualItem = this.modes.get(i);

                    prevItem = findValidNextMode(i-1);
                    if(actualItem.endTime == actualItem.startTime){
                        if(prevItem.endTime > prevItem.originalEndTime){
                            actualItem.endTime = activeItem.startTime;
                        }else{
                            continue;
                        }
                    }
                    prevItem.endTime = actualItem.startTime;
                    if(prevItem.endTime < prevItem.startTime){
                        prevItem.endTime = prevItem.startTime;
                    }
                }
            }else{
                int length = this.modes.size();
                for(int i=activeMode;i<length-1;i++){
                    actualItem = this.modes.get(i);

                    prevItem = findValidNextModeUp(i+1);
                    if(actualItem.endTime == actualItem.startTime){
                        if(prevItem.startTime < prevItem.originalStartTime){
                            actualItem.startTime = activeItem.endTime;
                        }else{
                            continue;
                        }
                    }
                    prevItem.startTime = actualItem.endTime;
                    if(prevItem.startTime > prevItem.endTime){
                        prevItem.startTime = prevItem.endTime;
                    }
                }
            }
        }
        /**
         * Snapshots current times as the originals that recountModes compares against.
         */
        public void redefineModes(){
            for(TempDayMode mode :this.modes){
                mode.originalStartTime = mode.startTime;
                mode.originalEndTime = mode.endTime;
            }
        }
        /**
         * Returns the first mode from the given index up with nonzero length; if all are empty it
         * returns the last mode checked, and null only when the index is at or past the end.
         */
        private TempDayMode findValidNextModeUp(int activeMode) {
            int length = this.modes.size();
            TempDayMode tempDayMode = null;
            for(int i=activeMode;i<length;i++){
                tempDayMode = this.modes.get(i);
                if(tempDayMode.startTime != tempDayMode.endTime){
                    break;
                }
            }
            return tempDayMode;
        }
        /**
         * Downward counterpart: null only for a negative index, which is how addEditMode detects
         * there is no earlier mode.
         */
        private TempDayMode findValidNextMode(int activeMode) {
            TempDayMode tempDayMode = null;
            for(int i=activeMode;i>=0;i--){
                tempDayMode = this.modes.get(i);
                if(tempDayMode.startTime != tempDayMode.endTime){
                    break;
                }
            }
            return tempDayMode;
        }
        /**
         * Walks backwards so each removal only shifts already-visited indices; removing the active
         * mode or one before it decrements the index, so removing the active one leaves it on its
         * predecessor.
         */
        private int deleteModes(int activeMode){
            for(int i =this.modes.size()-1;i>=0;i--){
                TempDayMode item = this.modes.get(i);
                if (item.startTime >= item.endTime) {
                    this.modes.remove(i);
                    if(activeMode >= i){
                        activeMode--;
                    }
                }
            }
            return activeMode;
        }
        /**
         * Backward walk lets chains collapse: after 20,20,20 the later pair merges first and the
         * survivor then absorbs into index 0, leaving one mode spanning all three.
         */
        private int joinModes(int activeMode){
            for(int i=this.modes.size()-1;i>=1;i--){
                TempDayMode item1 = this.modes.get(i);
                TempDayMode item2 = this.modes.get(i-1);
                // Neighbours merge when their temperatures match.
                if(item1.temp == item2.temp){
                    item2.endTime = item1.endTime;
                    this.modes.remove(item1);
                    if(activeMode >= i){
                        activeMode--;
                    }
                }
            }
            return activeMode;
        }
        /**
         * Returns -1 and changes nothing when the only mode is asked to go. Otherwise the mode
         * copies the temperature of its next neighbour, or its previous one when it is last, so
         * joining merges it away: 20, 18, 21 with index 1 deleted becomes 20, 21 with 21 taking
         * over 18's span.
         */
        public int deleteMode(Integer activeModeId) {
            if(activeModeId == 0 && this.modes.size() == 1){
                return -1;
            }
            TempDayMode item = this.modes.get(activeModeId);
            if(activeModeId >= 0 && activeModeId < this.modes.size()-1){
                item.mode = this.modes.get(activeModeId+1).mode;
                item.temp = this.modes.get(activeModeId+1).temp;
            }else{
                item.mode = this.modes.get(activeModeId-1).mode;
                item.temp = this.modes.get(activeModeId-1).temp;
            }
            return this.joinAndDeleteModes(-1);
        }
        /**
         * An index of -1 inserts item as a new interval and returns -1; any other index reshapes
         * that mode, and temp is used only for filler intervals the edit has to create.
         */
        public int editMode(TempDayMode item, int activeModeId, double temp) {
            if(activeModeId == -1){
                return addNewMode(item);
            }else{
                return addEditMode(item, activeModeId, temp);
            }
        }
        /**
         * item carries the mode's new start and end; neighbours are moved to meet it before the
         * active mode is overwritten, because the comparisons read its old bounds.
         */
        private int addEditMode(TempDayMode item, int activeModeId, double temp) {
            TempDayMode activeItem = this.modes.get(activeModeId);
            if(activeItem.startTime != item.startTime){
                // With no earlier mode (editing index 0) a filler interval from minute 0 is put in
                // front, so the active index moves up by one.
                TempDayMode prevItem = findValidNextMode(activeModeId-1);
                if(prevItem != null){
                    prevItem.endTime = item.startTime;
                }else{
                    TempDayMode insertItem = new TempDayMode();
                    insertItem.mode = 1;
                    insertItem.temp = temp;
                    insertItem.startTime = 0;
                    insertItem.endTime = item.startTime;
                    this.modes.add(0, insertItem);
                    activeModeId++;
                }

            }
            if(activeItem.endTime != item.endTime){
                // When nothing follows, a filler interval from the new end to 1440 is appended so
                // the day still ends at midnight.
                TempDayMode nextItem = findValidNextModeUp(activeModeId+1);
                if(nextItem != null){
                    nextItem.startTime = item.endTime;
                }else{
                    TempDayMode insertItem = new TempDayMode();
                    insertItem.mode = 1;
                    insertItem.temp = temp;
                    insertItem.startTime = item.endTime;
                    insertItem.endTime = 60*24;
                    this.modes.add(this.modes.size(), insertItem);
                }

            }
            activeItem.startTime = item.startTime;
            activeItem.endTime = item.endTime;
            activeItem.mode = item.mode;
            activeItem.temp = item.temp;
            // Modes lying strictly inside the new span are collapsed to zero length so the next
            // joinAndDeleteModes removes them.
            for(TempDayMode tempItem:this.modes){
                if(tempItem.startTime > item.startTime && tempItem.endTime < item.endTime){
                    tempItem.startTime =  tempItem.endTime;
                }
            }

            // Example: 20 [0,360), 18 [360,1080), 21 [1080,1440) with index 1 set to [300,1200)
            // ends as 20 [0,300), 18 [300,1200), 21 [1200,1440) and returns 1.
            activeModeId = this.joinAndDeleteModes(activeModeId);
            this.recountModes(true, activeModeId);
            this.recountModes(false, activeModeId);
            activeModeId = this.joinAndDeleteModes(activeModeId);

            return activeModeId;
        }
        /**
         * Finds the first mode ending after the new start; the new interval is added after the
         * last mode that also ends after it. A mode spanning the whole new interval is split: its
         * tail becomes insertedItem and the head is cut at the new start. The new start must lie
         * before the last mode's end, otherwise posTempItem keeps Integer.MAX_VALUE and the add
         * throws IndexOutOfBoundsException.
         */
        private int addNewMode(TempDayMode item){
            ArrayList<TempDayMode> orig = this.modes;
            TempDayMode insertedItem= null;
            int pos = 0;
            int posTempItem = Integer.MAX_VALUE;
            for(TempDayMode tempItem:orig){
                if(tempItem.endTime > item.startTime){
                    posTempItem = pos + 1;
                    if(tempItem.endTime > item.endTime){
                        // On a split, pos ends at the split mode's index plus two, the slot after
                        // the new interval, because the loop breaks before its own increment.
                        pos += 2;
                        insertedItem = new TempDayMode();
                        insertedItem.startTime = item.endTime;
                        insertedItem.endTime = tempItem.endTime;
                        insertedItem.mode = tempItem.mode;
                        insertedItem.temp = tempItem.temp;
                        if(insertedItem.duration == 0){
                            insertedItem.duration = insertedItem.endTime - insertedItem.startTime;
                        }
                        // Example: 20 [0,1440) plus 18 [360,1080) gives 20 [0,360), 18 [360,1080),
                        // 20 [1080,1440).
                        tempItem.endTime = item.startTime;
                        if(tempItem.duration != tempItem.endTime-tempItem.startTime) {
                            tempItem.duration = tempItem.endTime - tempItem.startTime;
                        }
                        break;
                    }else{

                        // A mode the new interval overruns is cut at its start, and one that began
                        // after the new start collapses to zero length for deleteModes to remove.
                        tempItem.endTime = item.startTime;
                        if(tempItem.startTime > item.startTime){
                            tempItem.startTime = tempItem.endTime;
                        }
                    }
                }
                pos++;
            }
            orig.add(posTempItem,item);
            if(insertedItem != null) {
                orig.add(pos, insertedItem);
            }
            return this.joinAndDeleteModes(-1);
        }
    }


    /**
     * One interval: times are minutes since midnight with 1440 as the day's end, temp is in
     * degrees, and the original times are the snapshot recountModes compares against.
     */
    public static class TempDayMode implements Serializable {
        /**
         * parseProgramData fills this with the mode's position within its day.
         */
        public int mode;
        public double temp;
        public int duration;
        public int startTime;
        public int endTime;
        public int originalStartTime;
        public int originalEndTime;
        public TempDayMode(){



        }
        public TempDayMode(int _mode, double _temp, int _duration, int _startTime, int _endTime){
            this.mode = _mode;
            this.temp = _temp;
            this.duration = _duration;
            this.startTime = _startTime;
            this.endTime = _endTime;
        }

    }

    /**
     * Gives each day one 20.0 interval over the whole day; type, data and programName stay unset.
     */
    public TempSchedule() {
        this.days[0] = new TempScheduleDay("monday");
        this.days[1] = new TempScheduleDay("tuesday");
        this.days[2] = new TempScheduleDay("wednesday");
        this.days[3] = new TempScheduleDay("thursday");
        this.days[4] = new TempScheduleDay("friday");
        this.days[5] = new TempScheduleDay("saturday");
        this.days[6] = new TempScheduleDay("sunday");
        for (TempScheduleDay day: this.days) {
            day.setupModes();
        }
    }
    /**
     * Keys are matched ignoring case and the program key must be present. Parsing waits until
     * after the loop because it needs type and defaultTemperature, which may come later in the
     * map's iteration order.
     */
    public TempSchedule(Object data, String programName) {
        this.data = data;
        this.programName = programName;
        HashMap<String,Object> dataMap = (HashMap<String,Object>)this.data;

        Object programData = null;
        Iterator it = dataMap.keySet().iterator();
        while(it.hasNext())
        {
            Object objKey = it.next();
            Object val = dataMap.get(objKey);
            String strVal = (String)objKey;

            if(strVal.equalsIgnoreCase("type"))
            {
                this.type = (String)val;
            }
            if(strVal.equalsIgnoreCase("favourite"))
            {
                Object[] arr = (Object[])val;
                double dd = (int)arr[0] / 100.0;
                this.defaultTemperature = dd;
                this.favourite = arr;
            }
            if(strVal.equalsIgnoreCase("program"))
            {
                programData = (Object[])val;
            }
        }

        this.parseProgramData((Object[])programData);
    }

    /**
     * Flattens the days Monday to Sunday into [day number, start minute, temperature in
     * hundredths] rows, numbering Monday 1 through Saturday 6 and Sunday 0. A row is dropped when
     * its temperature equals the last row kept, even across a day boundary, since it would not
     * change the setpoint. put only replaces values of existing keys, so iterating the key set is
     * not disturbed.
     */
    public Object createProgramData(){

        List<int[]> modeList = new ArrayList<>();
        HashMap<String,Object> dataMap = (HashMap<String,Object>)this.data;
        Set keys = dataMap.keySet();
        int pos = 0;
        for(Object objKey: keys){
            String strKey = (String)objKey;
            if(strKey.equalsIgnoreCase("program")){
                TempScheduleDay dayItem ;
                TempDayMode dayModeItem ;
                for(int i=0;i<this.days.length;i++){
                    dayItem = this.days[i];
                    for(int j=0;j < dayItem.modes.size();j++){
                        dayModeItem = dayItem.modes.get(j);
                        int dayNumber = i + 1;
                        if(dayNumber == 7) {
                            dayNumber = 0;
                        }
                        if(this.type.equalsIgnoreCase("DAY"))
                        {
                            dayNumber = 0;
                        }
                        // Temperature is scaled and truncated to int, so 21.5 becomes 2150.
                        int[] myArray = new int[]{ dayNumber, dayModeItem.startTime, (int)(dayModeItem.temp*100)};

                        boolean isNotTheSameAsPrevious = true;
                        if(pos > 0){
                            int[] prevArray = modeList.get(pos - 1);

                            isNotTheSameAsPrevious = (prevArray[2] != myArray[2])?true:false;
                        }
                        if(isNotTheSameAsPrevious) {
                            modeList.add(myArray);
                            pos++;
                        }
                    }
                    if(this.type.equalsIgnoreCase("DAY"))
                    {
                        break; // do first only iteration
                    }
                }

                // The week wraps around, so when the first and last setpoints share a temperature
                // the first is dropped and the last one's span is taken to carry on into Monday;
                // a single setpoint (one temperature all week) stays.
                if(modeList.get(0)[2] == modeList.get(modeList.size()-1)[2] && modeList.size() != 1){ // first and last modes
                    modeList.remove(0);
                }
                List<Object[]> programModesList = prepareProgramData(modeList);
                dataMap.put(strKey, programModesList.toArray());
            }
            if(strKey.equalsIgnoreCase("favourite")){
                dataMap.put(strKey, this.favourite);
            }

        }
        // The returned root map carries the password next to the updated data map.
        HashMap<String,Object> rootMap = new HashMap<>();
        rootMap.put("password", this.password);
        rootMap.put("data", this.data);

        return rootMap;
    }
    /**
     * Each row becomes [packed time, temperature], where the packed time is the big-endian int of
     * the four bytes; day 1 at minute 390 is hour 6, minute 30, giving 0x01061E00.
     */
    private  List<Object[]> prepareProgramData(List<int[]> modeList){
        List<Object[]> resultList = new ArrayList<>();
        for(int[] innerArr: modeList) {
            Object[] resultArr = new Object[2];
            int time = innerArr[1] * 60;

            int hour = time / 3600;
            int min = (time - hour * 3600) / 60;
            int sec = 0;
            // packed as bytes: day, hour, minute, second
            byte[] bytes = new byte[]{(byte)innerArr[0] ,(byte)hour, (byte)min, (byte)sec};
            ByteBuffer bbb = ByteBuffer.wrap(bytes);
            int buuu = bbb.getInt();
            resultArr[0] = buuu;
            resultArr[1] = innerArr[2];

            resultList.add(resultArr);

        }
        return resultList;
    }

    /**
     * Each entry is [packed time, temperature in hundredths]. Entries are grouped by day in input
     * order, and the next entry's start is taken as an interval's end, so each day's entries must
     * be in ascending time.
     */
    private void parseProgramData(Object[] _programData) {
        HashMap<Integer, List<int[]>> myArray = new HashMap<>();
        double temperature = this.defaultTemperature;
        double defaultTemperature = this.defaultTemperature;
        Object[] resultArr;
        Integer defaultDay = 0;
        boolean firstIsZero = false;
        for(int i = 0;i< _programData.length;i++){
            List<int[]> dataArray = new ArrayList<>();
            resultArr = (Object[])_programData[i];// resultArr[0] = byte day hours min seconds
            byte[] byteArr = ByteBuffer.allocate(4).putInt((int)resultArr[0]).array();

            // Day byte 1 (Monday) becomes index 0, and byte 0 (Sunday) gives -1, which is moved to
            // index 6.
            int day = byteArr[0] - 1;
            if(day == -1){
                day = 6;
            }
            if(this.type.equalsIgnoreCase("DAY"))
            {
                day = 0;
            }
            // The seconds byte is ignored, so interval times have minute resolution.
            int time = byteArr[1] * 3600 + byteArr[2]*60; //hours + minutes
            int totalMinutes = time / 60;
            if(i==0 && totalMinutes == 0 && day == 0){
                firstIsZero = true;
            }
            int[] dataItemArray = new int[]{totalMinutes,(int)resultArr[1]};

            dataArray.add( dataItemArray); //minutes

            if(myArray.containsKey(day)){
                List<int[]> innerDataItemsArray = (List<int[]>)myArray.get(day);
                innerDataItemsArray.add(new int[]{totalMinutes,(int)resultArr[1]});
                myArray.put(day, innerDataItemsArray);
            }else{
                myArray.put(day,dataArray);
            }

            // If the week does not start with a Monday midnight entry, the last entry's
            // temperature is still in force at that point, so a minute-0 entry with it is put
            // first on Monday; this undoes the first-row drop in createProgramData.
            if(i == _programData.length-1 && !firstIsZero) {
                dataArray = new ArrayList<>();
                if(myArray.containsKey(defaultDay)){
                    List<int[]> innerDataItemsArray = (List<int[]>)myArray.get(defaultDay);
                    innerDataItemsArray.add(0,new int[]{0,(int)resultArr[1]});
                    myArray.put(defaultDay, innerDataItemsArray);
                }else{
                    dataArray.add( new int[]{0,(int)resultArr[1]});
                    myArray.put(defaultDay,dataArray);
                }
            }



        }


        // defaultTemperature is reassigned with each setpoint read, so a filler before a day's
        // first setpoint, or a day with no entries, takes the temperature carried over from the
        // previous day. Example: Monday ending at 19.0 and Tuesday entries at 420/2100 and
        // 1320/1800 give Tuesday 19.0 [0,420), 21.0 [420,1320), 18.0 [1320,1440).
        for(int k=0;k<7;k++){
            TempScheduleDay scheduleDay = new TempScheduleDay(k);
            scheduleDay.modes = new ArrayList<>();
            if(myArray.containsKey(k)) {
                List array2D = (List)myArray.get(k);
                int activeModeLength = 0;


                for (int z = 0; z < array2D.size(); z++) {
                    int startTime = ((int[])array2D.get(z))[0];

                    if (z == 0 && startTime>0) { // first
                        TempDayMode mode = new TempDayMode(activeModeLength, defaultTemperature, startTime - 0, 0, startTime);
                        scheduleDay.modes.add(mode);
                        activeModeLength++;
                    }

                    temperature = ((int[])array2D.get(z))[1];
                    defaultTemperature = (double)temperature / 100;
                    int startMode = ((int[])array2D.get(z))[0];
                    int endTime;
                    if (z + 1 < array2D.size()) {
                        endTime = ((int[])array2D.get(z + 1))[0];
                    } else {
                        // The last setpoint of a day runs to 1440.
                        endTime = 1440; //last
                    }
                    TempDayMode dayMode = new TempDayMode(activeModeLength, (double)defaultTemperature, endTime - startMode, startMode, endTime);
                    scheduleDay.modes.add(dayMode);
                    activeModeLength++;

                }
            }else{

                TempDayMode mode = new TempDayMode(0, defaultTemperature, 1440, 0, 1440);
                scheduleDay.modes.add(mode);
            }

            this.days[k] = scheduleDay;
        }
    }

    /**
     * Uses the same 0 to 6 mapping as TempScheduleDay(int) and matches by id, so it does not
     * depend on array order; null when days is null or no id matches.
     */
    public TempSchedule.TempScheduleDay getDayByPosition(int pos) {
        if(this.days == null){
            return null;
        }

        String dayString = "monday";
        switch(pos){
            case 1:
                dayString = "tuesday";
                break;
            case 2:
                dayString = "wednesday";
                break;
            case 3:
                dayString = "thursday";
                break;
            case 4:
                dayString = "friday";
                break;
            case 5:
                dayString = "saturday";
                break;
            case 6:
                dayString = "sunday";
                break;
            case 0:
            default:
                dayString = "monday";
                break;
        }

        for (TempSchedule.TempScheduleDay dayItem: this.days) {
            if(dayItem.id.equals(dayString)){
                return dayItem;
            }
        }


        return null;
    }
}
