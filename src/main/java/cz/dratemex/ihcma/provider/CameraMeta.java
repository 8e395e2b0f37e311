/*
 * Maps cameras to and from the provider's cameras table and defines the Camera object that is
 * passed between screens. Each row holds a name, credentials, the MJPEG video address, a stream
 * address and six control strings for left, right, up, down and zoom. insertCamera writes these as
 * ContentValues, and each getter copies a cursor row back field by field. Camera is also
 * Parcelable: it writes the stored fields in a fixed order that its Parcel constructor reads back,
 * while the recording state and view references exist only in memory.
 */
package cz.dratemex.ihcma.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.widget.VideoView;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.view.CameraRTSPView;
import cz.dratemex.ihcma.view.MjpegView;

import java.lang.ref.WeakReference;

public class CameraMeta implements BaseColumns {
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.elko.cameraMeta";

	public static final Uri CONTENT_URI = Uri
	.parse("content://cz.dratemex.ihcma.provider.databaseProvider/cameras");

	  private static final String RIGHT = "right";
	  private static final String LEFT = "left";
	  private static final String DOWN = "down";
	  private static final String UP = "up";
	  private static final String ZOOM_IN = "zoom_in";	  
	  private static final String ZOOM_OUT = "zoom_out";
	  private static final String MJPEG_URL = "mjpeg_url";
	  private static final String NAME = "name";
	  private static final String USER_NAME = "user_name";
	  private static final String PASSWORD = "password";
	  private static final String STREAM = "stream";

	/**
	 * Insert new camera
	 */
	public static void insertCamera(ContentResolver resolver, Camera camera){

		ContentValues resultValues = new ContentValues();
		// The video field is stored under mjpeg_url and recordUrl under stream; getCamera(String)
		// finds cameras by that stream column.
		resultValues.put(MJPEG_URL, camera.video);
		resultValues.put(NAME, camera.name);
		resultValues.put(USER_NAME, camera.username);
		resultValues.put(PASSWORD, camera.password);
		resultValues.put(STREAM, camera.recordUrl);
		resultValues.put(LEFT, camera.left);
		resultValues.put(RIGHT, camera.right);
		resultValues.put(DOWN, camera.down);
		resultValues.put(UP, camera.up);
		resultValues.put(ZOOM_IN, camera.zoomIn);
		resultValues.put(ZOOM_OUT, camera.zoomOut);
				
		resolver.insert(CONTENT_URI, resultValues);
	}
	
	 public static Camera[] getAllCameras(ContentResolver resolver) {
		 // The projection order fixes the indexes read below: UP is index 6 and DOWN is 7, even
		 // though insert puts DOWN first; reordering the list means updating every getString call
		 // in the three readers.
		 Cursor cursor = resolver.query(CONTENT_URI,
		        new String[] {NAME, USER_NAME, PASSWORD,
		          STREAM, LEFT, RIGHT, UP, DOWN, ZOOM_IN, ZOOM_OUT, MJPEG_URL, BaseColumns._ID}, null, null, null);
		 
		 // Sized from the row count before iterating, so an empty table gives a zero-length array.
		 Camera[] cameras = new Camera[cursor.getCount()];
		 
		 try {
		     
			
			  if (cursor.moveToFirst()) {
		        int i = 0;
		        do {
		          Camera camera = new Camera();
		          camera.name = cursor.getString(0);
		          camera.username = cursor.getString(1);
		          camera.password = cursor.getString(2);
		          camera.recordUrl = cursor.getString(3);
		          camera.left = cursor.getString(4);
		          camera.right = cursor.getString(5);
		          camera.up = cursor.getString(6);
		          camera.down = cursor.getString(7);
		          camera.zoomIn = cursor.getString(8);
		          camera.zoomOut = cursor.getString(9);
		          camera.video = cursor.getString(10);
		          camera.id = cursor.getInt(11);
		          cameras[i++] = camera;
		        } while (cursor.moveToNext());		        
		      }
		 } finally {
		      cursor.close();
		 }
		 return cameras;
		}
	 
