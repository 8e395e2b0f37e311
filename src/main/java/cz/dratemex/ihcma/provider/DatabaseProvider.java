/*
 * Serves the app's SQLite tables through the ContentProvider interface. Each URI path under
 * AUTHORITY names one table, and sUriMatcher turns that path into an integer code. delete,
 * getType, insert, query and update all switch on that code and run the matching SQLiteDatabase
 * call on that table. Any path not registered throws IllegalArgumentException, and that includes a
 * table path with a row id appended. Writes call notifyChange so that cursors returned by query,
 * which watch their request URI, can reload. The private DatabaseHelper opens temp.db lazily and
 * creates missing tables; after a version bump it reruns the same create-and-alter steps instead
 * of dropping data.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * DB Provider for ITPM DB. Maintain DB/SW version number!
 */
public class DatabaseProvider extends ContentProvider {
   /**
    * DoorbellMeta builds its CONTENT_URI from this value, and every path in sUriMatcher hangs
    * under it, so changing it changes every URI this provider answers.
    */
   public static final String AUTHORITY = "cz.dratemex.ihcma.provider.databaseProvider";

   // DB properties
   private static final String DATABASE_NAME = "temp.db";
   /**
    * Raising this makes SQLiteOpenHelper call onUpgrade the next time an existing file is opened;
    * that reruns onCreate, so stored rows are kept.
    */
   private static final int DATABASE_VERSION = 18;

   // Table names
   private static final String TABLE_ROOMS = "rooms";
   /**
    * Each table name is also the URI path segment registered in sUriMatcher, so renaming one
    * changes both the SQL table and the URI that clients must use.
    */
   private static final String TABLE_ZONES = "zones";
   private static final String TABLE_ZONES_DEVICES = "zone_devices";
   private static final String TABLE_EPSNET_DEVICES = "epsnet_devices";
   private static final String TABLE_PLAYERS = "players";

   private static final String TABLE_SHORTCUT_DEVICES = "shortcut_devices";
   private static final String TABLE_CLIMS = "clims";
   private static final String TABLE_IPS = "ips";
   private static final String TABLE_CAMERAS = "cameras";
   private static final String TABLE_CAMERA_DEVICES = "camera_devices";

   // Create table queries
   private static final String CREATE_ROOMS = "create table if not exists rooms (_id integer primary key autoincrement,name text not null,locked boolean, password text, selected boolean, unlocked boolean);";

   private static final String CREATE_CAMERAS = "create table if not exists cameras (_id integer primary key  autoincrement,name text not null,user_name text,password text,stream text,left text,right text,up text,down text,zoom_in text,zoom_out text,mjpeg_url text);";

   /**
    * name is unique, so a second camera device with the same name makes db.insert return -1, and
    * insert() then returns null.
    */
   private static final String CREATE_CAMERAS_DEVICES = "create table if not exists camera_devices (_id integer primary key autoincrement,name text not null unique,camera_ids text not null);";

   private static final String CREATE_ZONES = "create table if not exists zones (_id integer primary key autoincrement,name text not null,ip text not null,squeeze boolean not null,giom boolean not null);";

   private static final String CREATE_ZONES_DEVICES = "create table if not exists zone_devices (_id integer primary key autoincrement,id_room integer not null, type integer , id_zone integer);";

   /**
    * abs_path is also in the ALTER list in DatabaseHelper.onCreate, which adds it to a table that
    * lacks it; on a table built from this statement that ALTER fails and is only logged.
    */
   private static final String CREATE_EPSNET_DEVICES = "create table if not exists epsnet_devices (_id integer primary key autoincrement,id_room integer,device_type integer,name text,inels_name1 text,inels_name2 text,row integer,column integer,min_disp text,koef_mult text,max_disp text,decimal_digits text,koef_add text,unit text,type1 text,type2 text,read_only boolean, placement int, abs_path text);";

   private static final String CREATE_CLIMS = "create table if not exists clims (_id integer primary key  autoincrement, type text not null, name text not null);";

