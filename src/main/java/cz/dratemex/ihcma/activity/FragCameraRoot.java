/*
 * Base fragment for camera screens, which reads its cameras from the "cameraIds" argument.
 * Touching a camera view records that camera and shows the control menu. Any touch or button press
 * restarts a 3-second timer that hides the menu again. Buttons send move, zoom and record requests
 * through the host activity's CameraEventListener or cycle the video mode. A long press replaces
 * the container with a single-camera fragment on the back stack. Subclasses supply showMenu and
 * hideMenu.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.provider.CameraMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class FragCameraRoot extends Fragment implements View.OnTouchListener,
        View.OnClickListener {
    protected CameraEventListener mCameraEvent;
    protected List<CameraMeta.Camera> mCameras;
    protected CameraMeta.Camera mCamera;
    protected boolean mShowed;
    protected Handler mHandler = new Handler();
    GestureDetector mGestureDetector;
    /**
     * -1 means the preference has not been read yet; getDefaultVideoMode caches the value here
     * after the first read.
     */
    private int videoMode = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CameraEventListener, otherwise this cast throws.
        mCameraEvent = (CameraEventListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, this early return leaves mCameras and the gesture detector null.
        if (getArguments() == null) return;
        mCameras = getArguments().getParcelableArrayList("cameraIds");
        mGestureDetector = new GestureDetector(new MyGestureListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending hide so that it does not run while the fragment is paused.
        mHandler.removeCallbacks(hideMenuRunnable);
    }

    protected final Runnable hideMenuRunnable = new Runnable() {
        @Override
        public void run() {
            hideMenu();
        }
    };

    @Override
    public void onClick(View v) {
        // Every button press restarts the 3-second hide countdown.
        mHandler.removeCallbacks(hideMenuRunnable);
        mHandler.postDelayed(hideMenuRunnable, 3000);
        switch (v.getId()) {
            case R.id.cameraViewModeBtn:
                ImageView viewModeBtn = (ImageView) v;
                // cycle video mode: standard (1) -> auto (4) -> max (8) -> standard
                switch (mCamera.videoMode) {
                    // Any mode other than 1, 4 or 8 is left unchanged, but it is still pushed to
                    // the view below.
                    case 1:
                        viewModeBtn.setImageResource(R.drawable.camera_video_mode_auto_btn);
                        mCamera.videoMode = 4;
                        break;
                    case 4:
                        viewModeBtn.setImageResource(R.drawable.camera_video_mode_max_btn);
                        mCamera.videoMode = 8;
                        break;
                    case 8:
                        viewModeBtn.setImageResource(R.drawable.camera_video_mode_standard_btn);
                        mCamera.videoMode = 1;
                        break;
                }
                // The RTSP view takes the new mode when it exists; otherwise it goes to the view
                // held by view2.
                if (mCamera.viewCameraRTSP != null) {
                    mCamera.viewCameraRTSP.setVideoMode(mCamera.videoMode);
                } else {
                    mCamera.view2.get().setVideoMode(mCamera.videoMode);
                }
                break;
            case R.id.cameraRightBtn:
                mCameraEvent.onCameraBtnEvent(mCamera.right, mCamera.username, mCamera.password);
                break;
            case R.id.cameraLeftBtn:
                mCameraEvent.onCameraBtnEvent(mCamera.left, mCamera.username, mCamera.password);
                break;
            case R.id.cameraUpBtn:
                mCameraEvent.onCameraBtnEvent(mCamera.up, mCamera.username, mCamera.password);
                break;
            case R.id.cameraDownBtn:
                mCameraEvent.onCameraBtnEvent(mCamera.down, mCamera.username, mCamera.password);
                break;
            case R.id.cameraZoomInBtn:
                mCameraEvent.onCameraBtnEvent(mCamera.zoomIn, mCamera.username, mCamera.password);
                break;
            case R.id.cameraZoomOutBtn:
                mCameraEvent.onCameraBtnEvent(mCamera.zoomOut, mCamera.username, mCamera.password);
                break;
            case R.id.cameraRecBtn:
                // Passes the current recording flag so that the listener can decide whether to
                // start or stop.
                mCameraEvent.onCameraRecordEvent(mCamera.recordUrl, mCamera.isRecording);
                break;
            case R.id.cameraCancelBtn:
                getActivity().finish();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // mCamera is set from the touched view's tag, and button presses and the long press act on
        // this camera.
        mCamera = (CameraMeta.Camera) v.getTag();
        // The gesture detector is handed every touch (the touch is kept, so that the lift comes
        // too) and tells a long press from a tap.
        mGestureDetector.onTouchEvent(event);
        // While the menu is already shown, the touch is consumed without restarting the hide
        // timer.
        if (mShowed) {
            return true;
        }
        showMenu();
        mHandler.removeCallbacks(hideMenuRunnable);
        mHandler.postDelayed(hideMenuRunnable, 3000);
        return true;
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Opens the touched camera by itself. The transaction is added to the back stack, so
            // Back returns to the previous layout.
            ArrayList<CameraMeta.Camera> camera = new ArrayList<CameraMeta.Camera>();
            camera.add(mCamera);
            FragSingleCamera fragSingleCamera = FragSingleCamera.newFragSingleCamera(camera);
            HashMap rtspTagMap = new HashMap();
            rtspTagMap.put(camera.get(0).recordUrl, fragSingleCamera);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.cameraFragContainer, fragSingleCamera).addToBackStack("multipleVideo");
            ft.commit();
        }
    }

    abstract void showMenu();

    abstract void hideMenu();

    public interface CameraEventListener {
        void onCameraBtnEvent(String executeAddress, String username, String password);

        void onCameraRecordEvent(String recordUrl, boolean isRecording);
    }

    /**
     * The preference is read only once; "8" is used when it is unset. A non-numeric value makes
     * Integer.valueOf throw.
     */
    protected int getDefaultVideoMode() {
        Log.e("video Mode", videoMode + "");
        if (videoMode == -1) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String mode = SP.getString(getString(R.string.videoPref), "8");
            videoMode = Integer.valueOf(mode);
        }
        return videoMode;
    }

    protected void setVideoModeIcon(ImageView resetVideoView, int videoMode) {
        // A mode other than 1, 4 or 8 leaves the current icon as it is.
        switch (videoMode) {
            case 1:
                resetVideoView.setImageResource(R.drawable.camera_video_mode_standard_btn);
                break;
            case 4:
                resetVideoView.setImageResource(R.drawable.camera_video_mode_auto_btn);
                break;
            case 8:
                resetVideoView.setImageResource(R.drawable.camera_video_mode_max_btn);
                break;
        }
    }
}
