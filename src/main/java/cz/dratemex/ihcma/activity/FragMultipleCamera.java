package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import android.widget.VideoView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.view.CameraRTSPView;
import cz.dratemex.ihcma.view.MjpegView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Zobrazuje nekolik kamer najednou, po dvojicich pod sebou.
 */
public class FragMultipleCamera extends FragCameraRoot implements ActivityCamera.RecordListener {

    /**
     * Inflated once in onCreateView and then moved between tiles. A view can have only one parent,
     * so it must be detached in hideMenu before showMenu adds it elsewhere.
     */
    private RelativeLayout menu; // zde se shovava menu
    /**
     * Remembered so that hideMenu can switch off the highlight it set. It is null until the first
     * showMenu, and hideMenu returns early in that case.
     */
    private CameraMeta.Camera lastTouchedCamera; // kamera, u ktere bylo naposledy zobrazeno menu

    // staticka factory metoda
    public static FragMultipleCamera newFragMultipleCamera(ArrayList<CameraMeta.Camera> cameras) {
        FragMultipleCamera fragCamera = new FragMultipleCamera();
        Bundle b = new Bundle();
        // The camera objects themselves travel as parcelables under the key "cameraIds". The code
        // that reads the arguments must use the same key.
        b.putParcelableArrayList("cameraIds", cameras);
        fragCamera.setArguments(b);
        return fragCamera;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_multi_camera, container, false);

        LinearLayout screen = (LinearLayout) v;
        // videa ukladam do radku po dvou
        int colums = (int) Math.round(mCameras.size() / 2d);
        float weight = 0;
        int layoutParams = 0;
        // A single group fills the whole height. With more groups each gets height 0 and weight
        // 0.5, so two groups share the space equally.
        if (colums == 1) {
            weight = 1;
            layoutParams = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            weight = .5f;
            layoutParams = 0;
        }

