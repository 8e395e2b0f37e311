/*
 * Static helpers that store and read app shortcuts in the shortcut_devices table through a
 * ContentResolver at CONTENT_URI, mapping each row to a ShortcutDevice holder. The shortcut type
 * is stored as its enum ordinal. Rows of type basic can be inserted and removed as a group while
 * user rows stay untouched.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;

public class ShortcutDeviceMeta implements BaseColumns {

    /**
     * Rows store the ordinal (user=0, basic=1), so reordering or inserting constants changes how
     * existing rows are read back.
     */
    public enum ShortcutType {
        user, basic;
    }

    /**
     * The array is sized from the cursor count and filled in cursor order. Column indexes follow
     * the projection order, so _ID is read at index 4. An empty table yields a zero-length array.
     */
    public static ShortcutDevice[] getAllShortcutDevices(ContentResolver resolver) {
        Cursor cursor =
                resolver.query(CONTENT_URI, new String[]{NAME, PACKAGE, CLASS, SHORTCUT_TYPE, _ID}, null, null, null);
        ShortcutDevice[] shortcutDevices = new ShortcutDevice[cursor.getCount()];
        try {
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    ShortcutDevice sd = new ShortcutDevice();
                    sd.id = cursor.getInt(4);
                    sd.name = cursor.getString(0);
                    sd.pack = cursor.getString(1);
                    sd.clas = cursor.getString(2);
                    // A stored number outside 0..1 makes values() throw
                    // ArrayIndexOutOfBoundsException.
                    sd.type = ShortcutType.values()[cursor.getInt(3)];
                    shortcutDevices[i] = sd;
                    i++;
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return shortcutDevices;
    }

    /**
     * The id is bound as a selection argument. The loop overwrites the same holder on each row, so
     * if several rows matched, the last one would win.
     */
    public static ShortcutDevice getShortcutDevice(ContentResolver resolver, int id) {
        Cursor cursor =
                resolver.query(CONTENT_URI, new String[]{NAME, PACKAGE, CLASS, SHORTCUT_TYPE}, _ID + "=?", new String[]{String.valueOf(id)}, null);
        // The result stays a blank ShortcutDevice when no row has the given id.
        ShortcutDevice sd = new ShortcutDevice();
        try {
            if (cursor.moveToFirst()) {
                do {
                    sd.name = cursor.getString(0);
                    sd.pack = cursor.getString(1);
                    sd.clas = cursor.getString(2);
                    sd.type = ShortcutType.values()[cursor.getInt(3)];
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return sd;
    }

    /**
     * sd.id is not written. sd.type must be non-null, because its ordinal() is called.
     */
    public static void insertShortcutDevice(ContentResolver resolver, ShortcutDevice sd) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, sd.name);
        cv.put(PACKAGE, sd.pack);
        cv.put(CLASS, sd.clas);
        cv.put(SHORTCUT_TYPE, sd.type.ordinal());
        resolver.insert(CONTENT_URI, cv);
    }

    /**
     * The id is an int concatenated into the where clause, so the clause holds only digits, for
     * example "_id=7".
     */
    public static void deleteShortcutDevice(ContentResolver resolver, int id) {
        resolver.delete(CONTENT_URI, _ID + "=" + id, null);
    }

    /**
     * Only rows whose type is basic (ordinal 1) are removed, and user rows remain.
     * insertDefaultShortcuts does not check for existing rows, so call this first to avoid
     * duplicate defaults.
     */
    public static void deleteDefaultShortcuts(ContentResolver resolver) {
        resolver.delete(CONTENT_URI, SHORTCUT_TYPE + "=" + ShortcutType.basic.ordinal(), null);
    }

    /**
     * Inserts four basic rows, each with a package, a class name and a label taken from the
     * application's string resources. Each row is written immediately by insertShortcutDevice.
     */
    public static void insertDefaultShortcuts(ContentResolver resolver) {
        ShortcutDevice sd = new ShortcutDevice();
        sd.clas = "com.android.email.activity.Welcome";
        sd.pack = "com.android.email";
        sd.name = ITPMApplication.getApplication().getString(R.string.email);
        sd.type = ShortcutType.basic;
        insertShortcutDevice(resolver, sd);

        sd = new ShortcutDevice();
        sd.clas = "com.sec.android.app.memo.MemoMainActivity";
        sd.pack = "com.sec.android.app.memo";
        sd.name = ITPMApplication.getApplication().getString(R.string.notes);
        sd.type = ShortcutType.basic;
        insertShortcutDevice(resolver, sd);

        sd = new ShortcutDevice();
        sd.clas = "com.sec.android.app.calculator.Calculator";
        sd.pack = "com.sec.android.app.calculator";
        sd.name = ITPMApplication.getApplication().getString(R.string.calculator);
        sd.type = ShortcutType.basic;
        insertShortcutDevice(resolver, sd);

        sd = new ShortcutDevice();
        sd.clas = "com.android.browser.BrowserActivity";
        sd.pack = "com.android.browser";
        sd.name = ITPMApplication.getApplication().getString(R.string.internet);
        sd.type = ShortcutType.basic;
        insertShortcutDevice(resolver, sd);

    }

    /**
     * Rewrites package, class and name of the row with sd.id. The type column is left as it was.
     */
    public static void updateShortcutDevice(ContentResolver resolver, ShortcutDevice sd) {
        ContentValues cv = new ContentValues();
        cv.put(PACKAGE, sd.pack);
        cv.put(CLASS, sd.clas);
        cv.put(NAME, sd.name);
        resolver.update(CONTENT_URI,
                        cv,
                        _ID + "=" + sd.id,
                        null);
    }

    /**
     * Plain holder for one row; pack and clas go to the package and class columns.
     */
    public static class ShortcutDevice {
        public int id;
        public String pack;
        public String clas;
        public String name;
        public ShortcutType type;
    }

    /**
     * The provider authority and the shortcut_devices path that every query, insert, update and
     * delete here uses.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://cz.dratemex.ihcma.provider.databaseProvider/shortcut_devices");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elko.shortcutDeviceMeta";

    /**
     * Column names used in projections and ContentValues; they must match the table the provider
     * serves.
     */
    private static final String NAME = "name";
    private static final String PACKAGE = "package";
    private static final String CLASS = "class";
    private static final String SHORTCUT_TYPE = "shortcut_type";

}
