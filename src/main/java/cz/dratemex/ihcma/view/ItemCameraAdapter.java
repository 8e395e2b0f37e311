/*
 * Supplies camera rows to a list: a row is inflated once, its child views are cached in a
 * ViewHolder kept as the row's tag, and each getView call rebinds that row to the Camera at the
 * given position. The bound Camera is set as the tag of the image and of both containers, so the
 * views handed to the injected click listener carry their camera. Image loading is delegated to
 * the BitmapManager, whose placeholder is set once in the constructor. Recording state picks the
 * start or stop button drawable and shows elapsed time formatted through one static Calendar.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.network.BitmapManager;
import cz.dratemex.ihcma.provider.CameraMeta;

import java.util.ArrayList;
import java.util.Calendar;

public class ItemCameraAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<CameraMeta.Camera> mCameras;
    /**
     * Holds only the holder from the most recent getView call; per-row holders live in each row's
     * tag.
     */
    private ViewHolder holder;
    private BitmapManager mManager;
    private View.OnClickListener mListener;
    private View.OnTouchListener mTouchListener;
    /**
     * Static, so every adapter instance shares it; getView sets its time immediately before
     * formatting, so its value is only meaningful right after that call.
     */
    private static final Calendar c = Calendar.getInstance(); 
    
    public ItemCameraAdapter(LayoutInflater inflater, ArrayList<CameraMeta.Camera> cameras, Context c, BitmapManager manager, View.OnClickListener mListener, View.OnTouchListener listener) {
        this.mInflater = inflater;
        this.mCameras = cameras;
        this.mManager = manager;
        this.mListener = mListener;
        this.mTouchListener = listener;
        
        // The placeholder is decoded once here, before any loadBitmap call from getView.
        mManager.setPlaceholder(BitmapFactory.decodeResource(c.getResources(), R.drawable.overview_kamera_off));
    }

    @Override
    public int getCount() {
        return mCameras.size();
    }

    @Override
    public Object getItem(int position) {
        return mCameras.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Listeners are attached only when a row is first inflated; recycled rows keep them and
    	// get their holder back from the tag.
    	if(convertView == null) {
    		convertView = mInflater.inflate(R.layout.item_camera, parent, false);
    		holder = new ViewHolder();
    		holder.button = (ImageView) convertView.findViewById(R.id.itemCameraBtn);
    		holder.name = (TextView) convertView.findViewById(R.id.itemCameraName);
    		holder.recordTime = (TextView) convertView.findViewById(R.id.itemCameraRecordingTime);
    		holder.image = (ImageView) convertView.findViewById(R.id.itemCameraMjpegview);
    		holder.rtspImage = (ImageView) convertView.findViewById(R.id.itemCameraOko);
    		holder.controlContainer = (RelativeLayout) convertView.findViewById(R.id.cameraControlContainer);
    		holder.viewContainer = (FrameLayout) convertView.findViewById(R.id.cameraViewContainer);
    		holder.controlContainer.setOnClickListener(mListener);
    		holder.viewContainer.setOnClickListener(mListener);
    		holder.rtspImage.setOnTouchListener(mTouchListener);
            convertView.setOnTouchListener(mTouchListener);
    	    convertView.setTag(holder);
    	}
    	else {
    	    holder = (ViewHolder) convertView.getTag();
    	}
    	CameraMeta.Camera obj = (CameraMeta.Camera) getItem(position);
    	if(obj.video.startsWith("http://") || !obj.recordUrl.startsWith("rtsp://")) {
    	    holder.rtspImage.setVisibility(View.INVISIBLE);
    	}
    	else {
    	    holder.rtspImage.setVisibility(View.VISIBLE);
    	}
    	// The image view carries its Camera as tag while the manager loads into it; a recycled row
    	// gets the new camera before loading starts.
    	holder.image.setTag(obj);
    	mManager.loadBitmap(obj, holder.image);
    	
    	holder.name.setText(obj.name);
    	holder.viewContainer.setTag(obj);
    	holder.controlContainer.setTag(obj);
    	if(obj.isRecording) {
    		// recordingTime is scaled from seconds to milliseconds and the zone offset is removed
    		// so local fields read the elapsed time: 3725 s gives hour 1, minute 2, second 5,
    		// shown as 01:02:05.
    		c.setTimeInMillis((obj.recordingTime * 1000)-c.get(Calendar.ZONE_OFFSET));
    			holder.button.setImageResource(R.drawable.item_camera_btn_stop);
    			holder.recordTime.setVisibility(View.VISIBLE);
    			holder.recordTime.setText(ITPMApplication.getStringValue(R.string.cameraRecordingTime) + " " + getTime(c));
    	}
    	else {
    		holder.button.setImageResource(R.drawable.item_camera_btn_start);
    		holder.recordTime.setVisibility(View.INVISIBLE);
    	}
        return convertView;
    }
    
    /**
     * Joins hour, minute and second as HH:MM:SS; Calendar.HOUR is the 0–11 field, so the hours
     * part wraps every 12 hours.
     */
    private String getTime(Calendar c) {
    	return formatTimeValue(c.get(Calendar.HOUR)) + ":" + formatTimeValue(c.get(Calendar.MINUTE)) + ":" + formatTimeValue(c.get(Calendar.SECOND));
    }
    
    /**
     * Pads single digits only: 5 gives "05", 12 gives "12".
     */
    private String formatTimeValue(int time) {
    	return (time < 10 ? "0"+time : time+"");
    }
    
    /**
     * Caches a row's child views so findViewById runs once per inflated row.
     */
    class ViewHolder {
    	public ImageView button;
    	public TextView name, recordTime;
    	public ImageView image, rtspImage;
    	public RelativeLayout controlContainer;
    	public FrameLayout viewContainer;
    }
}