        RelativeLayout videoCon = null; // kontejner kazdeho jednotliveho videa
        for (int i = 0; i < colums; i++) {
            LinearLayout ll = new LinearLayout(getActivity());
            ll.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    layoutParams, weight));
            // With a weight sum of 1, the tiles' own weights act as fractions of the group.
            ll.setWeightSum(1);
            ll.setGravity(Gravity.CENTER);
            int offset = i * 2;
            // Visits the two camera indices of group i, for example 2 and 3 when i is 1.
            for (int j = offset + 0; j < offset + 2; j++) {
                // With an odd count, the last group has only one camera, so the loop stops at the
                // end of the list.
                if (j == mCameras.size()) { break; }

                videoCon = (RelativeLayout)inflater.inflate(R.layout.frag_multi_camera_view, ll, false);
                // Only indices 0 to 3 get fixed ids. showMenu relies on these ids to find a tile's
                // neighbour.
                switch (j) {
                    case 0:
                        videoCon.setId(R.id.firstVideo);
                        break;
                    case 1:
                        videoCon.setId(R.id.secondVideo);
                        break;
                    case 2:
                        videoCon.setId(R.id.thirdVideo);
                        break;
                    case 3:
                        videoCon.setId(R.id.fourthVideo);
                        break;
                }

                if (!mCameras.get(j).video.startsWith("http://") && mCameras.get(j).recordUrl.startsWith("rtsp://")) {
                    videoCon.findViewById(R.id.videoRtsp).setVisibility(View.VISIBLE);
                    videoCon.findViewById(R.id.video).setVisibility(View.GONE);
                    ((VideoView)videoCon.findViewById(R.id.videoRtsp)).requestFocus();

                    // If the layout has no cameraView frame, no CameraRTSPView is created. The
                    // lifecycle methods therefore null-check viewCameraRTSP.
                    FrameLayout rtspRoot = (FrameLayout) videoCon.findViewById(R.id.cameraView);
                    if (rtspRoot != null) {
                        rtspRoot.setVisibility(View.VISIBLE);
                        CameraRTSPView viewCameraRTSP = new CameraRTSPView(videoCon, getActivity(), rtspRoot, mCameras.get(j));
                        viewCameraRTSP.init();
                        mCameras.get(j).viewCameraRTSP = viewCameraRTSP;
                    }
                } else {
                    videoCon.findViewById(R.id.video).setVisibility(View.VISIBLE);
                    MjpegView video = (MjpegView) videoCon.findViewById(R.id.video);
                    // The view is kept in the camera as a weak reference and read back with get()
                    // in onResume, onPause, showMenu and hideMenu.
                    mCameras.get(j).view2 = new WeakReference<>(video);
                }

                videoCon.setOnTouchListener(this);
                // The tag links a touched tile back to its camera.
                videoCon.setTag(mCameras.get(j));
                // v pripade licheho poctu kamer roztahnu posledni kameru
                if (mCameras.size() % 2 != 0 && j == mCameras.size() - 1) {
                    videoCon.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                ll.addView(videoCon);
            }
            screen.addView(ll);
        }

        // The last tile is passed only so layout params resolve; the menu stays unattached (false)
        // until showMenu adds it.
        menu = (RelativeLayout) inflater.inflate(R.layout.camera_multi_menu, videoCon, false);
        // Every menu button reports to this fragment as its click listener.
        menu.findViewById(R.id.cameraUpBtn).setOnClickListener(this);
        menu.findViewById(R.id.cameraCancelBtn).setOnClickListener(this);
        menu.findViewById(R.id.cameraRecBtn).setOnClickListener(this);

        menu.findViewById(R.id.cameraLeftBtn).setOnClickListener(this);
        menu.findViewById(R.id.cameraDownBtn).setOnClickListener(this);
        menu.findViewById(R.id.cameraRightBtn).setOnClickListener(this);
        menu.findViewById(R.id.cameraZoomOutBtn).setOnClickListener(this);
        menu.findViewById(R.id.cameraZoomInBtn).setOnClickListener(this);
        menu.findViewById(R.id.cameraViewModeBtn).setOnClickListener(this);
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each camera's mode is reset to the layout default. Only MJPEG cameras, the opposite of
        // the RTSP test, start streaming here.
        for (CameraMeta.Camera c : mCameras) {
            //apply this layout video mode to all cameras
            c.videoMode = getDefaultVideoMode();
            if (c.video.startsWith("http://") || !c.recordUrl.startsWith("rtsp://")) {
                c.view2.get().setSource(c, c.videoMode, MjpegView.MjpegMode.classic, getActivity().getApplicationContext());
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        for (CameraMeta.Camera c : mCameras) {
            //apply this layout video mode to all cameras
            c.videoMode = getDefaultVideoMode();
            // RTSP cameras are started here, before onResume in the fragment lifecycle, and
            // receive the same default mode.
            if (!c.video.startsWith("http://") && c.recordUrl.startsWith("rtsp://")) {
                if (c.viewCameraRTSP != null) {
                    c.viewCameraRTSP.onStart();
                    c.viewCameraRTSP.setVideoMode(c.videoMode);
                }
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (CameraMeta.Camera c : mCameras) {
            // stop streaming
            if (c.video.startsWith("http://") || !c.recordUrl.startsWith("rtsp://")) {
                c.view2.get().stopPlayback();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (CameraMeta.Camera c : mCameras) {
            if (!c.video.startsWith("http://") && c.recordUrl.startsWith("rtsp://")) {
                if (c.viewCameraRTSP != null) {
                    c.viewCameraRTSP.onStop();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (CameraMeta.Camera c : mCameras) {
            // RTSP players are released with the fragment.
            if (!c.video.startsWith("http://") && c.recordUrl.startsWith("rtsp://")) {
                if (c.viewCameraRTSP != null) {
                    c.viewCameraRTSP.onDestroy();
                }
            }
        }
    }

    // pouziva se take jako refresh
    @Override
    void showMenu() {
        // Calling hideMenu first detaches the menu from its old tile and clears the old highlight.
        // Without it, addView would fail on a menu that still has a parent.
        hideMenu();
        ViewGroup container = null;
        // The tile container is the parent of the MJPEG view or of the RTSP frame, whichever type
        // this camera uses.
        if (mCamera.video.startsWith("http://") || !mCamera.recordUrl.startsWith("rtsp://")) {
            container = (ViewGroup) mCamera.view2.get().getParent();
            container.setBackgroundResource(R.drawable.camera_multi_dlazdice_on);
        } else {
            container = (ViewGroup) mCamera.viewCameraRTSP.getmFrameLayout().getParent();
            container.setBackgroundResource(R.drawable.camera_multi_dlazdice_on);
        }
        ViewGroup parent = null;
        if (container != null) {
            // The menu goes into the other tile of the same group, so the chosen camera stays
            // visible. firstVideo pairs with secondVideo and thirdVideo with fourthVideo. With
            // exactly 3 cameras, thirdVideo is alone, so the menu uses firstVideo. With one
            // camera, secondVideo is not found and parent stays null.
            switch (container.getId()) {
                case R.id.firstVideo:
                    parent = (RelativeLayout) getView().findViewById(R.id.secondVideo);
                    break;
                case R.id.secondVideo:
                    parent = (RelativeLayout) getView().findViewById(R.id.firstVideo);
                    break;
                case R.id.thirdVideo:
                    parent = mCameras.size() == 3 ?
                            (RelativeLayout) getView().findViewById(R.id.firstVideo) :
                            (RelativeLayout) getView().findViewById(R.id.fourthVideo);
                    break;
                case R.id.fourthVideo:
                    parent = (RelativeLayout) getView().findViewById(R.id.thirdVideo);
                    break;
            }
            // Without a neighbouring tile, the menu goes into the touched tile itself.
            if (parent == null) {
                parent = container;
            }
            parent.addView(menu);
            // Syncs the menu's mode icon and record toggle with the chosen camera.
            setVideoModeIcon((ImageView) menu.findViewById(R.id.cameraViewModeBtn), mCamera.videoMode);
            ((ToggleButton) menu.findViewById(R.id.cameraRecBtn)).setChecked(mCamera.isRecording);
            lastTouchedCamera = mCamera;
        }
    }

    @Override
    void hideMenu() {
        if (lastTouchedCamera == null) { return; }
        if (lastTouchedCamera.video.startsWith("http://") || !lastTouchedCamera.recordUrl.startsWith("rtsp://")) {
            ((ViewGroup) lastTouchedCamera.view2.get().getParent()).setBackgroundResource(R.drawable.camera_multi_dlazdice_off);
        } else {
            ((ViewGroup) lastTouchedCamera.viewCameraRTSP.getmFrameLayout().getParent()).setBackgroundResource(R.drawable.camera_multi_dlazdice_off);
        }
        // The menu may already be detached, for example after a previous hide.
        ViewGroup parent = (ViewGroup) menu.getParent();
        if (parent != null) {
            parent.removeView(menu);
        }
    }

    // call from activityCamera, event from RecordListener
    @Override
    public void onRecordEvent(String url, boolean isRecording) {
        // Cameras are matched by recordUrl, and only the first match is updated.
        for (CameraMeta.Camera c : mCameras) {
            if (c.recordUrl.equals(url)) {
                c.isRecording = isRecording;
                break;
            }
        }

        // update ui, if visible
        if (getActivity() == null || menu.getParent() == null) {
            return;
        }
        // The toggle change is posted to the UI thread. It shows mCamera's flag, which may belong
        // to a different camera from the one matched by the URL.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ToggleButton) menu.findViewById(R.id.cameraRecBtn)).setChecked(mCamera.isRecording);
            }
        });
    }
}
