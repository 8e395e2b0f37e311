/*
 * Gathers the text keys, URL fragments and integer codes that the rest of the app shares for
 * device values, camera requests and command names, so each is spelled in one place. Command names
 * that need a number are paired with an int field, and checkCommand turns a received name into
 * that number. Several keys share the same text and several numbers repeat across groups, so a
 * value alone does not always tell which constant produced it.
 */
package cz.dratemex.ihcma;

public final class Constants {

    //login parameters
    public static final String Licence = "licence";
    public static final String notProtected = "not_protected";
    public static final String badPassword = "bad_password";
    public static final String IpRPC = "ip_rpc";

    /**
     * Atrea keys mix underscore forms such as "requested_temperature" with spaced forms such as
     * "supply air temperature", where the spaces are part of the key. AtreaVentHandling and
     * AtreaAirHandling both hold "air_handling", and AtreaRequestFanSpeed holds the same text as
     * ClimaOnOffRequested.
     */
    public static final String AtreaTempSettings = "temperature_setting";
    public static final String AtreaDesiredTemp = "requested_temperature";
    public static final String AtreaCurrentTemp = "supply air temperature";
    public static final String AtreaHeatingSeason = "heating_season";
    public static final String AtreaVentHandling = "air_handling";
    public static final String AtreaAirHandling = "air_handling";
    public static final String AtreaRequestFanSpeed = "requested power";
    public static final String AtreaRegulation = "regulation";
    public static final String NightPrecooling = "night precooling";
    public static final String PeriodicVentilation = "periodic ventilation";


    public static final String ActualZone = "actual_zone";

    public static final String TimeStamp = "time_stamp";
    public static final String ShoudAnimate = "animation";

    /**
     * Air unit keys: T1 to T4 are upper case while the rest are lower case, and several contain
     * "/" as part of the key text.
     */
    public static final String AirOnOff = "recuperation on/off";
    public static final String AirSpeed = "performance";
    public static final String AirT1 = "T1";
    public static final String AirT2 = "T2";
    public static final String AirT3 = "T3";
    public static final String AirT4 = "T4";
    public static final String AirWeekend = "weekend";
    public static final String AirBypassOnOff = "bypass on/off";
    public static final String AirBypassManAuto = "bypass man/auto";
    public static final String Overpressure = "overpressure";

    /**
     * ClimaOnOffRequested shares "requested power" with the Atrea fan speed key, and ClimaMode has
     * the same text "mode" as IntesisMode.
     */
    public static final String ClimaAttr = "attrs";
    public static final String ClimaOnOff = "power";
    public static final String ClimaOnOffRequested = "requested power";
    public static final String ClimaDesiredTemp = "desired";
    public static final String ClimaCurrentTemp = "current";
    public static final String ClimaTemperature = "temp";
    public static final String ClimaLock = "lock";
    public static final String ClimaMenu = "menu";
    public static final String ClimaSpeed = "speed";
    public static final String ClimaMode = "mode";
    public static final String ClimaPlasma = "plasma";
    public static final String ClimaAutoSwing = "auto_swing";


    /**
     * Intesis keys are short lower-case names, such as "ambtemp" for the current temperature and
     * "setptemp" for the desired one.
     */
    public static final String IntesisCurrentTemp = "ambtemp";
    public static final String IntesisDesiredTemp = "setptemp";
    public static final String IntesisConnected = "connected";

    public static final String IntesisFanSpeed = "fansp";
    public static final String IntesisOnOff = "onoff";
    public static final String IntesisMode = "mode";
    public static final String IntesisVanelr = "vanelr";
    public static final String IntesisVaneud = "vaneud";
    public static final String IntesisModel = "model";
    public static final String IntesisLimits = "limits";
    public static final String IntesisErrStatus = "errstatus";
    public static final String IntesisErrCode = "errcode";

    //coolmaster keys
    public static final String CoolmasterDesiredTemp = "SetTemp";
    public static final String CoolmasterCurrentTemp = "RoomTemp";
    public static final String CoolmasterFanSpeed = "FanSpeed";
    public static final String CoolmasterOnOff = "OperationStatus";
    public static final String CoolmasterMode = "OperationMode";


