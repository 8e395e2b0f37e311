package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

/**
 * <p/>
 * Database helper to access IPAddress table
 */
public class IPAddressMeta implements BaseColumns {

    public static final Uri CONTENT_URI =
            Uri.parse("content://cz.dratemex.ihcma.provider.databaseProvider/ips");
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.elko.ips";

    /**
     * Column names of the ips table; they must match the provider's schema.
     */
    private static final String IP = "ip";
    private static final String IS_CU = "isCu";
    private static final String IS_SELECTED = "isSelected";
    private static final String PORT = "port";
    private static final String NAME = "name";
    private static final String PASSWD = "password";

    /**
     * Plain row holder; id -1 and port -1 mean not loaded from the database.
     */
    public static class IPAdress {
        public int id = -1;
        public int port = -1;
        public String ip = "";
        public String name;
        public boolean isCu;
        public boolean isSelected;
        public String passwd;

        @Override
        public String toString() {
            return name + "\n" + ip + ":" + port;
        }
    }

    /**
     * Save IPAddress into database.
     *
     * @param cr
     * @param address
     * @return Id of the newly inserted IP, or -1 when nothing was inserted
     */
    public static int save(ContentResolver cr, IPAdress address) {
        // Map to hold all entries
        ContentValues cv = new ContentValues();

        // Add the entries here
        cv.put(IP, address.ip);
        cv.put(IS_CU, address.isCu);
        cv.put(NAME, address.name);
        cv.put(PORT, address.port);
        cv.put(IS_SELECTED, address.isSelected);
        cv.put(PASSWD, address.passwd);
        Uri newRow = cr.insert(CONTENT_URI, cv);

        int result = -1;
        // The provider returns the row Uri ending in the new id, for example ".../ips/7" gives 7.
        if (newRow != null)
            result = (int) ContentUris.parseId(newRow);

        return result;
    }

    public static void update(ContentResolver cr, IPAdress address){
        // Map to hold all entries
        ContentValues cv = new ContentValues();

        // Add the entries here
        cv.put(IP, address.ip);
        cv.put(IS_CU, address.isCu);
        cv.put(NAME, address.name);
        cv.put(PORT, address.port);
        cv.put(IS_SELECTED, address.isSelected);
        cv.put(PASSWD, address.passwd);
        // Matches by id, so an address with the default id -1 updates no row.
        cr.update(CONTENT_URI, cv, BaseColumns._ID + "=" + address.id, null);
    }

    public static ArrayList<IPAdress> getAllAddress(ContentResolver cr, boolean isCu) {
        String[] proj = {NAME, IP, IS_CU, IS_SELECTED, PORT, _ID, PASSWD};
        Cursor c = cr.query(CONTENT_URI, //URI to the content provider
                proj, // Columns to return for each row
                IS_CU + "=" + ((isCu) ? "1" : "0"), // Selection criteria
                null, // Get all results
                null);  // Default sort order
        ArrayList<IPAdress> result = new ArrayList<>();

        try {
            if (c.moveToFirst()) {
                do {
                    // Column indexes below follow the order of proj; reordering proj requires
                    // changing them.
                    IPAdress row = new IPAdress();
                    row.name = c.getString(0);
                    row.ip = c.getString(1);
                    row.isCu = (c.getInt(2) > 0);
                    row.isSelected = (c.getInt(3) > 0);
                    row.port = c.getInt(4);
                    row.id = c.getInt(5);
                    row.passwd = c.getString(6);
                    result.add(row);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Clears the selection for one isCu group only; the other group keeps its selected row.
     */
    public static void setAllNotSelected(ContentResolver cr, boolean isCu) {
        ArrayList<IPAdress> addresses = getAllAddress(cr, isCu);
        for (IPAdress a : addresses) {
            selectIp(cr, a.id, false);
        }
    }

    public static String formatCurrentXmlAddress(ContentResolver cr) {
        String[] proj = {IP, PORT};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                IS_SELECTED + "=1 AND " + IS_CU + "=0", // Selection criteria (0=xml)
                null, // Get all results
                null);  // Default sort order

        IPAdress address = new IPAdress();

        try {
            // If we found something
            if (c.moveToFirst()) {
                address.ip = c.getString(0);
                address.port = c.getInt(1);
            }
        } finally {
            c.close();
        }

        return "https://" + address.ip + ":" + address.port;
    }

    public static String formatCurrentCUAddress(ContentResolver cr) {

        String[] proj = {IP, PORT};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                IS_SELECTED + "=1 AND " + IS_CU + "=1", // Selection criteria (1=cu)
                null, // Get all results
                null);  // Default sort order

        IPAdress address = new IPAdress();

        try {
            // If we found something
            if (c.moveToFirst()) {
                address.ip = c.getString(0);
                address.port = c.getInt(1);
            }
        } finally {
            c.close();
        }

        return "http://" + address.ip + ":" + address.port;
    }

    public static IPAdress getCurrentCUAddress(ContentResolver cr) {

        String[] proj = {_ID, IP, PORT, PASSWD};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                IS_SELECTED + "=1 AND " + IS_CU + "=1", // Selection criteria (1=cu)
                null, // Get all results
                null);  // Default sort order

        // Defaults (id -1, ip "", port -1) are returned when nothing is selected; callers rely on
        // ip being non-null.
        IPAdress address = new IPAdress();

        try {
            // If we found something
            if (c.moveToFirst()) {
                address = new IPAdress();
                address.id = c.getInt(0);
                address.ip = c.getString(1);
                address.port = c.getInt(2);
                address.passwd = c.getString(3);
            }
        } finally {
            c.close();
        }

        return address;
    }

    private static IPAdress getCurrentXmlAddress(ContentResolver cr) {

        String[] proj = {_ID, IP, PORT};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                IS_SELECTED + "=1 AND " + IS_CU + "=0", // Selection criteria
                null, // Get all results
                null);  // Default sort order
        IPAdress address = new IPAdress();
        try {
            // If we found something
            if (c.moveToFirst()) {
                address = new IPAdress();
                address.id = c.getInt(0);
                address.ip = c.getString(1);
                address.port = c.getInt(2);
            }
        } finally {
            c.close();
        }

        return address;
    }

