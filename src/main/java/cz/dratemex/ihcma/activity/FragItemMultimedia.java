/*
 * Abstract base for fragments that remote-control one multimedia zone: transport buttons, volume
 * bar, mute, repeat and shuffle send commands through connectionManager.justSend to
 * actualZone.zone.ip, and shuffle, repeat and volume reports arriving through
 * MultimediaControlListener are applied on the UI thread. Listeners are registered in
 * onServiceConnected and removed in onPause. Subclasses supply customize, which runs in onStart
 * and sets mType, plus getType and notifyFileManager. Volume updates are gated by shared state:
 * mNotUpdate blocks reports while the bar is dragged, and wasSet with currentSoundLevel holds
 * reports back until the level just requested comes back.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.MultimediaControlListener;
import cz.dratemex.ihcma.network.ConnectionService;

public abstract class FragItemMultimedia extends FragItem implements View.OnClickListener,
        AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener,
        MultimediaControlListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {
    protected ListView mLv;
    protected MultimediaType mType;
    /**
     * Last volume taken from a report; the base for the ±10 step buttons and the level saved when
     * muting.
     */
    private int mSound;
    private SeekBar mSeekbar;
    protected ToggleButton mute;
    private ToggleButton shuffle;
    private ToggleButton repeat;
    /**
     * True only between the start and stop of a drag on the volume bar.
     */
    private boolean mNotUpdate;
    /**
     * Set after any local volume request; while true, onVolumeReceived applies only a report equal
     * to currentSoundLevel.
     */
    private boolean wasSet;
    /**
     * Volume the user last asked for; -1 until the user first touches the bar or toggles mute.
     * onVolumeReceived compares incoming reports against it while wasSet is true.
     */
    private int currentSoundLevel = -1;
    /**
     * Set by any touch on the list and cleared by transport buttons; FragItemMusic skips playlist
     * refreshes while it is true.
     */
    protected boolean notUpdate;

    public enum MultimediaType {audio, squeeze, video, photo, tv, undefined};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.item_frag_multimedia, container, false);
        v.findViewById(R.id.multimediaBackwardBtn).setOnClickListener(this);
        v.findViewById(R.id.multimediaFwdBtn).setOnClickListener(this);
        v.findViewById(R.id.multimediaNextBtn).setOnClickListener(this);
        v.findViewById(R.id.multimediaPauseBtn).setOnClickListener(this);
        v.findViewById(R.id.multimediaPlayBtn).setOnClickListener(this);
        v.findViewById(R.id.multimediaRwdBtn).setOnClickListener(this);
        v.findViewById(R.id.multimediaStopBtn).setOnClickListener(this);
        v.findViewById(R.id.soundMin).setOnClickListener(this);
        v.findViewById(R.id.soundMax).setOnClickListener(this);
        mute = (ToggleButton) v.findViewById(R.id.soundMute);
        mute.setOnClickListener(this);
        repeat = (ToggleButton) v.findViewById(R.id.repeat);
        repeat.setOnClickListener(this);
        shuffle = (ToggleButton) v.findViewById(R.id.shuffle);
        shuffle.setOnClickListener(this);
        v.findViewById(R.id.deleteAll).setOnClickListener(this);
        mLv = (ListView) v.findViewById(R.id.multimediaList);
        mLv.setOnTouchListener(this);
        mSeekbar = (SeekBar) v.findViewById(R.id.soundBar);
        mSeekbar.setOnSeekBarChangeListener(this);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        customize();
        // The file manager may sit in the activity's layout or inside this fragment, so the
        // activity's manager is tried first, then the child manager.
        FragFileManager frag = (FragFileManager) getFragmentManager().findFragmentById(R.id.fileManager);
        if (frag == null)
            frag = (FragFileManager) getChildFragmentManager().findFragmentById(R.id.fileManager);
        if (frag != null)
            notifyFileManager(frag);
    }

    /**
     * Runs in onStart before notifyFileManager, so an implementation can set mType there before it
     * is passed on.
     */
    protected abstract void customize();

    protected abstract ReducedDeviceType getType();

    @Override
    public void onPause() {
        super.onPause();
        // Skipped when no connectionManager is held, so pausing before the service connects does
        // not fail.
        if (connectionManager != null) {
            connectionManager.unregisterMultimediaControlEvents();
            connectionManager.unregisterInfoEvents();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A ToggleButton flips its checked state before onClick runs, so isChecked already
            // holds the new state to send.
            case R.id.repeat:
                connectionManager.justSend("repeat", actualZone.zone.ip,
                        multimediaTypeToReduces(mType), repeat.isChecked() ? "1" : "0");
                break;
            case R.id.shuffle:
                connectionManager.justSend("shuffle", actualZone.zone.ip,
                        multimediaTypeToReduces(mType), shuffle.isChecked() ? "1" : "0");
                break;
            case R.id.multimediaBackwardBtn:
                notUpdate = false;
                connectionManager.justSend("jumpRw", actualZone.zone.ip,
                        multimediaTypeToReduces(mType));
                break;
            case R.id.multimediaFwdBtn:
                notUpdate = false;
                connectionManager.justSend("jumpFf", actualZone.zone.ip,
                        multimediaTypeToReduces(mType));
                break;
            case R.id.multimediaNextBtn:
                notUpdate = false;
                connectionManager.justSend("ff", actualZone.zone.ip,
                        multimediaTypeToReduces(mType));
                break;
            case R.id.multimediaPauseBtn:
                notUpdate = false;
                connectionManager.justSend("pause", actualZone.zone.ip,
                        multimediaTypeToReduces(mType));
                break;
            case R.id.multimediaPlayBtn:
                notUpdate = false;
                connectionManager.justSend("playIfPaused", actualZone.zone.ip,
                        multimediaTypeToReduces(mType));
                break;
            case R.id.multimediaRwdBtn:
                notUpdate = false;
                connectionManager.justSend("rw", actualZone.zone.ip,
                        multimediaTypeToReduces(mType));
                break;
            case R.id.multimediaStopBtn:
                notUpdate = false;
                ((ActivityMultimedia) getActivity()).getCurrrentPlaylistValue(actualZone.zone.name, getType());
                connectionManager.justSend("stop", actualZone.zone.ip,
                        multimediaTypeToReduces(mType));
                break;
            // Playback is stopped first only when the activity reports a current playlist for this
            // zone, then every playlist entry is deleted.
            case R.id.deleteAll:
                if (((ActivityMultimedia) getActivity()).getCurrrentPlaylistValue(actualZone.zone.name, getType()) != null)
                    connectionManager.justSend("stop", actualZone.zone.ip,
                            multimediaTypeToReduces(mType));
                connectionManager.justSend("deleteFromPlaylist", actualZone.zone.ip,
                        multimediaTypeToReduces(mType), "all");
                break;
            case R.id.soundMin:
                // Steps down by 10, clamped at 0 (mSound 5 gives 0); the bar is not moved here and
                // follows the next volume report.
                connectionManager.justSend("setVolume", actualZone.zone.ip,
                        mType == MultimediaType.squeeze ? 0 : 1, mSound - 10 >= 0 ? mSound - 10 : 0);
                break;
            case R.id.soundMax:
                // Steps up by 10, clamped at 100 (mSound 95 gives 100).
                connectionManager.justSend("setVolume", actualZone.zone.ip,
                        mType == MultimediaType.squeeze ? 0 : 1, mSound + 10 <= 100 ? mSound + 10 : 100);
                break;
            case R.id.soundMute:
                ToggleButton tb = (ToggleButton) v;
                int set;
                if (tb.isChecked()) {
                    // remember the level before muting so it can be restored
                    set = mSound;
                    v.setTag(set);
                    currentSoundLevel = 0;
                } else {
                    // Unmuting restores the level stored in the tag, or 50 if no level was ever
                    // stored.
                    set = v.getTag() != null ? (Integer) v.getTag() : 50;
                    currentSoundLevel = set;
                }
                // currentSoundLevel now holds the level expected back (0 when muting), so
                // onVolumeReceived waits for that exact report.
                wasSet = true;
                connectionManager.justSend("setVolume", actualZone.zone.ip,
                        mType == MultimediaType.squeeze ? 0 : 1, tb.isChecked() ? 0 : set);

                break;
            default:
                break;
        }
    }

    @Override
    void onServiceConnected(ConnectionService service) {
        super.onServiceConnected(service);
        service.registerMultimediaControlEvents(this, actualZone.zone.ip, mType);
        FragFileManager frag = (FragFileManager) getFragmentManager().findFragmentById(R.id.fileManager);
        if (frag == null)
            frag = (FragFileManager) getChildFragmentManager().findFragmentById(R.id.fileManager);
        if (frag != null)
            frag.onServiceConnected(service);
    }

    protected abstract void notifyFileManager(FragFileManager frag);

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only records the user's choice; nothing is sent until the touch ends.
        if (fromUser && currentSoundLevel != progress) {
            currentSoundLevel = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mNotUpdate = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // If the user pressed without moving the thumb, currentSoundLevel may still be -1, so the
        // bar's own position is sent instead (a tap on a bar at 40 sends 40).
        if (currentSoundLevel < 0)
            currentSoundLevel = seekBar.getProgress();
        connectionManager.justSend("setVolume", actualZone.zone.ip,
                mType == MultimediaType.squeeze ? 0 : 1, currentSoundLevel);
        mNotUpdate = false;
        wasSet = true;
    }

    @Override
    public void onShuffleReceived(boolean state) {
        if (getActivity() == null)
            return;
        final boolean finalState = state;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                shuffle.setChecked(finalState);
            }
        });
    }

    @Override
    public void onRepeatReceived(boolean state) {
        if (getActivity() == null)
            return;
        final boolean finalState = state;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                repeat.setChecked(finalState);
            }
        });
    }

    @Override
    public void onVolumeReceived(String value) {
        if (getActivity() == null || value == null)
            return;
        final String finalValue = value;
        // Reports are dropped while the user is dragging so the thumb does not jump under the
        // finger.
        if (mNotUpdate)
            return;

        try
        {
            // Only validates the text; a non-numeric value resets the bar and mSound to 0 without
            // touching the mute toggle.
            Integer.valueOf(value);
        }
        catch (NumberFormatException e)
        {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mSeekbar.setProgress(0);
                    mSound = 0;
                }
            });
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                int nv = Integer.valueOf(finalValue);
                if (wasSet) {
                    // after a local change, ignore reports until the requested level arrives
                    if (currentSoundLevel != nv)
                        return;
                    else {
                        // The awaited level arrived: the bar is synced and wasSet cleared so later
                        // reports apply normally; the mute toggle is left as the user set it.
                        mSeekbar.setProgress(nv);
                        mSound = nv;
                        wasSet = false;
                        return;
                    }
                }
                mSeekbar.setProgress(nv);
                mSound = nv;
                // A reported level of 0 shows as muted, anything else as unmuted.
                if (nv == 0) {
                    mute.setChecked(true);
                } else
                    mute.setChecked(false);
            }
        });

    }

    /**
     * Maps mType to the numeric device code sent with playback commands: tv and video share 2, and
     * undefined gives -1.
     */
    private int multimediaTypeToReduces(MultimediaType type) {
        switch (type) {
            case audio:
                return 0;
            case squeeze:
                return 1;
            case tv:
            case video:
                return 2;
            case photo:
                return 3;
            default:
                return -1;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onConnectionError(String info) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the list still scroll and handle clicks; the flag only marks that
        // the user is interacting with it.
        notUpdate = true;
        return false;
    }
}