    //diagnostiky
    public static final String CamRec = "camRec";
    public static final String CamKillRecording = "camKill";
    public static final String serviceCSFunction = "restartService";
    public static final String serviceRestartCU = "service_cu";
    public static final String serviceRestartRPC = "service_rpc";
    public static final String serviceRestartWeb = "service_web";
    public static final String serviceRestartEvents = "service_events";
    public static final String serviceRestartAudioZone = "service_audio_zone";
    public static final String serviceReboot = "reboot";
    public static final String serviceCSKey = "service";


    //ptz parametry
    public static final String PTZAxisUp = "move=up";
    public static final String PTZAxisDown = "move=down";
    public static final String PTZAxisLeft = "move=left";
    public static final String PTZAxisRight = "move=right";

    public static final String PTZAxisZoomIn = "rzoom=-300";
    public static final String PTZAxisZoomOut = "rzoom=+300";
    public static final String PTZAxis = "/axis-cgi/com/ptz.cgi?";


    /**
     * Planet entries use the same split as Axis, with the path under /camera-cgi. Both zoom
     * entries hold the four-letter text "null" rather than a null reference, so a null check does
     * not catch them.
     */
    public static final String PTZPlanetUp = "move=up";
    public static final String PTZPlanetDown = "move=down";
    public static final String PTZPlanetLeft = "move=left";
    public static final String PTZPlanetRight = "move=right";

    public static final String PTZPlanetZoomIn = "null";
    public static final String PTZPlanetZoomOut = "null";
    public static final String PTZPlanet = "/camera-cgi/com/ptz.cgi?";


    /**
     * Vivotek entries each hold a complete path and query and need no separate base path. The
     * Vivotek zoom entries use a different script path from its move entries.
     */
    public static final String PTZVivotekUp = "/cgi-bin/viewer/camctrl.cgi?camera=1&move=up";
    public static final String PTZVivotekDown = "/cgi-bin/viewer/camctrl.cgi?camera=1&move=down";
    public static final String PTZVivotekLeft = "/cgi-bin/viewer/camctrl.cgi?camera=1&move=left";
    public static final String PTZVivotekRight = "/cgi-bin/viewer/camctrl.cgi?camera=1&move=right";
    public static final String PTZVivotekZoomIn = "/cgi-bin/camctrl/camctrl.cgi?zoom=tele";
    public static final String PTZVivotekZoomOut = "/cgi-bin/camctrl/camctrl.cgi?zoom=wide";


    /**
     * Each MegaVandal move carries a fixed speed=20, and its zoom entries are again the text
     * "null".
     */
    public static final String PTZMegaVandalUp = "/ptz.cgi?move=up&speed=20";
    public static final String PTZMegaVandalDown = "/ptz.cgi?move=down&speed=20";
    public static final String PTZMegaVandalLeft = "/ptz.cgi?move=left&speed=20";
    public static final String PTZMegaVandalRight = "/ptz.cgi?move=right&speed=20";

    public static final String PTZMegaVandalZoomIn = "null";
    public static final String PTZMegaVandalZoomOut = "null";


    /**
     * MJPEG stream paths per camera model: AxisV2, AxisV3 and PlanetM220 share one path, IPC92MOPT
     * adds a resolution parameter to that path, and the two entries holding "unknown" are text
     * rather than a path.
     */
    public static final String MjpgVivotek = "/video.mjpg";
    public static final String MjpgAirlive325HD = "/video.cgi?videocodec=jpeg&resolution=sxga";
    public static final String MjpgAxisV2 = "/mjpg/video.mjpg";
    public static final String MjpgAxisV3 = "/mjpg/video.mjpg";
    public static final String MjpgPlanetM220 = "/mjpg/video.mjpg";
    public static final String MjpgAirlive600HD = "unknown";
    public static final String MjpgAirliveWL2600 = "unknown";
    public static final String MjpgIPC92MOPT = "/mjpg/video.mjpg?resolution=sxga";


