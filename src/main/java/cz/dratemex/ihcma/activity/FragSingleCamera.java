package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.view.CameraRTSPView;
import cz.dratemex.ihcma.view.MjpegView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragSingleCamera extends FragCameraRoot implements ActivityCamera.RecordListener
{
	public ViewSwitcher switcher;
	
	/**
	 * Packs the cameras into the arguments under "cameraIds"; only the first one is displayed.
	 */
	public static FragSingleCamera newFragSingleCamera(ArrayList<CameraMeta.Camera> cameras)
	{
    	FragSingleCamera fragSingleCamera = new FragSingleCamera();
        
        Bundle args = new Bundle();
        args.putParcelableArrayList("cameraIds", cameras);
        fragSingleCamera.setArguments(args);
        
		return fragSingleCamera;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.frag_single_camera, container, false);

		// Every button uses this fragment as its click listener.
		rootView.findViewById(R.id.cameraCancelBtn).setOnClickListener(this);
		rootView.findViewById(R.id.cameraRecBtn).setOnClickListener(this);
		rootView.findViewById(R.id.cameraLeftBtn).setOnClickListener(this);
		rootView.findViewById(R.id.cameraUpBtn).setOnClickListener(this);
		rootView.findViewById(R.id.cameraDownBtn).setOnClickListener(this);
		rootView.findViewById(R.id.cameraRightBtn).setOnClickListener(this);
		rootView.findViewById(R.id.cameraZoomOutBtn).setOnClickListener(this);
		rootView.findViewById(R.id.cameraZoomInBtn).setOnClickListener(this);
		rootView.findViewById(R.id.cameraViewModeBtn).setOnClickListener(this);
		

		// Use the first camera
		mCamera = this.mCameras.get(0);
		
		switcher = (ViewSwitcher) rootView.findViewById(R.id.videoSwitcher);
		
		if(!mCamera.video.startsWith("http://") && mCamera.recordUrl.startsWith("rtsp://")){
			switcher.showNext();
			FrameLayout f = (FrameLayout) rootView.findViewById(R.id.cameraView);
			if (f != null) {
				f.setVisibility(View.VISIBLE);
				
				CameraRTSPView camera_view = new CameraRTSPView(rootView, this.getActivity(), f, mCamera);
				camera_view.init();
				// Stored on the camera so that onStart, onStop and onDestroy can reach the player.
				mCamera.viewCameraRTSP = camera_view;
				f.setOnTouchListener(this);
				f.setTag(mCamera);
			}
		} else {
			MjpegView video = (MjpegView) rootView.findViewById(R.id.video);
			video.setOnTouchListener(this);
			// Held weakly; onResume and onPause dereference it on the MJPEG path.
			mCamera.view2 = new WeakReference<MjpegView>(video);
			video.setTag(mCamera);
		}
		
		return rootView;
	}
	
    @Override
    public void onResume() {
		
        super.onResume();
        
        // The mode resets to the default on every resume, and the mode button icon follows it.
        mCamera.videoMode = getDefaultVideoMode();
        
        if(mCamera.video.startsWith("http://") || !mCamera.recordUrl.startsWith("rtsp://")){
			MjpegView v = mCamera.view2.get();
			v.setSource(mCamera, mCamera.videoMode, MjpegView.MjpegMode.classic, getActivity().getApplicationContext());
		}
        
		ImageView view = (ImageView)getView().findViewById(R.id.cameraViewModeBtn);
		setVideoModeIcon(view, mCamera.videoMode);
    }
    
    
    @Override
    public void onStart() {
    	super.onStart();
    	
        if(!mCamera.video.startsWith("http://") && mCamera.recordUrl.startsWith("rtsp://")){
    		CameraRTSPView cameraView = mCamera.viewCameraRTSP;
    		if (cameraView != null) {
    			cameraView.onStart();
    			// onStart runs before onResume, so the mode applied here is whatever the camera
    			// held before onResume assigns the default.
    			cameraView.setVideoMode(mCamera.videoMode);
    		}
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
        // Uses the same condition as onResume, so playback started there is stopped here.
        if(mCamera.video.startsWith("http://") || !mCamera.recordUrl.startsWith("rtsp://")){
			MjpegView v = mCamera.view2.get();
			v.stopPlayback();
		}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
        if(!mCamera.video.startsWith("http://") && mCamera.recordUrl.startsWith("rtsp://")){
			CameraRTSPView cameraView = mCamera.viewCameraRTSP;
			if (cameraView != null) {
				cameraView.onStop();
			}
		}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if(!mCamera.video.startsWith("http://") && mCamera.recordUrl.startsWith("rtsp://")){
			CameraRTSPView cameraView = mCamera.viewCameraRTSP;
			if (cameraView != null) {
				cameraView.onDestroy();
			}
		}
    }
    
	@Override
	public void showMenu() {
		
		// Get the root view
		View view = getView();
		// If the view does not exist yet or has been destroyed, nothing changes and mShowed keeps
		// its value.
		if (view == null) {
			return;
		}
		
		view.findViewById(R.id.cameraMenuTopContainer).setVisibility(View.VISIBLE);
		view.findViewById(R.id.cameraMenuBottomContainer).setVisibility(View.VISIBLE);
		view.findViewById(R.id.cameraViewModeBtn).setVisibility(View.VISIBLE);
		
		mShowed = true;
	}
	
	
	@Override
	public void hideMenu() {
		
		// Get the root view
		View view = getView();
		if (view == null) {
			return;
		}
		
		view.findViewById(R.id.cameraMenuTopContainer).setVisibility(View.GONE);
		view.findViewById(R.id.cameraMenuBottomContainer).setVisibility(View.GONE);
		view.findViewById(R.id.cameraViewModeBtn).setVisibility(View.GONE);
		
		mShowed = false;
	}
	
	
	@Override
	public void onRecordEvent(final String error, final boolean start) {
		
		// Stored before the activity check, so the camera keeps its recording state even when
		// there is no UI left to update. The toggle is set through runOnUiThread, so the caller's
		// thread does not matter.
		mCamera.isRecording = start;
		
		if (getActivity() == null) {
			return;
		}
		
		// Run on the UI thread
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Get the root view
				View view = getView();
				if (view == null) {
					return;
				}
				
				ToggleButton recordBtn = (ToggleButton)view.findViewById(R.id.cameraRecBtn);
				recordBtn.setChecked(mCamera.isRecording);
			}
		});
	}
}