   private static final String CREATE_PLAYERS = "create table if not exists players (_id integer primary key autoincrement, name text not null);";

   private static final String CREATE_SHORTCUT_DEVICES = "create table if not exists shortcut_devices (_id integer primary key autoincrement,name text ,package text,class text,shortcut_type integer);";

   /**
    * name is unique, so inserting a repeated name fails and insert() returns null; password is
    * also in the ALTER list for tables that lack it.
    */
   private static final String CREATE_IPS = "create table if not exists ips (_id integer primary key  autoincrement, port integer, ip text, name text unique, isCu boolean, isSelected boolean, password text);";

   // Table name and create SQL for DoorbellMeta
   private static final String TABLE_DOORBELL = "doorbell";
   /**
    * Column names come from DoorbellMeta, so the schema matches what DoorbellMeta reads and
    * writes. sipName is unique: an update that repeats an existing sipName throws
    * SQLiteConstraintException, while an insert that repeats one makes db.insert return -1.
    */
   private static final String CREATE_DOORBELL = "create table if not exists "
         + TABLE_DOORBELL
         //
         + " (" + BaseColumns._ID
         + " integer primary key  autoincrement, "
         //
         + DoorbellMeta.DOORBELL_TYPE
         + " integer, "
         + DoorbellMeta.DOORBELL_NAME
         + " text, "
         //
         + DoorbellMeta.DOORBELL_SIP_NAME
         + " text unique, "
         + DoorbellMeta.DOORBELL_URL
         + " text, "
         + DoorbellMeta.DOORBELL_USERNAME
         + " text, "
         + DoorbellMeta.DOORBELL_PASSWORD
         + " text, "
         + DoorbellMeta.DOORBELL_SWITCH_CODE
         + " integer, "
         + DoorbellMeta.DOORBELL_DEVICE_TYPE
         + " integer, "
         + DoorbellMeta.DOORBELL_DOORLOCK
         + " text);";
   
   // For IpRoomMeta
   private static final String TABLE_IP_ROOMS = "ip_rooms";
   /**
    * ip is unique, giving one row per address; the provider stores and returns the rooms blob as
    * given.
    */
   private static final String CREATE_IP_ROOMS = "create table if not exists ip_rooms (_id integer primary key autoincrement,ip text not null unique,rooms blob);";

   // UriMatcher indexes
   private static final int ROOMS = 1;
   /**
    * These are the codes returned by sUriMatcher.match. Each must be distinct and differ from
    * UriMatcher.NO_MATCH (-1), which every method sends to its default branch.
    */
   private static final int ZONES = 2;
   private static final int ZONES_DEVICES = 3;
   private static final int EPSNET_DEVICES = 4;
   private static final int PLAYERS = 5;

   private static final int CAMERAS = 6;
   private static final int CAMERA_DEVICES = 7;

   private static final int SHORTCUT_DEVICES = 8;
   private static final int CLIMS = 9;
   private static final int IPS = 10;
   private static final int DOORBELL = 11;
   private static final int IP_ROOMS = 12;

   // UriMapper
   private static final UriMatcher sUriMatcher;
   static {
      sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      sUriMatcher.addURI(AUTHORITY, TABLE_CAMERA_DEVICES, CAMERA_DEVICES);
      sUriMatcher.addURI(AUTHORITY, TABLE_CAMERAS, CAMERAS);
      sUriMatcher.addURI(AUTHORITY, TABLE_CLIMS, CLIMS);
      sUriMatcher.addURI(AUTHORITY, TABLE_EPSNET_DEVICES, EPSNET_DEVICES);
      sUriMatcher.addURI(AUTHORITY, TABLE_PLAYERS, PLAYERS);
      sUriMatcher.addURI(AUTHORITY, TABLE_ROOMS, ROOMS);
      sUriMatcher.addURI(AUTHORITY, TABLE_SHORTCUT_DEVICES, SHORTCUT_DEVICES);
      sUriMatcher.addURI(AUTHORITY, TABLE_ZONES, ZONES);
      sUriMatcher.addURI(AUTHORITY, TABLE_ZONES_DEVICES, ZONES_DEVICES);
      sUriMatcher.addURI(AUTHORITY, TABLE_IPS, IPS);
      sUriMatcher.addURI(AUTHORITY, TABLE_DOORBELL, DOORBELL);
      sUriMatcher.addURI(AUTHORITY, TABLE_IP_ROOMS, IP_ROOMS);
   }

