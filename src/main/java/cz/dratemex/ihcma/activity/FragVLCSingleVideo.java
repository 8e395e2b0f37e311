/*
 * The fragment keeps its camera list in its arguments and builds the player when the view is made.
 * It then passes its start, stop and destroy callbacks on to the player. Each callback checks for
 * null first, because no player exists when no camera was given.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.view.CameraRTSPView;

import java.util.ArrayList;

/**
 * Plays the RTSP stream of the first camera given, through CameraRTSPView; without a camera the
 * fragment stays an empty frame.
 */
public class FragVLCSingleVideo extends Fragment {
    private CameraRTSPView mCameraView;

    public static FragVLCSingleVideo newFragSingleCamera(ArrayList<CameraMeta.Camera> cameras) {
        FragVLCSingleVideo frag = new FragVLCSingleVideo();
        Bundle args = new Bundle();
        // The key must match the one onCreateView reads. Keeping the list in the arguments lets it
        // survive the fragment being recreated.
        args.putParcelableArrayList("cameraIds", cameras);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        ArrayList<CameraMeta.Camera> cameras = getArguments().getParcelableArrayList("cameraIds");
        if (cameras != null && !cameras.isEmpty()) {
            // The constructor only builds the stream URI; init adds the VideoView to the frame,
            // which must happen before onStart opens the stream.
            mCameraView = new CameraRTSPView(frame, getActivity(), frame, cameras.get(0));
            mCameraView.init();
        }
        return frame;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stream is opened again each time the fragment starts, since onStop stops playback.
        if (mCameraView != null) mCameraView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCameraView != null) mCameraView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCameraView != null) mCameraView.onDestroy();
    }
}
