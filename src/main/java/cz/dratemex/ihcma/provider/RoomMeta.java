package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * <p/>
 * Database helper to access Room table
 */
public class RoomMeta implements BaseColumns {

    public static final Uri CONTENT_URI =
            Uri.parse("content://cz.dratemex.ihcma.provider.databaseProvider/rooms");
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.elko.roommeta";

    private static final String LOCKED = "locked";
    private static final String NAME = "name";
    private static final String PASSWD = "password";
    private static final String SELECTED = "selected";
    private static final String UNLOCKED = "unlocked";

    public static class Room implements Serializable {

        /**
         * Fixed so that rooms already stored as serialized blobs can still be read after this
         * class changes.
         */
        private static final long serialVersionUID = -5466218157577379599L;
        public int id;
        public Boolean locked;
        public String name;
        /**
         * Derived on read from the zone devices, not stored in the rooms table.
         */
        public boolean isMultiroom; //more than one zone device in this room.
        public String password;
        public boolean isSelected;
        public boolean isUnlocked;
    }


    public static int insertRoom(ContentResolver cr, Room room) {
        ContentValues cv = new ContentValues();

        cv.put(NAME, room.name);
        cv.put(LOCKED, room.locked);
        cv.put(PASSWD, room.password);
        cv.put(SELECTED, room.isSelected);
        cv.put(UNLOCKED, room.isUnlocked);
        Uri newRow = cr.insert(CONTENT_URI, cv);

        String s = newRow.toString().substring(newRow.toString().lastIndexOf("/") + 1);

        return Integer.valueOf(s);
    }

    /**
     * Updates the selected state of the room in database
     *
     * @param cr   ContentResolver, application's context
     * @param room Room to update
     */
    public static void updateSelected(ContentResolver cr, Room room) {
        ContentValues cv = new ContentValues();

        cv.put(SELECTED, room.isSelected);

        cr.update(CONTENT_URI, cv, _ID + "=" + room.id, null);
    }

    /**
     * Updates the unlocked state of the room in database
     *
     * @param cr   Content resolver
     * @param room Room to set unlocked
     */
    public static void updateUnlocked(ContentResolver cr, Room room) {
        ContentValues cv = new ContentValues();

        cv.put(UNLOCKED, room.isUnlocked);

        cr.update(CONTENT_URI, cv, _ID + "=" + room.id, null);
    }

    public static Room[] getAllRooms(ContentResolver cr) {
        String[] proj = {NAME, LOCKED, _ID, PASSWD, SELECTED, UNLOCKED};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                null, // Select all
                null, // Get all results
                null);  // Default sort order

        // Sized by the cursor count so every slot is filled by the loop.
        Room[] r = new Room[c.getCount()];
        try {
            // If we found something
            if (c.moveToFirst()) {
                Room rm;
                int i = 0;
                do {
                    rm = new Room();
                    rm.id = c.getInt(2);
                    // Stored booleans are read back as any positive value meaning true.
                    rm.locked = (c.getInt(1) > 0);
                    rm.name = c.getString(0);
                    // One extra query per room; a room with more than one zone device is marked
                    // multiroom.
                    rm.isMultiroom = (ZoneDeviceMeta.getZoneDeviceByRoom(cr, rm.id).length > 1);
                    rm.password = c.getString(3);
                    rm.isSelected = (c.getInt(c.getColumnIndex(SELECTED)) > 0);
                    rm.isUnlocked = (c.getInt(c.getColumnIndex(UNLOCKED)) > 0);

                    r[i++] = rm;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return r;
    }

    public static Room[] getSelectedRooms(ContentResolver cr) {
        String[] proj = {NAME, LOCKED, _ID, PASSWD, SELECTED, UNLOCKED};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                SELECTED + "=1", // Select selected
                null, // Get all results
                null);  // Default sort order

        Room[] r = new Room[c.getCount()];
        try {
            // If we found something
            if (c.moveToFirst()) {
                Room rm;
                int i = 0;
                do {
                    rm = new Room();
                    rm.id = c.getInt(2);
                    rm.locked = (c.getInt(1) > 0);
                    rm.name = c.getString(0);
                    rm.isMultiroom = (ZoneDeviceMeta.getZoneDeviceByRoom(cr, rm.id).length > 1);
                    rm.password = c.getString(3);
                    rm.isSelected = (c.getInt(c.getColumnIndex(SELECTED)) > 0);
                    rm.isUnlocked = (c.getInt(c.getColumnIndex(UNLOCKED)) > 0);

                    r[i++] = rm;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return r;
    }

    public static Room getRoom(ContentResolver cr, int id) {
        // The unlocked column is not projected, so isUnlocked stays false for rooms read here.
        String[] proj = {NAME, LOCKED, _ID, PASSWD, SELECTED};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                _ID + "=" + id, // Get the room with id
                null, // Get all results
                null);  // Default sort order
        // With no matching id the room keeps defaults, with null name and locked.
        Room rm = new Room();
        try {
            // If we found something
            if (c.moveToFirst()) {
                rm.id = c.getInt(2);
                rm.locked = (c.getInt(1) > 0);
                rm.name = c.getString(0);
                rm.isMultiroom = (ZoneDeviceMeta.getZoneDeviceByRoom(cr, rm.id).length > 1);
                rm.password = c.getString(3);
                rm.isSelected = (c.getInt(c.getColumnIndex(SELECTED)) > 0);
            }
        } finally {
            c.close();
        }
        return rm;
    }

    /**
     * Delete all rooms.
     *
     * @param cr ContentResolver, application's context
     */
    public static void deleteAll(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }
}
