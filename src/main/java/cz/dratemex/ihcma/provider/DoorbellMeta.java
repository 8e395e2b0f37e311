/*
 * Describes the doorbell table served by DatabaseProvider and converts its rows to and from
 * Doorbell objects. The column constants here are the ones DatabaseProvider uses to build the
 * table, and both enums are stored by ordinal. Rows are read through make, which expects a cursor
 * in getAllDoorbell's column order, or through getDoorbell, which looks up one row by sipName.
 * Rows are written through saveDoorbell, matched on _id, or updateDoorbell, matched on name, and
 * removed by the delete helpers.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import cz.dratemex.ihcma.ITPMApplication;

import java.io.Serializable;

public class DoorbellMeta implements BaseColumns {
   /**
    * The content:// uri for this table
    */
   public static final Uri CONTENT_URI = Uri
         .parse("content://" + DatabaseProvider.AUTHORITY + "/"
               + "doorbell");

   /**
    * DatabaseProvider.getType returns this type for the doorbell URI.
    */
   public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dratemex.doorbellmeta";

   public static final String DOORBELL_URL = "url";

   public static final String DOORBELL_NAME = "name";

   /**
    * This is the unique column, which makes it the lookup key for getDoorbell and delete.
    */
   public static final String DOORBELL_SIP_NAME = "sipName";

   public static final String DOORBELL_TYPE = "type";
   
   public static final String DOORBELL_USERNAME = "username";
   
   public static final String DOORBELL_PASSWORD = "password";
   
   public static final String DOORBELL_SWITCH_CODE = "switchCode";
   
   public static final String DOORBELL_DEVICE_TYPE = "deviceType";
   
   public static final String DOORBELL_DOORLOCK = "doorlock";
   
   /**
    * This class represents one doorbell
    */
   public static class Doorbell implements Serializable{
      private static final long serialVersionUID = -6543484554572401294L;

      /**
       * Starts empty rather than null, so saveDoorbell's startsWith checks work on a fresh helios
       * object.
       */
      public String url = "";
      
      public String name;
      
      public String sipName;
      
      public DoorbellMeta.DoorbellType type;
      
      public String username;
      
      public String password;
      
      /** Starts as "" (no lock code), so the contact screen neither shows nor saves "null". */
      public String switchCode = "";
      
      public DoorbellMeta.DoorbellDeviceType deviceType;
      
      /**
       * Starting empty means a fresh doorbell saves an empty string here instead of SQL NULL.
       */
      public String doorlock = "";
      
      /**
       * Only make fills this. A new object keeps 0, which matches no autoincrement id, so
       * saveDoorbell inserts it.
       */
      public int _id;
      
      @Override
      public String toString() {
         return name;
      }

   }
   
   /**
    * Doorbell types
    * 
    */
   public enum DoorbellType {
      /**
       * Stored by ordinal (iHC 0, helios 1), so reordering these constants changes how existing
       * rows read back.
       */
      iHC,
      helios;
   }
   
   /**
    * Doorbell device types
    * 
    */
   public enum DoorbellDeviceType {
      /**
       * Also stored by ordinal, from doorbell2n 0 to mobile 3; new constants must go at the end to
       * keep stored rows' meaning.
       */
      doorbell2n,
      doorbellIpBold,
      doorbellDahua,
      mobile;

      /**
       * Matches without regard to case, so "IPBold" gives doorbellIpBold. Any other text falls
       * back to mobile, and a null type throws NullPointerException.
       */
      public static DoorbellDeviceType getDoorbellDeviceType(String type){
         if (type.equalsIgnoreCase("vto2000a"))
            return doorbellDahua;
         if (type.equalsIgnoreCase("ipbold"))
            return doorbellIpBold;
         if (type.equalsIgnoreCase("2n"))
            return doorbell2n;
         return mobile;
      }
   }
   
   /**
    * DoorbellMeta.Doorbell from cursor
    */
   public static DoorbellMeta.Doorbell make(Cursor c) {
      // Reads by position, so it fits only getAllDoorbell's order: url, name, sipName, type,
      // username, password, switchCode, _id, deviceType, doorlock.
      DoorbellMeta.Doorbell result = new DoorbellMeta.Doorbell();
      result.url = c.getString(0);
      result.name = c.getString(1);
      result.sipName = c.getString(2);
      result.type = DoorbellType.values()[c.getInt(3)];
      result.username = c.getString(4);
      result.password = c.getString(5);
      result.switchCode = c.getString(6);
      result._id = c.getInt(7);
      if (c.getColumnIndex(DOORBELL_DEVICE_TYPE) != -1) {
         result.deviceType = DoorbellDeviceType.values()[c.getInt(8)];
      }
      result.doorlock = c.getString(9);
      return result;
   } // make doorbell

   /**
    *  Doorbell device from sipName
    */
   public static Doorbell getDoorbell(String sipName) {
      // The projection omits _id, so from deviceType on the positions run one lower than in make,
      // and the result keeps _id 0.
      Cursor cursor = ITPMApplication
            .getResolver()
            .query(CONTENT_URI,
                  new String[] { DOORBELL_URL, DOORBELL_NAME, DOORBELL_SIP_NAME,
                        DOORBELL_TYPE, DOORBELL_USERNAME, DOORBELL_PASSWORD,
                        DOORBELL_SWITCH_CODE, DOORBELL_DEVICE_TYPE,
                        DOORBELL_DOORLOCK}, DOORBELL_SIP_NAME + "=?",
                        new String[] { String.valueOf(sipName) }, null);

      // Stays null when no row has this sipName; because the column is unique, at most one row can
      // match.
      DoorbellMeta.Doorbell result = null;
      if (cursor.moveToFirst()) {
         result = new DoorbellMeta.Doorbell();
         result.url = cursor.getString(0);
         result.name = cursor.getString(1);
         result.sipName = cursor.getString(2);
         result.type = DoorbellType.values()[cursor.getInt(3)];
         result.username = cursor.getString(4);
         result.password = cursor.getString(5);
         result.switchCode = cursor.getString(6);
         if (cursor.getColumnIndex(DOORBELL_DEVICE_TYPE) != -1) {
            result.deviceType = DoorbellDeviceType.values()[cursor.getInt(7)];
         }
         result.doorlock = cursor.getString(8);
      }

      cursor.close();

      return result;
   }// getDoorbell
   
   /**
    * Get all devices
    */
   public static CursorLoader getAllDoorbell(Context context) {

      // make reads this column order by position, so add new columns at the end or change make
      // along with it.
      return new CursorLoader(context, CONTENT_URI, new String[] {
            DoorbellMeta.DOORBELL_URL, DoorbellMeta.DOORBELL_NAME,
            DoorbellMeta.DOORBELL_SIP_NAME, DoorbellMeta.DOORBELL_TYPE,
            DoorbellMeta.DOORBELL_USERNAME, DoorbellMeta.DOORBELL_PASSWORD,
            DoorbellMeta.DOORBELL_SWITCH_CODE, DoorbellMeta._ID,
            DoorbellMeta.DOORBELL_DEVICE_TYPE, DoorbellMeta.DOORBELL_DOORLOCK}, null, null,
            null);
   }

   /**
    * Remove all doorbells from DB
    */
   public static void deleteAll(ContentResolver resolver) {
      resolver.delete(CONTENT_URI, null, null);

   }// deleteAll
   
   /**
    * Matches on name, so every row sharing that name gets these values, sipName included. A null
    * deviceType leaves the stored column unchanged.
    */
   public static void updateDoorbell(Doorbell doorbell){
      ContentValues v = new ContentValues();
      
      v.put(DoorbellMeta.DOORBELL_URL, doorbell.url);
      v.put(DoorbellMeta.DOORBELL_NAME, doorbell.name);
      v.put(DoorbellMeta.DOORBELL_SIP_NAME, doorbell.sipName);
      v.put(DoorbellMeta.DOORBELL_TYPE, doorbell.type.ordinal());
      v.put(DoorbellMeta.DOORBELL_USERNAME, doorbell.username);
      v.put(DoorbellMeta.DOORBELL_PASSWORD, doorbell.password);
      v.put(DoorbellMeta.DOORBELL_SWITCH_CODE, doorbell.switchCode);
      v.put(DoorbellMeta.DOORBELL_DOORLOCK, doorbell.doorlock);

      if (doorbell.deviceType != null) {
         v.put(DoorbellMeta.DOORBELL_DEVICE_TYPE, doorbell.deviceType.ordinal());
      }

      ITPMApplication
            .getResolver()
            .update(
                  CONTENT_URI,
                  v,
                  DoorbellMeta.DOORBELL_NAME + "=?",
                  new String[] { String.valueOf(doorbell.name) });
   }
   
   /**
    * Updates the row with this _id, or inserts when none matched; null when the insert fails.
    * type must be non-null.
    */
   public static Uri saveDoorbell(Doorbell deviceConnection) {
      // Stays the bare table URI when the update below matches a row.
      Uri result = CONTENT_URI;
      // Fill parameters
      ContentValues v = new ContentValues();
      switch (deviceConnection.type) {
      case helios:
         if (!deviceConnection.url.startsWith("http://")
         && !deviceConnection.url.startsWith("rtsp://")) {
            deviceConnection.url = "http://" + deviceConnection.url
                  + "/api/camera/snapshot?width=640&height=480&source=internal";
         }
         break;
      }
      v.put(DoorbellMeta.DOORBELL_URL, deviceConnection.url);
      v.put(DoorbellMeta.DOORBELL_NAME, deviceConnection.name);
      v.put(DoorbellMeta.DOORBELL_SIP_NAME, deviceConnection.sipName);
      v.put(DoorbellMeta.DOORBELL_TYPE, deviceConnection.type.ordinal());
      v.put(DoorbellMeta.DOORBELL_USERNAME, deviceConnection.username);
      v.put(DoorbellMeta.DOORBELL_PASSWORD, deviceConnection.password);
      v.put(DoorbellMeta.DOORBELL_SWITCH_CODE, deviceConnection.switchCode);
      v.put(DoorbellMeta.DOORBELL_DOORLOCK, deviceConnection.doorlock);

      if (deviceConnection.deviceType != null) {
         v.put(DoorbellMeta.DOORBELL_DEVICE_TYPE, deviceConnection.deviceType
               .ordinal());
      }

      // Update existing row, insert when none matched
      try {
         // A new Doorbell with _id 0 matches nothing here, so it falls through to insert, whose
         // row URI or null becomes the result.
         if (ITPMApplication.getResolver().update(CONTENT_URI, v, DoorbellMeta._ID + "=" + deviceConnection._id, null) == 0) {
            result = ITPMApplication.getResolver().insert(CONTENT_URI, v);
         }
      } catch (SQLiteConstraintException e) {
         // Reached when the update breaks the unique sipName. An insert returns the new row's URI,
         // or null when it fails (a duplicate sipName); an update returns the bare table URI.
         result = ITPMApplication.getResolver().insert(CONTENT_URI, v);
      }

      // return uri
      return result;
   }

   /**
    * A null sipName becomes the text "null" through String.valueOf, so it matches only a row
    * stored with that text.
    */
   public static void delete(String sipName) {
      ITPMApplication
            .getResolver()
            .delete(CONTENT_URI,
                  DoorbellMeta.DOORBELL_SIP_NAME + "=?",
                  new String[] { String.valueOf(sipName) });
   }
   
   
}