	 public static Camera getCamera(String stream) {

		 // Uses the application-wide resolver instead of a parameter and binds the stream value as
		 // a selection argument.
		 Cursor cursor = ITPMApplication.getResolver().query(CONTENT_URI,
			        new String[] {NAME, USER_NAME, PASSWORD,
			          STREAM, LEFT, RIGHT, UP, DOWN, ZOOM_IN, ZOOM_OUT, MJPEG_URL, BaseColumns._ID}, "stream=?", new String[]{stream}, null);
		 
		 // Created before the query result is checked, so when no row matches the caller gets a
		 // Camera with null strings and id 0 rather than null; if several rows match, only the
		 // first is copied.
		 Camera camera = new Camera();
		 
		 try {			  
			  if (cursor.moveToFirst()) {

		          camera.name = cursor.getString(0);
		          camera.username = cursor.getString(1);
		          camera.password = cursor.getString(2);
		          camera.recordUrl = cursor.getString(3);
		          camera.left = cursor.getString(4);
		          camera.right = cursor.getString(5);
		          camera.up = cursor.getString(6);
		          camera.down = cursor.getString(7);
		          camera.zoomIn = cursor.getString(8);
		          camera.zoomOut = cursor.getString(9);
		          camera.video = cursor.getString(10);
		          camera.id = cursor.getInt(11); 
		      }
		 } finally {
		      cursor.close();
		 }
		 return camera;
		}
	 
	 public static Camera getCamera(ContentResolver resolver, long id){
		 Cursor cursor = resolver.query(CONTENT_URI,
			        new String[] {NAME, USER_NAME, PASSWORD,
			          STREAM, LEFT, RIGHT, UP, DOWN, ZOOM_IN, ZOOM_OUT, MJPEG_URL, BaseColumns._ID}, "_id=" + id, null, null);
		 
		 Camera camera = new Camera();
		 
		 try {			  
			  if (cursor.moveToFirst()) {

		          camera.name = cursor.getString(0);
		          camera.username = cursor.getString(1);
		          camera.password = cursor.getString(2);
		          camera.recordUrl = cursor.getString(3);
		          camera.left = cursor.getString(4);
		          camera.right = cursor.getString(5);
		          camera.up = cursor.getString(6);
		          camera.down = cursor.getString(7);
		          camera.zoomIn = cursor.getString(8);
		          camera.zoomOut = cursor.getString(9);
		          camera.video = cursor.getString(10);
		          camera.id = cursor.getInt(11); 
		      }
		 } finally {
		      cursor.close();
		 }
		 return camera;
	 }
	 
		public static void deleteAll(ContentResolver resolver) {
			resolver.delete(CONTENT_URI, null, null);
		}
	
	public static class Camera implements Parcelable{

		public String name;
		public String username;
		public String password;
		public String video;
		public String recordUrl;
		public String left;
		public String right;
		public String up;
		public String down;
		public String zoomIn;
		public String zoomOut;
		public int id;
		
		/**
		 * Runtime-only state: these fields are neither stored in the table nor written to the
		 * parcel, so they reset after a reload or a parcel round trip.
		 */
		public boolean isRecording;
		public int recordingTime;
		public WeakReference<MjpegView> view2;
		public CameraRTSPView viewCameraRTSP;
		public VideoView view;
		public int videoMode;

		/**
		 * CameraCreator is an inner class of CameraMeta, so an outer instance has to be created
		 * just to construct it.
		 */
		public static final Parcelable.Creator<Camera> CREATOR = new CameraMeta().new CameraCreator();
		
		public Camera(){
			isRecording = false;
			recordingTime = 0;
		}
		
		  /**
		   * Must read in exactly the order writeToParcel writes: recordUrl, the six control
		   * strings, username, password, video, name, then id.
		   */
		  public Camera(Parcel in) {
			recordUrl = in.readString();
			left = in.readString();
			right = in.readString();
			down = in.readString();
			up = in.readString();
			zoomIn = in.readString();
			zoomOut = in.readString();
			username = in.readString();
			password = in.readString();
			video = in.readString();
			name = in.readString();
			id = in.readInt();
		  }
		  
		  @Override
		  public String toString(){
			  return name;
		  }

		@Override
		public int describeContents() {
			// Zero because the parcel carries only strings and an int, with no file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			
			// This order is the format shared with Camera(Parcel); a new field must be added at
			// the same position in both places or every later field is read into the wrong slot.
			out.writeString(recordUrl);
			out.writeString(left);
			out.writeString(right);
			out.writeString(down);
			out.writeString(up);
			out.writeString(zoomIn);
			out.writeString(zoomOut);
			out.writeString(username);
			out.writeString(password);
			out.writeString(video);
			out.writeString(name);
			out.writeInt(id);

		}
		
	}
	
	  public class CameraCreator implements Parcelable.Creator<Camera> {
		    @Override
		    public Camera createFromParcel(Parcel in) {
		      return new Camera(in);
		    }

		    @Override
		    public Camera[] newArray(int size) {
		      return new Camera[size];
		    }
		  }
}
