package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Database helper to handle all rooms by IP adress. Blob store.
 */
public class IpRoomMeta implements BaseColumns {

    public static final Uri CONTENT_URI =
            Uri.parse("content://cz.dratemex.ihcma.provider.databaseProvider/ip_rooms");
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.elko.ip_rooms";

    private static final String IP = "ip";
    private static final String ROOMS = "rooms";

    public static class IpRoom implements Serializable {
        public int id;
        public String ip;
        public RoomMeta.Room[] rooms;

        /**
         * Replaces the stored rooms with a copy of the given rooms. Rooms are handled as blob storage.
         *
         * @param r The rooms to store (may be null)
         */
        public void updateRooms(RoomMeta.Room[] r) {
            List<RoomMeta.Room> rooms = new ArrayList<>();

            if (r != null) {
                for (RoomMeta.Room room : r)
                    rooms.add(room);
            }

            // A null input leaves an empty array rather than null.
            this.rooms = new RoomMeta.Room[rooms.size()];
            for (int i = 0; i < this.rooms.length; i++)
                this.rooms[i] = rooms.get(i);
        }

        public boolean getIsRoomSelected(RoomMeta.Room r) {
            // Assumes rooms is non-null, as after updateRooms.
            for (RoomMeta.Room rm : rooms) {
                if (r.name.equals(rm.name))
                    return rm.isSelected;
            }

            // A room not present in the stored list counts as selected, so newly seen rooms
            // default to shown.
            return true;
        }
    }


    /**
     * Inserts new room for IP.
     *
     * @param cr   ContentResolver, application's context
     * @param room Room to insert into database
     * @return Id of a newly inserted room
     */
    public static int insertIpRoom(ContentResolver cr, IpRoom room) {
        ContentValues cv = new ContentValues();

        cv.put(IP, room.ip);
        // Rooms are kept as one serialized blob per IP rather than as separate rows.
        cv.put(ROOMS, getBlob(room.rooms));
        Uri newRow = cr.insert(CONTENT_URI, cv);

        // The new id is the last path segment of the returned Uri, for example ".../ip_rooms/12"
        // gives 12.
        String s = newRow.toString().substring(newRow.toString().lastIndexOf("/") + 1);
        return Integer.valueOf(s);
    }

    /**
     * Updates room in database
     *
     * @param cr   ContentResolver, application's context
     * @param room Room to update
     */
    public static void updateIpRoom(ContentResolver cr, IpRoom room) {
        ContentValues cv = new ContentValues();

        cv.put(IP, room.ip);
        cv.put(ROOMS, getBlob(room.rooms));

        cr.update(CONTENT_URI, cv, _ID + "=" + room.id, null);
    }

    /**
     * Returns all rooms for all IP adresses
     *
     * @param cr ContentResolver, application's context
     * @return Returns IpRoom array with all ip adresses and accompanying rooms
     */
    public static IpRoom[] getAllIpRooms(ContentResolver cr) {
        String[] proj = {IP, _ID, ROOMS};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                null, // Select all
                null, // Get all results
                null);  // Default sort order

        int j = 0;
        // The array is sized from the cursor count, so every slot is filled by the loop below.
        IpRoom[] r = new IpRoom[c.getCount()];
        try {
            // If we found something
            if (c.moveToFirst()) {
                do {
                    IpRoom ipr = new IpRoom();
                    ipr.id = c.getInt(c.getColumnIndex(_ID));
                    ipr.ip = c.getString(c.getColumnIndex(IP));
                    // The cast requires the blob to hold a RoomMeta.Room array; a null blob or
                    // failed read gives null rooms.
                    ipr.rooms = (RoomMeta.Room[]) getDataFromBlob(c.getBlob(c.getColumnIndex(ROOMS)));
                    r[j++] = ipr;

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return r;
    }

    /**
     * Selects all rooms for specific IP address
     *
     * @param cr ContentResolver, application's context
     * @param ip Ip address by which to select
     * @return IpRoom with the rooms for selected IP
     */
    public static IpRoom getIpRoomByIp(ContentResolver cr, String ip) {
        String[] proj = {ROOMS, _ID, IP};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                IP + "=?", // Selection criteria
                new String[]{String.valueOf(ip)}, // Selection arguments
                null);  // Default sort order
        // With no row for the ip the result keeps id 0 and null ip and rooms.
        IpRoom result = new IpRoom();
        try {
            // If we found something
            if (c.moveToFirst()) {
                result.id = c.getInt(c.getColumnIndex(_ID));
                result.ip = c.getString(c.getColumnIndex(IP));
                result.rooms = (RoomMeta.Room[]) getDataFromBlob(c.getBlob(c.getColumnIndex(ROOMS)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Selects all rooms for specific id of room
     *
     * @param cr ContentResolver, application's context
     * @param id Id of the room
     * @return IpRoom object for given id.
     */
    public static IpRoom getIpRoom(ContentResolver cr, int id) {
        String[] proj = {ROOMS, _ID, IP};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                _ID + "=" + id, // Selection criteria
                null, // Get all results
                null);  // Default sort order
        IpRoom result = new IpRoom();
        try {
            // If we found something
            if (c.moveToFirst()) {
                result.id = c.getInt(c.getColumnIndex(_ID));
                result.ip = c.getString(c.getColumnIndex(IP));
                result.rooms = (RoomMeta.Room[]) getDataFromBlob(c.getBlob(c.getColumnIndex(ROOMS)));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Delete all rooms for all IP.
     *
     * @param cr ContentResolver, application's context
     */
    public static void deleteAll(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

    /**
     * Serializes with Java object streams; on an IOException the bytes written so far are
     * returned, possibly empty.
     */
    public static byte[] getBlob(Object saveObject) {
        ObjectOutputStream objectOut;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            objectOut = new ObjectOutputStream(byteArrayOutputStream);
            objectOut.writeObject(saveObject);

            objectOut.flush();
            objectOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        bytes = byteArrayOutputStream.toByteArray();

        return bytes;
    }

    /**
     * Returns null for null input or when the bytes cannot be read back, for example after a Room
     * class change without a matching serialVersionUID.
     */
    public static Object getDataFromBlob(byte[] bytes) {
        ObjectInputStream objectIn;
        if (bytes == null)
            return null;

        Object object = null;
        try {
            objectIn = new ObjectInputStream(new ByteArrayInputStream(bytes));
            object = objectIn.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return object;
    }
}