    //univerzalni klima gw
    public static final String UniveralCooling = "cooling";
    public static final String UniversalHeating = "heating";
    public static final String UniversalMinTemp = "minTemp";
    public static final String UniversalMaxTemp = "maxTemp";
    public static final String UniversalOnOff = "on/off";
    public static final String UniversalCurrentTemp = "actTemp";
    public static final String UniversalSetTemp = "setTemp";


    /**
     * A command name is paired with its numeric code, and the commands below follow this pattern
     * wherever a code exists.
     */
    public final static String Ping = "ping";
    public final static int PingCode = 50;

    public static final String EpsnetRead = "read";
    public static final int EpsnetReadCode = 2;

    public final static String getFilesAndDirs = "getFilesAndDirs";
    public final static int getFilesAndDirsCode = 6;

    public static final String getFileMetadata = "getFileMetadata";
    public static final int getFileMetadataCode =10;

    public static final String getPhoto = "getPhoto";
    public static final int getPhotoCode=11;

    public static final String getEpg = "getEpg";
    public static final int getEpgCode=12;


    //comands - eManagement
    public static final String eManGetFromTo = "eManGetFromTo";
    public static final int eManGetFromToCode = Integer.MAX_VALUE - 6;

    public static final String eManGetYear = "eManGetYear";
    public static final int eManGetYearCode = Integer.MAX_VALUE - 5;

    public static final String eManGetMonth = "eManGetMonth";
    public static final int eManGetMonthCode = Integer.MAX_VALUE - 4;

    public static final String eManGetWeek = "eManGetWeek";
    public static final int eManGetWeekCode = Integer.MAX_VALUE - 3;

    public static final String eManGetDay = "eManGetDay";
    public static final int eManGetDayCode = Integer.MAX_VALUE - 2;

    //fromToSumsAndPrices
    public static final String eManFromToSumsAndPrices = "eManFromToSumsAndPrices";
    public static final int eManFromToSumsAndPricesCode = Integer.MAX_VALUE -11;

    public static final String eManYearSumsAndPrices = "eManYearSumsAndPrices";
    public static final int eManYearSumsAndPricesCode = Integer.MAX_VALUE -10;


    public static final String eManMonthSumsAndPrices = "eManMonthSumsAndPrices";
    public static final int eManMonthSumsAndPricesCode = Integer.MAX_VALUE -9;

    public static final String eManWeekSumsAndPrices = "eManWeekSumsAndPrices";
    public static final int eManWeekSumsAndPricesCode = Integer.MAX_VALUE -8;

    public static final String eManTodaySumsAndPrices = "eManTodaySumsAndPrices";
    public static final int eManTodaySumsAndPricesCode = Integer.MAX_VALUE -7;


    /**
     * eManGetLabels and getClims have no paired code field.
     */
    public static final String eManGetLabels = "eManGetLabels";


    public static final String getPlaylist = "getPlaylist";
    public static final int getPlaylistCode= Integer.MAX_VALUE - 1;

    public static final String getClims = "getClims";

    /**
     * setClimaValue and setValue hold the same text "setValue", so a received name cannot tell
     * them apart.
     */
    public static final String setClimaValue = "setValue";

    public static final String setValue = "setValue";

    //playlist

    public static final int play = 1;
    public static final int pause = 0;
    public static final int cancel = 101;

    //driveOptions

    public static final int email = 0;
    public static final int hudba = 2;
    public static final int film = 1;
    public static final int tv = 3;
    public static final int other = 5;
    public final static int shuffleOn = 4;
    public final static int shuffleOff = 5;
    public final static int repeatOn = 6;
    public final static int repeatOff = 7;
    public final static int backward = 8;
    public final static int forward = 9;
    public final static int skip_forward = 10;
    public final static int skip_backward = 11;
    public final static int volumeUp = 12;
    public final static int volumeDown = 13;

    //navigation
    public static final int calculator = 3;
    /**
     * locked is 26, the same number as getStatsCode.
     */
    public static final int locked = 26;

    public static final int textColorOn = 2;
    public static final int textColorOff = 3;

    public static final String readUserData = "readUserData"; //list of files
    public final static int readUserDataCode = 27;


    /**
     * open has the same value, 27, as readUserDataCode.
     */
    public final static int open = 27;