   /* DatabaseHelper#onCreate is called only after first access to DB */
   private DatabaseHelper dbHelper;

   /**
    * arg1 and arg2 are the selection and its bound arguments, passed unchanged. A null arg1
    * removes every row of the table, which DoorbellMeta.deleteAll relies on. The result is the
    * number of rows removed.
    */
   @Override
   public int delete(Uri uri, String arg1, String[] arg2) {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      int result;
      switch (sUriMatcher.match(uri)) {
      case ROOMS:
         result = db.delete(TABLE_ROOMS, arg1, arg2);
         break;
      case ZONES:
         result = db.delete(TABLE_ZONES, arg1, arg2);
         break;
      case ZONES_DEVICES:
         result = db.delete(TABLE_ZONES_DEVICES, arg1, arg2);
         break;
      case EPSNET_DEVICES:
         result = db.delete(TABLE_EPSNET_DEVICES, arg1, arg2);
         break;
      case PLAYERS:
         result = db.delete(TABLE_PLAYERS, arg1, arg2);
         break;
      case CAMERAS:
         result = db.delete(TABLE_CAMERAS, arg1, arg2);
         break;
      case CAMERA_DEVICES:
         result = db.delete(TABLE_CAMERA_DEVICES, arg1, arg2);
         break;
      case SHORTCUT_DEVICES:
         result = db.delete(TABLE_SHORTCUT_DEVICES, arg1, arg2);
         break;
      case CLIMS:
         result = db.delete(TABLE_CLIMS, arg1, arg2);
         break;
      case IPS:
         result = db.delete(TABLE_IPS, arg1, arg2);
         break;
      case DOORBELL:
         result = db.delete(TABLE_DOORBELL, arg1, arg2);
         break;
      case IP_ROOMS:
         result = db.delete(TABLE_IP_ROOMS, arg1, arg2);
         break;
      default:
         throw new IllegalArgumentException("Unknown URI " + uri);
      }

      // The notification is sent even when no row was removed.
      getContext().getContentResolver().notifyChange(uri, null);
      return result;
   }

   /**
    * Every code maps to a directory type because only whole tables are exposed; the doorbell type
    * comes from DoorbellMeta.CONTENT_TYPE.
    */
   @Override
   public String getType(Uri uri) {
      String result = null;
      switch (sUriMatcher.match(uri)) {
      case ROOMS: {
         result = "vnd.android.cursor.dir/vnd.elko.roommeta";
         break;
      }
      case ZONES: {
         result = "vnd.android.cursor.dir/vnd.elko.zonemeta";
         break;
      }
      case ZONES_DEVICES: {
         result = "vnd.android.cursor.dir/vnd.elko.zoneDeviceMeta";
         break;
      }
      case EPSNET_DEVICES: {
         result = "vnd.android.cursor.dir/vnd.elko.devicemeta";
         break;
      }
      case PLAYERS: {
         result = "vnd.android.cursor.dir/vnd.elko.playerMeta";
         break;
      }
      case CAMERAS: {
         result = "vnd.android.cursor.dir/vnd.elko.cameraMeta";
         break;
      }
      case CAMERA_DEVICES: {
         result = "vnd.android.cursor.dir/vnd.elko.cameraDeviceMeta";
         break;
      }
      case SHORTCUT_DEVICES: {
         result = "vnd.android.cursor.dir/vnd.elko.shortcutDeviceMeta";
         break;
      }
      case CLIMS: {
         result = "vnd.android.cursor.dir/vnd.elko.climmeta";
         break;
      }
      case IPS: {
         result = "vnd.android.cursor.dir/vnd.elko.ips";
         break;
      }
      case DOORBELL: {
         result = DoorbellMeta.CONTENT_TYPE;
         break;
      }
      case IP_ROOMS: {
         result = "vnd.android.cursor.dir/vnd.elko.ip_rooms";
         break;
      }
      default: {
         throw new IllegalArgumentException("Unknown URI " + uri);
      }
      }
      return result;
   }

