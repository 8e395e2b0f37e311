/*
 * Reads and writes zones (name, ip, a squeeze flag and a giom flag) in the zones table through a
 * ContentResolver. The flags are written as booleans and read back as integers, where any value
 * above zero counts as true. Lookups by id or by name return null when nothing matches.
 * ZoneDeviceMeta resolves its zone ids through getZone.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class ZoneMeta implements BaseColumns {
    /**
     * id stays 0 until the zone is loaded with its _ID column.
     */
    public static class Zone implements Serializable {

        private static final long serialVersionUID = -4225207198389835052L;
        public int id;
        public String ip;
        public String name;
        public boolean giom;
        public boolean squeeze;

        public Zone(String name) {
            this.name = name;
        }
    }

    /**
     * The id is not written.
     */
    public static void insertZone(ContentResolver resolver, Zone zone) {
        ContentValues cv = new ContentValues();
        cv.put(IP, zone.ip);
        cv.put(NAME, zone.name);
        cv.put(SQUEEZE, zone.squeeze);
        cv.put(GIOM, zone.giom);
        resolver.insert(CONTENT_URI, cv);
    }

    /**
     * Array order follows the cursor, and an empty table gives a zero-length array. The projection
     * has no _ID, so each zone's id keeps its default.
     */
    public static Zone[] getAllZones(ContentResolver resolver) {
        Cursor cursor =
                resolver.query(CONTENT_URI, new String[]{NAME, IP, SQUEEZE, GIOM}, null, null, null);
        Zone[] zones = new Zone[cursor.getCount()];
        try {
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    Zone zone = new Zone(cursor.getString(0));
                    zone.ip = cursor.getString(1);
                    zone.squeeze = cursor.getInt(2) > 0;
                    zone.giom = cursor.getInt(3) > 0;
                    zones[i] = zone;
                    i++;
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return zones;
    }

    /**
     * Returns null when no row has this id.
     */
    public static Zone getZone(ContentResolver resolver, int id) {
        Cursor cursor = resolver.query(CONTENT_URI,
                new String[]{NAME, IP, SQUEEZE, GIOM, _ID},
                _ID + "=" + id, null, null);
        Zone zone = null;
        try {
            if (cursor.moveToFirst()) {
                zone = new Zone(cursor.getString(0));
                zone.ip = cursor.getString(1);
                zone.squeeze = cursor.getInt(2) > 0;
                zone.giom = cursor.getInt(3) > 0;
                zone.id = cursor.getInt(4);
            }
        } finally {
            cursor.close();
        }
        return zone;
    }

    /**
     * Takes the first row when several zones share the name. A null name becomes the text "null"
     * through String.valueOf.
     */
    public static Zone getZone(ContentResolver resolver, String zoneName) {
        // the name is bound as an argument so quotes in it cannot alter the query
        Cursor cursor = resolver.query(CONTENT_URI,
                new String[]{NAME, IP, SQUEEZE, GIOM, _ID},
                NAME + "=?", new String[]{String.valueOf(zoneName)}, null);
        Zone zone = null;
        try {
            if (cursor.moveToFirst()) {
                zone = new Zone(cursor.getString(0));
                zone.ip = cursor.getString(1);
                zone.squeeze = cursor.getInt(2) > 0;
                zone.giom = cursor.getInt(3) > 0;
                zone.id = cursor.getInt(4);
            }
        } finally {
            cursor.close();
        }
        return zone;
    }

    /**
     * Names are taken in list order. An empty list gives an empty array.
     */
    public static String[] toStringArray(ArrayList<Zone> zones) {
        String[] array = new String[zones.size()];
        int i = 0;
        for (Zone z : zones) {
            array[i] = z.name;
            i++;
        }
        return array;
    }

    /**
     * A null where clause removes every zone.
     */
    public static void deleteAll(ContentResolver resolver) {
        resolver.delete(CONTENT_URI, null, null);
    }

    public static final Uri CONTENT_URI =
            Uri.parse("content://cz.dratemex.ihcma.provider.databaseProvider/zones");

    /**
     * MIME type string for a directory of zone rows.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elko.zonemeta";

    /**
     * Column names; they must match the provider's zones table.
     */
    private static final String NAME = "name";
    private static final String IP = "ip";
    private static final String GIOM = "giom";
    private static final String SQUEEZE = "squeeze";
}