    public static final int downloadDataCode = 150;

    public static final int recordingOn = 25;
    public static final int recordingOff = 24;

    //listview
    public final static int foto_ikona = 20;
    public final static int film_ikona = 18;
    public final static int hudba_ikona = 14;
    public final static int kamera_ikona = 21;
    public final static int kamery_ikona = 22;

    //programs
    public static final int foto = 0;
    public static final int stop = 19;
    public static final int notes = 1;
    public static final int internet = 2;
    public static final int up = 15;
    public static final int down = 16;
    public static final int tv_ikona = 17;
    public static final int delete = 23;

    public static final String lastModified = "lastModified";
    /**
     * lastModifiedCode is MAX_VALUE - 13, the lowest of the MAX_VALUE-based codes, and
     * checkCommand tests it first.
     */
    public static final int lastModifiedCode = Integer.MAX_VALUE - 13;


    public static String Error = "error";
    public static String RoomTemp = "room_temp";
    public static String RoomTempSigned = "room_temp_signed";
    public static String SetTemp = "set_temp";
    public static String FanSpeed = "fan_speed";
    public static String Direction = "direction";

    public final static String getStatusVideo = "getStatusVideo";
    public final static int getStatusVideoCode = 5;

    /**
     * allOnCode sits at MAX_VALUE - 12, between the sums-and-prices codes and lastModifiedCode.
     */
    public static final int allOnCode = Integer.MAX_VALUE - 12;
    public static final String allOn = "allOn";


    //climaDetails
    public static final int ClimaAuto = 3;
    public static final int ClimaAutoFan = 3;
    public static final int ClimaDehumidify = 1;
    public static final int ClimaCool = 0;
    public static final int ClimaVent = 2;
    public static final int ClimaHeat = 4;

    //climaSpeed
    public static final int ClimaLow = 0;
    public static final int ClimaMiddle = 1;
    public static final int ClimaHigh = 2;

    public static final int getUserDataItemsCode = 24;
    public static final String getUserDataItems = "getUserDataItems";

    /**
     * The field is named getRecordingStreams, but its command text is "camGetRecStreamsInfo", and
     * that text is what checkCommand compares against.
     */
    public static final String getRecordingStreams = "camGetRecStreamsInfo";
    public static final int getRecordingStreamsCode = 25;

    public static final String getStats = "getStats";

    public static final String lockRoom = "lockRoom";
    public static final int lockRoomCode = 23;

    public static final String roomLocked = "roomLocked";
    public static final int roomLockedCode = 22;

    public static final String getImageInfo = "getImageInfo";
    public static final int getImageInfoCode=21;

    public static final String RunFirst = "run_first";
    public static final String SelectedRoom = "selected_room";

    public static final int getStatsCode=26;

    /**
     * Tests twelve names in turn with constant.equals(command), so a null command gives -1 without
     * throwing. For example, "getPhoto" returns 11, while "eManGetDay", "getPlaylist", "getStats"
     * or any unknown text returns -1, because they are not tested here. All the tested names
     * differ, so the order of the tests does not change the result.
     */
    public static int checkCommand (String command){

        if (lastModified.equals(command)){
            return lastModifiedCode;
        }
        if (Ping.equals(command)){
            return PingCode;
        }
        if (getFilesAndDirs.equals(command)){
            return getFilesAndDirsCode;
        }
        if (getFileMetadata.equals(command)) {
            return getFileMetadataCode;
        }
        if (getPhoto.equals(command)){
            return getPhotoCode;
        }
        if (getImageInfo.equals(command)){
            return getImageInfoCode;
        }
        if (roomLocked.equals(command)){
            return roomLockedCode;
        }
        if (lockRoom.equals(command)){
            return lockRoomCode;
        }

        if (getRecordingStreams.equals(command)){
            return getRecordingStreamsCode;
        }

        if (getEpg.equals(command)){
            return getEpgCode;
        }
        if (getUserDataItems.equals(command)){
            return getUserDataItemsCode;
        }
        if (readUserData.equals(command)){
            return readUserDataCode;
        }
        return -1;
    }

}
