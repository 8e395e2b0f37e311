/*
 * Stores and loads camera devices in the provider's camera_devices table, where each device is a
 * name plus a group of camera ids. The ids are packed into one comma-separated text column on
 * insert and split back into a long array on read. The device type comes from that text: camera
 * for one id, cameras for several. Every method works directly on the ContentResolver passed in,
 * and no state is kept between calls.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.dratemex.ihcma.common.DeviceType;

public class CameraDeviceMeta implements BaseColumns {
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elko.cameraDeviceMeta";

	public static final Uri CONTENT_URI = Uri
	.parse("content://cz.dratemex.ihcma.provider.databaseProvider/camera_devices");
	
	  private static final String NAME = "name";
	  private static final String CAMERA_IDS = "camera_ids";
	 
	/**
	 * Return all saved devices
	 */
	public static CameraDevice[] getAllCameraDevices(ContentResolver resolver){
		

		 // Columns are read by position below, so index 0 is _id, 1 is the name and 2 is the
		 // packed id list; changing this projection means changing those indexes.
		 Cursor cursor = resolver.query(CONTENT_URI,
			        new String[] {BaseColumns._ID,
			        		NAME, CAMERA_IDS}, null, null, null);
		 
		 // The array is sized to the row count before iterating and filled in cursor order; with
		 // no rows it is returned empty and the do-while never runs.
		 CameraDevice[] devices = new CameraDevice[cursor.getCount()];		
		 try {
		      if (cursor.moveToFirst()) {
		    	int i = 0;
		        do {
		        	
		        String cameraIDs = cursor.getString(2);
		        CameraDevice newDevice;
		        // A comma marks a multi-camera row: insert writes "7" for one id but "7,9," for
		        // two, so any stored comma means more than one id.
		        if(cameraIDs.contains(",")){
		        	newDevice = new CameraDevice(DeviceType.cameras, cursor.getString(1));
		        } else {
		        	newDevice = new CameraDevice(DeviceType.camera, cursor.getString(1));
		        }
		     
		        // String.split drops trailing empty strings, so "7,9," gives ["7","9"] and "7"
		        // gives ["7"].
		        String[] idsArray = cameraIDs.split(",");
		        
		        newDevice.id = cursor.getInt(0);
		        
		        newDevice.cameraIds = new long[idsArray.length];
		        for(int k = 0; k < idsArray.length; k++){
		        	newDevice.cameraIds[k] = Long.valueOf(idsArray[k]);
		        }
		        if(newDevice.cameraIds.length == 1){
		        	newDevice.isSingle = true;
		        }
		        	devices[i] = newDevice;
		        	i++;
		        } while (cursor.moveToNext());		        
		 }
		 } finally {
			      // Closed in finally so the cursor is released even if parsing an id throws.
			      cursor.close();
		 }
		 return devices;
	}
	
	public static Uri insertCameraDevice(ContentResolver resolver, CameraDevice device){
		ContentValues resultValues = new ContentValues();
		resultValues.put(NAME, device.name);

		String cameraIDs = new String();
		
		// A single id is stored bare, while several ids each get a trailing comma; the reader
		// relies on that comma to pick the cameras type.
		if(device.cameraIds.length == 1){
			cameraIDs = String.valueOf(device.cameraIds[0]);
		} else {
			for (long cameraId : device.cameraIds) {
				cameraIDs = cameraIDs.concat(String.valueOf(cameraId)).concat(",");
			}
		}
		
		resultValues.put(CAMERA_IDS, cameraIDs);

		Uri newUri = resolver.insert(CONTENT_URI, resultValues);
		return newUri;
	}
	
	public static void deleteCameraDevice(ContentResolver resolver, int id){
		resolver.delete(CONTENT_URI, "_id=" + id, null);
	}
	
	public static void deleteAllCameraDevices(ContentResolver resolver){
		resolver.delete(CONTENT_URI, null, null);
	}
	
	public static class CameraDevice extends BaseDevice.Device {

		  public long[] cameraIds;
		  public boolean isSingle;

		  public CameraDevice(DeviceType type, String devName) {
		    super(type, devName);
		  }
		  
		  @Override
		  public String toString(){
			  return name;
		  }
		  
		  /**
		   * Picks the type from the array length alone, the same rule the reader applies to the
		   * stored text.
		   */
		  public static CameraDevice makeNewDevice(long[] cameraIds, String name){
			  
			  DeviceType type;
			  if(cameraIds.length == 1){
				  type = DeviceType.camera;
			  } else {
				  type = DeviceType.cameras;
			  }
				  
			  CameraDevice device = new CameraDevice(type, name);
			  device.cameraIds = cameraIds;
			  return device;
		  }
		}
}
