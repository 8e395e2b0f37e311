/*
 * Reads and writes player rows through the content provider at the players URI, where only the
 * name column is stored. getAllPlayers builds each Player from a row's name and id, then attaches
 * the zone that ZoneMeta.getZone finds for that name, so each row costs one extra query. Players
 * can be deleted by name or all at once.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * <p/>
 * Database helper to access PlayerMeta table
 */
public class PlayerMeta implements BaseColumns {


    public static final Uri CONTENT_URI =
            Uri.parse("content://cz.dratemex.ihcma.provider.databaseProvider/players");
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.elko.playerMeta";

    private static final String NAME = "name";


    /**
     * Matching is by exact, case-sensitive name; an element whose name is null throws
     * NullPointerException.
     */
    public static boolean checkForPresence(Player[] players, String name) {
        for (Player t : players) {
            if (t.name.equals(name))
                return true;
        }
        return false;
    }

    public static class Player implements Serializable {
        public Player(String name) {
            this(name, null);
        }

        public Player(String name, ZoneMeta.Zone zz) {
            this.name = name;
            this.zone = zz;
        }

        public int id;
        public String name;

        public PlayerType type;
        public ZoneMeta.Zone zone;

        private static final long serialVersionUID = 1741707935839017574L;
    }

    public enum PlayerType {
        audio,
        tv,
        film,
        foto
    }

    /**
     * Only the name is stored; id, type and zone are dropped, and the generated id is not
     * returned.
     */
    public static void insertPlayer(ContentResolver cr, Player p) {
        ContentValues cv = new ContentValues();

        cv.put(NAME, p.name);
        cr.insert(CONTENT_URI, cv);
    }

    public static Player[] getAllPlayers(ContentResolver cr) {
        String[] proj = {NAME, _ID};

        Cursor c;

        c = cr.query(CONTENT_URI,
                proj, // Columns to return for each row
                null, // Select all
                null, // Get all results
                null);  // Default sort order

        // The array is sized from the cursor count, so each row fills one slot in query order;
        // with no rows an empty array is returned.
        Player[] r = new Player[c.getCount()];
        try {
            // If we found something
            if (c.moveToFirst()) {
                Player p;
                int i = 0;
                do {
                    // Index 0 is the name, as ordered in proj, and it also keys the zone lookup.
                    p = new Player(c.getString(0), ZoneMeta.getZone(cr, c.getString(0)));
                    p.id = c.getInt(1);
                    r[i++] = p;
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return r;
    }

    public static void deleteAllPlayers(ContentResolver cr) {
        cr.delete(CONTENT_URI, null, null);
    }

    public static void deletePlayer(ContentResolver cr, String n) {
        // The name is bound as a selection argument, so every row with exactly that name is
        // removed.
        cr.delete(CONTENT_URI, NAME + "=?", new String[]{n});
    }
}
