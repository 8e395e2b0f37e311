/*
 * Shows a tunable-white device's colour value and brightness in a dialog and sends the user's
 * changes to the device's addresses through the host ActivityRoot's connection manager. The device
 * arrives as a Gson string in the fragment arguments and is deserialized into a static field,
 * which refreshDevice can replace from outside. While the fragment is resumed, a Handler task
 * copies that device's values onto the old picker, the seek bar and the arc every two seconds.
 * Picker callbacks, arc and seek bar releases and six preset buttons each call sendEpsnet with the
 * colour or brightness address and the value as a decimal string.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.Toast;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.view.WhitePickerView;
import cz.dratemex.ihcma.view.WhitePickerViewOld;

public class FragWhitePickerDialog extends DialogFragment implements
        WhitePickerViewOld.OnWhiteChangedListener,
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        WhitePickerView.OnSeekArcChangeListener {

    private Handler mHandler;
    /**
     * Passed to picker.setWhite on each refresh; it becomes true after a preset is sent, takes the
     * flag from smallWhiteChanged and goes back to false in whiteProgressChanged.
     */
    private boolean touchOut = false;
    private SeekBar mSeekBar;
    /**
     * Static, so one value is shared by every instance: onCreate and refreshDevice write it, and
     * the refresh task and all send paths read it.
     */
    private static BaseDevice.TunableWhiteDevice whiteDevice;
    private Paint mArcPaint, mProgressPaint;

    private WhitePickerViewOld picker;
    private int whiteBalance;
    private int brightness;
    /**
     * posuvnikX and posuvnikY start at -1 in onCreate and keep the last position from
     * whiteProgressChanged, which is handed back to picker.setWhite on every refresh.
     */
    private int posuvnikX;
    private int posuvnikY;

    private FragItemSwitch.DataUpdateListener dataListener;


    private WhitePickerView whiteBar;

    /**
     * The device is stored as JSON under "white_device", the key onCreate reads back, so the
     * fragment can rebuild its device from its arguments.
     */
    public static FragWhitePickerDialog newInstance(BaseDevice.TunableWhiteDevice whiteDeviceParam) {
        FragWhitePickerDialog frag = new FragWhitePickerDialog();
        Bundle bundle = new Bundle();
        bundle.putString("white_device", JsonClient.serializeGson(whiteDeviceParam));
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity doesn't implement the listener, dataListener stays null.
        if (activity instanceof FragItemSwitch.DataUpdateListener) {
            dataListener = (FragItemSwitch.DataUpdateListener) activity;
        }
    }   // end onAttach

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This overwrites the shared static device, so the dialog created last decides which
        // device the refresh task shows.
        whiteDevice = JsonClient.deserializeGson(getArguments().getString("white_device"),
                BaseDevice.TunableWhiteDevice.class);

        posuvnikX = -1;
        posuvnikY = -1;
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // DialogFragment is itself a dismiss listener, so dismissing the dialog reaches the
        // fragment's onDismiss.
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.white_picker_dialog, container, false);

        picker = (WhitePickerViewOld) view.findViewById(R.id.whitePicker);
        picker.setOnWhiteChangeListner(this);

        mSeekBar = (SeekBar) view.findViewById(R.id.whitePickerSeekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
        // This is only an initial range; the first updateState replaces it with valueMax -
        // valueMin.
        mSeekBar.setMax(100);
        view.findViewById(R.id.preset1).setOnClickListener(this);
        view.findViewById(R.id.preset2).setOnClickListener(this);
        view.findViewById(R.id.preset3).setOnClickListener(this);
        view.findViewById(R.id.preset4).setOnClickListener(this);
        view.findViewById(R.id.preset5).setOnClickListener(this);
        view.findViewById(R.id.preset6).setOnClickListener(this);

        init(view);

        return view;
    }


    private void init(View view) {
        mArcPaint = new Paint();
        mArcPaint.setColor(getResources().getColor(android.R.color.black));
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(15);

        mProgressPaint = new Paint();
        // With a transparent progress paint, only the black 15 px background arc is visible.
        mProgressPaint.setColor(getResources().getColor(android.R.color.transparent));
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(15);

        whiteBar = (WhitePickerView) view.findViewById(R.id.white);

        whiteBar.setStartAngle(0);
        // A 270-degree sweep rotated by 225 leaves a 90-degree gap in the ring.
        whiteBar.setSweepAngle(270);
        whiteBar.setArcRotation(225);
        whiteBar.setTouchInSide(true);

        whiteBar.setmArcPaint(mArcPaint);
        whiteBar.setmProgressPaint(mProgressPaint);

        whiteBar.setmMax(100);
        whiteBar.setRoundedEdges(true);

        whiteBar.setOnSeekArcChangeListener(this);

    }


    @Override
    public void onResume() {
        super.onResume();
        // A new Handler is created on each resume, and stopRepeatingTask removes callbacks from
        // this same instance.
        mHandler = new Handler();
        startRepeatingTask();
        dataListener.dataUpdate(false);
    }   // end onResume()

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending repost stops the two-second loop, so no refresh touches the views
        // while the fragment is paused.
        stopRepeatingTask();
        dataListener.dataUpdate(false);
    }   // end onPause()

    void startRepeatingTask() {
        // run() is called directly, so the first refresh happens at once inside onResume and later
        // ones come from postDelayed.
        mStatusChecker.run();
    }   // end startRepeatingTask()

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Delay in milliseconds between two runs of mStatusChecker.
     */
    private int mInterval = 2000; // 2 seconds

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // updateState also returns early when no device is set; the finally block still
                // reposts, so polling goes on in that case too.
                updateState();
            } finally {
                // reschedule even if the update throws an exception
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * When nothing is stored yet, the new device is taken; otherwise it replaces the stored one
     * only when the ids match, so an update for id 7 is ignored while id 5 is shown.
     */
    public static void refreshDevice(BaseDevice.TunableWhiteDevice newWhiteDevice){
        if (whiteDevice == null) {
            whiteDevice = newWhiteDevice;
        }
        if (whiteDevice.id == newWhiteDevice.id) {
            whiteDevice = newWhiteDevice;
        }
    }   // end refreshDevice

    /**
     * Brightness is shifted by valueMin so the seek bar runs from 0 to valueMax - valueMin; for
     * example min 10, max 110 and brightness 60 give max 100 and progress 50.
     */
    private void updateState() {
        if(whiteDevice == null) return;
        // The casts to int drop any fractional part of the device values.
        whiteBalance = (int) whiteDevice.valueColour;
        brightness = ((int) whiteDevice.valueBrightness) - whiteDevice.valueMin;
        mSeekBar.setMax(whiteDevice.valueMax - whiteDevice.valueMin);
        // Each run pushes the device's colour back onto the picker, together with the last stored
        // position and touchOut.
        picker.setWhite(whiteBalance, posuvnikX, posuvnikY, touchOut);
        mSeekBar.setProgress(brightness);
        if(whiteBar!=null){
            whiteBar.setProgress(whiteBalance);
        }
    }   // end updateState()

    @Override
    public void whiteChanged(int white) {

    }

    @Override
    public void whiteSend(int white) {
    }

    @Override
    public void smallWhiteChanged(int white, boolean touch) {
        // index 0..15 maps to a colour value of -6 * index; anything else sends 0
        int s = 0;
        // Kept for the next picker.setWhite call made by the refresh task.
        touchOut = touch;
        boolean nasel = false;

        for (int i = 0; i < 16; i++) {
            if (white == i)
                nasel = true;
            if (nasel) break;
            else
                s = s + 6;
        }
        // Example: white 3 adds 6 three times, so s is 18 and becomes -18 when negated; white 20
        // never matches, the loop ends with s at 96, and this resets it to 0.
        if (!nasel)
            s = 0;
        s = 0 - s;

        String w = s + "";
        ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressColour}, new String[]{w});
    }

    @Override
    public void whiteProgressChanged(int white, int posuvnikXX, int posuvnikYY) {
        // The position is stored so the next refresh hands it back to the picker, and the raw
        // white value is sent without any mapping.
        posuvnikX = posuvnikXX;
        posuvnikY = posuvnikYY;
        touchOut = false;
        whiteBalance = white;
        String w = white + "";
        ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressColour}, new String[]{w});
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Nothing is sent while the bar is being dragged; the value goes out only from
        // onStopTrackingTouch.
        seekBar.setProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * valueMin is added back to the progress, reversing the shift in updateState; progress 50 with
     * min 10 sends 60.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressBrightness}, new String[]{"" + (seekBar.getProgress()+whiteDevice.valueMin)});
        // Logs the progress before the offset is added, not the value that was sent.
        Log.e("send",""+(seekBar.getProgress()));

    }   // end onStopTrackingTouch()

    /**
     * Each preset sends its stored value to the colour address only when it is 0 or more; a
     * negative value shows a toast and sends nothing, and touchOut is set only after a send.
     */
    @Override
    public void onClick(View v) {
        String command;
        switch (v.getId()) {
            case R.id.preset1:
                command = whiteDevice.valuePreset1 + "";
                if(whiteDevice.valuePreset1 >= 0) {
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressColour}, new String[]{command});
                    touchOut = true;
                }else {
                    Toast.makeText(getActivity(), R.string.preset_not_defined, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.preset2:
                command = whiteDevice.valuePreset2 + "";
                if(whiteDevice.valuePreset2 >= 0) {
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressColour}, new String[]{command});
                    touchOut = true;
                }else {
                    Toast.makeText(getActivity(), R.string.preset_not_defined, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.preset3:
                command = whiteDevice.valuePreset3 + "";
                if(whiteDevice.valuePreset3 >= 0) {
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressColour}, new String[]{command});
                    touchOut = true;
                }else {
                    Toast.makeText(getActivity(), R.string.preset_not_defined, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.preset4:
                command = whiteDevice.valuePreset4 + "";
                if(whiteDevice.valuePreset4 >= 0) {
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressColour}, new String[]{command});
                    touchOut = true;
                }else {
                    Toast.makeText(getActivity(), R.string.preset_not_defined, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.preset5:
                command = whiteDevice.valuePreset5 + "";
                if(whiteDevice.valuePreset5 >= 0) {
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressColour}, new String[]{command});
                    touchOut = true;
                } else {
                    Toast.makeText(getActivity(), R.string.preset_not_defined, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.preset6:
                command = whiteDevice.valuePreset6 + "";
                if(whiteDevice.valuePreset6 >= 0) {
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressColour}, new String[]{command});
                    touchOut = true;
                } else {
                    Toast.makeText(getActivity(), R.string.preset_not_defined, Toast.LENGTH_SHORT).show();
                }
                break;
        }   // end switch
    }

    /**
     * No work is done while the arc is being dragged.
     */
    @Override
    public void onStartTrackingTouch(WhitePickerView seekArc) {

    }

    @Override
    public void onProgressChanged(WhitePickerView seekArc, int progress, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(WhitePickerView seekArc) {
        // The colour is sent only when the arc is released, using the arc's progress at that
        // moment.
        whiteBalance = seekArc.getmProgress();
        ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{whiteDevice.addressColour}, new String[]{"" + whiteBalance});
    }
}
