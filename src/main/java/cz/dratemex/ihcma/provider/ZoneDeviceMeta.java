/*
 * Keeps the link between rooms and zones: each row holds a room id, a ZoneType ordinal and a zone
 * id. Most list reads first query matching row ids, then load each row through getZoneDevice,
 * which resolves its zone with ZoneMeta.getZone, so one listing costs one query per row plus zone
 * lookups. Rows of type none are left out of room listings and are what hasGiom looks for.
 * getAssignedZone instead walks every row and skips zones flagged giom.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.dratemex.ihcma.activity.FragItemMultimedia;
import cz.dratemex.ihcma.common.DeviceType;

import java.io.Serializable;
import java.util.ArrayList;

public class ZoneDeviceMeta implements BaseColumns {

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elko.zoneDeviceMeta";

    /**
     * Stored by ordinal: audio=0, video=1, both=2, none=3. Reordering the constants changes how
     * stored rows are read back.
     */
    public enum ZoneType {audio, video, both, none}

    /**
     * Loads the zone of every row and keeps each non-giom zone once, in order of first appearance.
     * The ids list does the de-duplication. Example: rows with zone ids 3, 5, 3 give zones 3 and
     * 5.
     */
    public static ArrayList<ZoneMeta.Zone> getAssignedZone(ContentResolver resolver) {
        Cursor cursor =
                resolver.query(CONTENT_URI, new String[]{ZONE_ID}, null, null, null);
        ArrayList<Integer> ids = new ArrayList<Integer>(cursor.getCount());
        ArrayList<ZoneMeta.Zone> zones = new ArrayList<ZoneMeta.Zone>(cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                do {
                    ZoneMeta.Zone zone = ZoneMeta.getZone(resolver, cursor.getInt(0));
                    if (!zone.giom) {
                        if (!ids.contains(zone.id)) {
                            ids.add(zone.id);
                            zones.add(zone);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return zones;
    }

    /**
     * Serializable together with its Zone, which is also Serializable. on starts true, and
     * roomName is filled only by getZoneAllDevicesByRoom.
     */
    public static class ZoneDevice extends BaseDevice implements Serializable {

        private static final long serialVersionUID = -5488983099325084875L;

        public ZoneDevice(int id, int roomId, DeviceType deviceType) {
            super(id, roomId, deviceType);
        }

        public ZoneType type;
        public boolean on = true; //default on
        public ZoneMeta.Zone zone;
        public String roomName;

        /**
         * Needs zone to be set, otherwise this throws NullPointerException.
         */
        @Override
        public String toString() {
            return zone.name;
        }
    }

    /**
     * Returns without writing when no zone is attached. on and roomName are not stored, and type
     * must be non-null.
     */
    public static void insertZoneDevice(ContentResolver resolver, ZoneDevice zd) {
        if (zd.zone == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put(ROOM_ID, zd.roomId);
        cv.put(TYPE, zd.type.ordinal());
        cv.put(ZONE_ID, zd.zone.id);
        resolver.insert(CONTENT_URI, cv);
    }


    /**
     * audio and squeeze select ZoneType.audio, and every other multimedia type selects video. The
     * match is exact, so rows typed both are not returned here. Example: roomId 2 with squeeze
     * builds "id_room=2 AND type=0".
     */
    public static ZoneDevice[] getZonesByRoomAndType(ContentResolver resolver,
                                                     int roomId,
                                                     FragItemMultimedia.MultimediaType type) {
        String select = ROOM_ID + "=" + roomId + " AND " + TYPE + "=";
        switch (type) {
            case audio:
            case squeeze:
                select += ZoneType.audio.ordinal();
                break;
            default:
                select += ZoneType.video.ordinal();
                break;
        }
        Cursor c = resolver.query(CONTENT_URI, new String[]{_ID}, select, null, null);
        ZoneDevice[] zd = new ZoneDevice[c.getCount()];
        try {
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    // Each id costs one more query in getZoneDevice, plus a zone lookup.
                    zd[i] = getZoneDevice(resolver, c.getInt(0));
                    i++;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return zd;
    }

    /**
     * Returns all rows of the room except the none-typed ones, loaded one by one through
     * getZoneDevice. roomName is left unset.
     */
    public static ZoneDevice[] getZoneDeviceByRoom(ContentResolver resolver, int roomId) {
        Cursor cursor = resolver.query(CONTENT_URI,
                new String[]{_ID},
                ROOM_ID + "=" + roomId + " AND " + TYPE + "!=" + ZoneType.none.ordinal(),
                null,
                null);
        ZoneDevice[] shortcutDevices = new ZoneDevice[cursor.getCount()];
        try {
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    shortcutDevices[i] = getZoneDevice(resolver, cursor.getInt(0));
                    i++;
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return shortcutDevices;
    }

    /**
     * Only the first matching row is used. The method returns null when the zone has no row.
     */
    public static ZoneDevice getZoneDeviceByZoneId(ContentResolver resolver, int zoneId) {
        Cursor cursor = resolver.query(CONTENT_URI,
                new String[]{_ID},
                ZONE_ID + "=" + zoneId,
                null,
                null);
        try {
            if (cursor.moveToFirst()) {
                return getZoneDevice(resolver, cursor.getInt(0));
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no row has this id. The id passed to the constructor is overwritten with
     * the _ID column, which equals it because of the where clause.
     */
    public static ZoneDevice getZoneDevice(ContentResolver resolver, int id) {
        Cursor cursor = resolver.query(CONTENT_URI,
                new String[]{ROOM_ID, TYPE, ZONE_ID, _ID},
                _ID + "=" + id,
                null,
                null);
        ZoneDevice sd = null;
        try {
            if (cursor.moveToFirst()) {
                sd = new ZoneDevice(id, cursor.getInt(0), DeviceType.zone);
                sd.type = ZoneType.values()[cursor.getInt(1)];
                sd.zone = ZoneMeta.getZone(resolver, cursor.getInt(2));
                sd.id = cursor.getInt(3);
            }
        } finally {
            cursor.close();
        }
        return sd;
    }

    /**
     * Uses the same filter as getZoneDeviceByRoom, but reads the columns in this one query instead
     * of re-querying per row. It adds the room name through RoomMeta.getRoom, one query per row.
     */
    public static ZoneDevice[] getZoneAllDevicesByRoom(ContentResolver resolver,
                                                           int roomId) {
        Cursor cursor = resolver.query(CONTENT_URI,
                new String[]{ROOM_ID, TYPE, ZONE_ID, _ID},
                ROOM_ID + "=" + roomId + " AND " + TYPE + "!=" + ZoneType.none.ordinal(),
                null,
                null);
        ZoneDevice[] zd = new ZoneDevice[cursor.getCount()];
        try {
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    ZoneDevice sd = new ZoneDevice(cursor.getInt(3), cursor.getInt(0), DeviceType.zone);
                    sd.type = ZoneType.values()[cursor.getInt(1)];
                    sd.zone = ZoneMeta.getZone(resolver, cursor.getInt(2));
                    sd.roomName = RoomMeta.getRoom(resolver, sd.roomId).name;
                    sd.id = cursor.getInt(3);
                    zd[i] = sd;
                    i++;
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return zd;
    }

    /**
     * A null where clause deletes every row of the table.
     */
    public static void deleteAll(ContentResolver resolver) {
        resolver.delete(CONTENT_URI, null, null);
    }

    /**
     * True when the room has at least one row typed none. SQLite accepts "==" as equality, so
     * roomId 4 gives "id_room=4 AND type==3".
     */
    public static boolean hasGiom(ContentResolver resolver, int roomId) {
        boolean hasGiom = false;
        Cursor cursor = resolver.query(CONTENT_URI,
                new String[]{_ID},
                ROOM_ID + "=" + roomId + " AND " + TYPE + "==" + ZoneType.none.ordinal(),
                null,
                null);
        try {
            if (cursor.moveToFirst()) {
                hasGiom = true;
            }
        } finally {
            cursor.close();
        }
        return hasGiom;
    }

    /**
     * The provider authority and the zone_devices path used by all queries here.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://cz.dratemex.ihcma.provider.databaseProvider/zone_devices");

    /**
     * Column names used in selections and ContentValues.
     */
    private static final String ROOM_ID = "id_room";
    private static final String TYPE = "type";
    private static final String ZONE_ID = "id_zone";
}