   /**
    * db.insert returns the new row id, or -1 when SQLite rejects the row, for example on a
    * repeated unique value.
    */
   @Override
   public Uri insert(Uri uri, ContentValues initialValues) {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      long rowId = -1;
      Uri contentUri = null;
      switch (sUriMatcher.match(uri)) {
      case ROOMS: {
         rowId = db.insert(TABLE_ROOMS, null, initialValues);
         contentUri = RoomMeta.CONTENT_URI;
         break;
      }
      case ZONES: {
         rowId = db.insert(TABLE_ZONES, null, initialValues);
         contentUri = ZoneMeta.CONTENT_URI;
         break;
      }
      case ZONES_DEVICES: {
         rowId = db.insert(TABLE_ZONES_DEVICES, null, initialValues);
         contentUri = ZoneDeviceMeta.CONTENT_URI;
         break;
      }
      case EPSNET_DEVICES: {
         rowId = db.insert(TABLE_EPSNET_DEVICES, null, initialValues);
         contentUri = BaseDevice.CONTENT_URI;
         break;
      }
      case PLAYERS: {
         rowId = db.insert(TABLE_PLAYERS, null, initialValues);
         contentUri = PlayerMeta.CONTENT_URI;
         break;
      }

      case CAMERAS: {
         rowId = db.insert(TABLE_CAMERAS, null, initialValues);
         contentUri = CameraMeta.CONTENT_URI;
         break;
      }
      case CAMERA_DEVICES: {
         rowId = db.insert(TABLE_CAMERA_DEVICES, null, initialValues);
         contentUri = CameraDeviceMeta.CONTENT_URI;
         break;
      }

      case SHORTCUT_DEVICES: {
         rowId = db.insert(TABLE_SHORTCUT_DEVICES, null, initialValues);
         contentUri = ShortcutDeviceMeta.CONTENT_URI;
         break;
      }
      case CLIMS: {
         rowId = db.insert(TABLE_CLIMS, null, initialValues);
         contentUri = ClimmMeta.CONTENT_URI;
         break;
      }
      case IPS: {
         rowId = db.insert(TABLE_IPS, null, initialValues);
         contentUri = IPAddressMeta.CONTENT_URI;
         break;
      }
      case DOORBELL: {
         rowId = db.insert(TABLE_DOORBELL, null, initialValues);
         contentUri = DoorbellMeta.CONTENT_URI;
         break;
      }
      case IP_ROOMS: {
         rowId = db.insert(TABLE_IP_ROOMS, null, initialValues);
         contentUri = IpRoomMeta.CONTENT_URI;
         break;
      }
      default:
         throw new IllegalArgumentException("Unknown URI " + uri);
      }

      // Only a positive id counts as success. For row 7 in doorbell, the result is
      // DoorbellMeta.CONTENT_URI with /7 appended. Cursors from query watch the table URI with
      // descendants included through setNotificationUri, so they still receive this row-level
      // notification.
      if (rowId > 0) {
         Uri newUri = ContentUris.withAppendedId(contentUri, rowId);
         getContext().getContentResolver().notifyChange(newUri, null);

         return newUri;
      }

      // A failed insert sends no notification; saveDoorbell passes this null back to its own
      // caller.
      return null;

   }