    public static void updateSelected(ContentResolver cr, IPAdress address) {
        IPAdress previous;
        if (address.isCu)
            previous = getCurrentCUAddress(cr);
        else
            previous = getCurrentXmlAddress(cr);

        // Equal ip and port count as already selected; the id is not compared, so a different row
        // with the same endpoint is not switched to.
        if (previous.ip.equals(address.ip) && previous.port == address.port)
            return;

        // Clearing the previous selection first keeps at most one selected row per isCu group;
        // with no previous selection its id is -1, so this update matches no row.
        selectIp(cr, previous.id, false);
        selectIp(cr, address.id, true);
    }

    private static void selectIp(ContentResolver cr, int id, boolean state) {
        ContentValues cv = new ContentValues();

        cv.put(IS_SELECTED, state);
        cr.update(CONTENT_URI, cv, _ID + "=" + id, null);
    }

    public static void delete(ContentResolver cr, int id) {
        cr.delete(CONTENT_URI, _ID + "=" + id, null);
    }

    public static int exists(ContentResolver cr, IPAdress address){
        Cursor c = cr.query(CONTENT_URI,
                new String[]{_ID, IP, PORT}, // Columns to return for each row
                IP + "=? AND " + IS_CU + "=" + (address.isCu ? "1" : "0"), // Selection criteria
                new String[]{String.valueOf(address.ip)}, // Selection arguments
                null);  // Default sort order

        if(c != null){
            if(c.moveToFirst()){
                // Only the first matching row is used; ip and isCu are compared, port is not, so
                // two entries on one ip differing by port are treated as the same.
                int r = c.getInt(c.getColumnIndex(_ID));
                c.close();
                return r;
            }
            c.close();
        }
        return -1;
    }

    public static int nameExists(ContentResolver cr, String name, boolean isCu){
        Cursor c = cr.query(CONTENT_URI,
                new String[]{_ID, IP, PORT}, // Columns to return for each row
                NAME + "=? AND " + IS_CU + "=" + (isCu ? "1" : "0"), // Selection criteria
                new String[]{String.valueOf(name)}, // Selection arguments
                null);  // Default sort order

        if(c != null){
            if(c.moveToFirst()){
                // Returns the id of the first row whose name matches within the same isCu group,
                // or -1 when none matches.
                int r = c.getInt(c.getColumnIndex(_ID));
                c.close();
                return r;
            }
            c.close();
        }
        return -1;
    }

    public static int saveForce(ContentResolver cr, IPAdress address) {
        // Map to hold all entries
        ContentValues cv = new ContentValues();

        // Add the entries here
        cv.put(IP, address.ip);
        cv.put(IS_CU, address.isCu);
        cv.put(NAME, address.name);
        cv.put(PORT, address.port);
        cv.put(IS_SELECTED, address.isSelected);
        cv.put(PASSWD, address.passwd);
        Uri newRow = cr.insert(CONTENT_URI, cv);

        // As in save, a null Uri from the insert gives -1.
        if (newRow == null)
            return -1;
        return (int) ContentUris.parseId(newRow);
    }
}
