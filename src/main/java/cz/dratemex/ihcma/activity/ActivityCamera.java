/*
 * Shows the cameras whose ids arrive in the intent, using a single-camera fragment for one id and
 * a multi-camera fragment otherwise. Fragment button and record taps are relayed to the connection
 * manager. Record-state updates from the connection service reach every RecordListener registered
 * under a camera's recordUrl. The camera listener is registered in notifyConnected and removed in
 * onPause.
 */
package cz.dratemex.ihcma.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.CameraListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.CameraMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityCamera extends ActivityRoot implements FragCameraRoot.CameraEventListener {

    /**
     * Intent extra key for the long[] of camera ids.
     */
    public static final String CAMERA_IDS = "cameraIds";

    public static final int MENU_DELAY = 3000;

    private ArrayList<CameraMeta.Camera> cameras = new ArrayList<>();

    /**
     * Maps recordUrl to the fragment showing that camera. In the multi-camera case every URL
     * points to one fragment, and a duplicate URL keeps only one entry.
     */
    private Map<String, RecordListener> mRecordList = new HashMap<>();

    @Override
    public void notifyConnected(ConnectionService connection) {

        if (connection != null) {
            connection.registerCameraRecordingEvents(camListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The extra must be present, or the loop throws on a null array. Each id is resolved and
        // added as returned.
        long[] ids = getIntent().getLongArrayExtra(CAMERA_IDS);

        for (long id : ids) {
            cameras.add(CameraMeta.getCamera(getContentResolver(), id));
        }

        setContentView(R.layout.camera_layout);

        // Exactly one camera uses the single fragment. Zero or several use the multi-camera
        // fragment.
        if (cameras.size() == 1) {
            addSingleCamera();
        } else {
            addMultipleCamera();
        }
    }

    @Override
    public void onPause() {

        if (connectionManager != null) {
            connectionManager.unregisterCameraRecordingEvents();
        }
        super.onPause();
    }

    private void addSingleCamera() {

        FragSingleCamera singleCamera = FragSingleCamera.newFragSingleCamera(cameras);
        mRecordList.put(cameras.get(0).recordUrl, singleCamera);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.cameraFragContainer, singleCamera);
        fragmentTransaction.commit();
    }

    private void addMultipleCamera() {

        FragMultipleCamera singleCamera = FragMultipleCamera.newFragMultipleCamera(cameras);

        for (CameraMeta.Camera c : cameras) {
            mRecordList.put(c.recordUrl, singleCamera);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.cameraFragContainer, singleCamera);
        fragmentTransaction.commit();
    }

    @Override
    public void onCameraBtnEvent(String url, String get, String value) {

        connectionManager.fireHTTPrequest(url, get, value);
    }

    @Override
    public void onCameraRecordEvent(String name, boolean recording) {

        // The recording file name comes from default shared preferences and falls back to "" when
        // unset.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String defValue = sharedPref.getString("file_name", "");

        // The flag is the current state: a camera not recording is told "camRec" with the file
        // name, and a recording one gets "camKill".
        if (!recording) {

            connectionManager.justSend("camRec", name, defValue);
        } else {

            connectionManager.justSend("camKill", name);
        }
    }

    private CameraListener camListener = new CameraListener() {

        @Override
        public void onCameraRecordEvent(HashMap<String, Integer> list) {

            // Every registered URL receives an event. Present in the map means recording: with
            // {urlA: 5} and listeners for urlA and urlB, urlA gets true and urlB gets false.
            for (Map.Entry<String, RecordListener> rec: mRecordList.entrySet()) {

                if (list.get(rec.getKey()) != null) {
                    rec.getValue().onRecordEvent(rec.getKey(), true);
                } else {
                    rec.getValue().onRecordEvent(rec.getKey(), false);
                }
            }
        }

        // Connection errors are ignored here.
        @Override
        public void onConnectionError(String error) { }
    };

    public interface RecordListener {
        void onRecordEvent(String rec, boolean recording);
    }

    @Override
    public void voiceCommandsReceived(List<String> values) { }
}