   @Override
   public boolean onCreate() {
      // Only builds the helper; the first query or write opens the file and triggers any table
      // creation.
      dbHelper = new DatabaseHelper(getContext());
      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection,
         String[] selectionArgs, String sortOrder) {

      // The matched code only picks the table. Projection, selection, arguments and sort order go
      // to SQLiteQueryBuilder unchanged, with no grouping.
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      switch (sUriMatcher.match(uri)) {
      case ROOMS:
         qb.setTables(TABLE_ROOMS);
         break;
      case ZONES:
         qb.setTables(TABLE_ZONES);
         break;
      case ZONES_DEVICES:
         qb.setTables(TABLE_ZONES_DEVICES);
         break;
      case EPSNET_DEVICES:
         qb.setTables(TABLE_EPSNET_DEVICES);
         break;
      case PLAYERS:
         qb.setTables(TABLE_PLAYERS);
         break;
      case CAMERAS:
         qb.setTables(TABLE_CAMERAS);
         break;
      case CAMERA_DEVICES:
         qb.setTables(TABLE_CAMERA_DEVICES);
         break;
      case SHORTCUT_DEVICES:
         qb.setTables(TABLE_SHORTCUT_DEVICES);
         break;
      case CLIMS:
         qb.setTables(TABLE_CLIMS);
         break;
      case IPS:
         qb.setTables(TABLE_IPS);
         break;
      case DOORBELL:
         qb.setTables(TABLE_DOORBELL);
         break;
      case IP_ROOMS:
         qb.setTables(TABLE_IP_ROOMS);
         break;
      default:
         throw new IllegalArgumentException("Unknown URI " + uri);
      }

      // On first use this opens temp.db and so runs DatabaseHelper.onCreate or onUpgrade when
      // needed.
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
            sortOrder);
      // A later notifyChange on this URI from delete or update, or on a row under it from insert,
      // makes loaders such as the getAllDoorbell CursorLoader requery.
      c.setNotificationUri(getContext().getContentResolver(), uri);
      return c;
   }

   /**
    * arg1 holds the new values, and arg2 and arg3 hold the selection and its arguments; a null
    * arg2 updates every row. Unlike db.insert, db.update throws SQLiteConstraintException on a
    * unique clash, and DoorbellMeta.saveDoorbell catches that exception.
    */
   @Override
   public int update(Uri uri, ContentValues arg1, String arg2, String[] arg3) {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      int result = 0;
      switch (sUriMatcher.match(uri)) {
      case ROOMS:
         result = db.update(TABLE_ROOMS, arg1, arg2, arg3);
         break;
      case ZONES:
         result = db.update(TABLE_ZONES, arg1, arg2, arg3);
         break;
      case ZONES_DEVICES:
         result = db.update(TABLE_ZONES_DEVICES, arg1, arg2, arg3);
         break;
      case EPSNET_DEVICES:
         result = db.update(TABLE_EPSNET_DEVICES, arg1, arg2, arg3);
         break;
      case PLAYERS:
         result = db.update(TABLE_PLAYERS, arg1, arg2, arg3);
         break;
      case CAMERAS:
         result = db.update(TABLE_CAMERAS, arg1, arg2, arg3);
         break;
      case CAMERA_DEVICES:
         result = db.update(TABLE_CAMERA_DEVICES, arg1, arg2, arg3);
         break;
      case SHORTCUT_DEVICES:
         result = db.update(TABLE_SHORTCUT_DEVICES, arg1, arg2, arg3);
         break;
      case CLIMS:
         result = db.update(TABLE_CLIMS, arg1, arg2, arg3);
         break;
      case IPS:
         result = db.update(TABLE_IPS, arg1, arg2, arg3);
         break;
      case DOORBELL:
         result = db.update(TABLE_DOORBELL, arg1, arg2, arg3);
         break;
      case IP_ROOMS:
         result = db.update(TABLE_IP_ROOMS, arg1, arg2, arg3);
         break;
      default:
         throw new IllegalArgumentException("Unknown URI " + uri);
      }
      // As in delete, the notification is sent even when no row matched.
      getContext().getContentResolver().notifyChange(uri, null);
      return result;
   }

   /**
    * SQLiteOpenHelper calls onCreate when temp.db does not exist, and onUpgrade when the stored
    * version is below DATABASE_VERSION.
    */
   private class DatabaseHelper extends SQLiteOpenHelper {

      DatabaseHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         // Every statement uses "if not exists", so rerunning this from onUpgrade leaves existing
         // tables and rows untouched and adds only missing tables.
         db.execSQL(CREATE_ROOMS);
         db.execSQL(CREATE_CAMERAS);
         db.execSQL(CREATE_CAMERAS_DEVICES);
         db.execSQL(CREATE_CLIMS);
         db.execSQL(CREATE_EPSNET_DEVICES);
         db.execSQL(CREATE_PLAYERS);
         db.execSQL(CREATE_SHORTCUT_DEVICES);
         db.execSQL(CREATE_ZONES);
         db.execSQL(CREATE_ZONES_DEVICES);
         db.execSQL(CREATE_IPS);
         db.execSQL(CREATE_DOORBELL);
         db.execSQL(CREATE_IP_ROOMS);

         // Each ALTER adds a column that an older table may lack. When the column is already
         // there, SQLite raises a duplicate-column error, which is caught and logged here. On a
         // fresh database all seven ALTERs fail this way, because the create statements already
         // include these columns. Each ALTER has its own try so that one failure does not skip the
         // rest.
         try {
            String alterQuery = "ALTER TABLE " + TABLE_ROOMS + " ADD COLUMN "
                  + "password" + " TEXT";
            db.execSQL(alterQuery);
         } catch (SQLException e) {
            Log.e("ADD COLUMN password TO TABLE_ROOMS", "password already exists");
         }
         
         try {
            String alterQuery = "ALTER TABLE " + TABLE_EPSNET_DEVICES
                  + " ADD COLUMN " + "abs_path" + " TEXT";
            db.execSQL(alterQuery);
         } catch (SQLException e) {
            Log.e("ADD COLUMN abs_path", "abs_path already exists");
         }
         
         try {
            String alterQuery = "ALTER TABLE " + TABLE_IPS
                  + " ADD COLUMN " + "password" + " TEXT";
            db.execSQL(alterQuery);
         } catch (SQLException e) {
            Log.e("ADD COLUMN password TO TABLE_IPS", "password already exists");
         }
         
         try{
            String alterQuery = "ALTER TABLE " + TABLE_DOORBELL
                  + " ADD COLUMN " + DoorbellMeta.DOORBELL_DEVICE_TYPE + " integer";
            db.execSQL(alterQuery);
         }
         catch (SQLException e){
            Log.e("ADD COLUMN deviceType", "deviceType already exists");
         }
         
         try{
            String alterQuery = "ALTER TABLE " + TABLE_DOORBELL
                  + " ADD COLUMN " + DoorbellMeta.DOORBELL_DOORLOCK + " text";
            db.execSQL(alterQuery);
         }
         catch (SQLException e){
            Log.e("ADD COLUMN deviceType", "doorlock already exists");
         }
         
         try
         {
             // SQLite adds a NOT NULL column only with a non-null default, so existing rooms get
             // selected = 1; unlocked below gives them 0.
             String alterQuery = "ALTER TABLE " + TABLE_ROOMS
                    + " ADD COLUMN " + "selected" + " boolean NOT NULL DEFAULT(1)";
             db.execSQL(alterQuery);
          }
          catch (SQLException e){
             Log.e("ADD COL TO TABLE_ROOMS", "selected already exists");
          }
         
         try{
             String  alterQuery = "ALTER TABLE " + TABLE_ROOMS
                    + " ADD COLUMN " + "unlocked" + " boolean NOT NULL DEFAULT(0)";
             db.execSQL(alterQuery);
          }
          catch (SQLException e){
             Log.e("ADD COL TO TABLE_ROOMS", "unlocked already exists");
          }
      }
      
      
      /**
       * oldV and newV are ignored. Because no table is dropped or rebuilt, only new tables and the
       * listed ALTER columns reach an existing database; edits to existing columns in a create
       * statement do not.
       */
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
         this.onCreate(db);
      }
   };
}
