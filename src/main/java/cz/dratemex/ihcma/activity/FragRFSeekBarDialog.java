/*
 * Dialog with a single seek bar that sets an RF device's brightness, changed by dragging or by
 * tilting the device sideways. The device arrives as Gson JSON in the arguments and is rebuilt in
 * onCreate. Every change goes through handleChangeProgress. It range-checks the value, sends an
 * "RFputAction" with the brightness (plus the colour for an "rgb light") through the activity's
 * connection manager, and swaps the icon between its off and on forms. Releasing the bar sends the
 * final value and closes the dialog. While shown, the host activity is told via dataUpdate, and
 * tilt sensors are registered only when the sensor preference is on.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ResourceManager;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.BaseDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * DialogFragment implementujici dialog v podobe zjednoduseneho zobrazeni baru,
 * hodnota se meni posunem baru nebo naklanenim zarizeni.
 */
public class FragRFSeekBarDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener, SensorEventListener {

    private BaseDevice.RFDevice device;
    /**
     * Set only when the host activity implements DataUpdateListener.
     */
    private FragItemSwitch.DataUpdateListener dataListener; // kdyz muze vyvolavat permanentni refresh nekteryho z vyssich ViewGroup
    private SeekBar bar;
    private SensorManager manager;

    public static FragRFSeekBarDialog newInstance(BaseDevice.RFDevice device) {
        FragRFSeekBarDialog f = new FragRFSeekBarDialog();
        Bundle args = new Bundle();
        // Serialized to JSON so the device fits in the arguments bundle. onCreate works on the
        // deserialized copy.
        args.putString("rf_device", JsonClient.serializeGson(device));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragItemSwitch.DataUpdateListener) {
            dataListener = (FragItemSwitch.DataUpdateListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = JsonClient.deserializeGson(getArguments().getString("rf_device"), BaseDevice.RFDevice.class);
        // Style 0 is the normal style, and theme 0 leaves the theme choice to that style.
        setStyle(0, 0);
        manager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // DialogFragment is itself an OnDismissListener, so closing the dialog reaches the
        // fragment.
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.seekbar_dialog, container, false);
        // pro RGB light je jas v rozsahu 0-255
        if (device.type.equals("rgb light")) {
            ((SeekBar) v.findViewById(R.id.tileSeekBar)).setMax(255);
        }
        // nastaveni progressu z kodu neni fromUser, takze se nic neodesle
        bar = (SeekBar) v.findViewById(R.id.tileSeekBar);
        bar.setOnSeekBarChangeListener(this);
        // Any fraction of the state is dropped by the int cast.
        bar.setProgress((int) device.state);

        // ikona podle stavu zarizeni
        ImageView image = (ImageView) v.findViewById(R.id.tileImage);
        // Index 1 of the icon pair is the "on" image and index 0 the "off" image; the same rule is
        // applied again after each change.
        if (device.state > 0) {
            image.setImageResource(ResourceManager.getRFDeviceIcon(device)[1]);
        } else {
            image.setImageResource(ResourceManager.getRFDeviceIcon(device)[0]);
        }

        ((TextView) v.findViewById(R.id.tileName)).setText(device.name);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports true while the dialog is in front and false again in onPause.
        dataListener.dataUpdate(true);

        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // disable, defaultne true
        if (!setting.getBoolean(getString(R.string.sensorKey), true)) {
            return;
        }
        // Both sensors are needed, because getRotationMatrix combines gravity with the magnetic
        // field.
        manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        dataListener.dataUpdate(false);
        manager.unregisterListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        manager.unregisterListener(this, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    //region seekBarChanged
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            // don't fire unless user touch changed position
        } else {
            handleChangeProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final position even though the drag already sent intermediate values, then
        // closes the dialog.
        handleChangeProgress(seekBar.getProgress());
        getDialog().dismiss();
    }
    //endregion

    //region accelerometer
    float[] rotation = new float[16];
    /**
     * Hold the latest readings and results between events. gravity and geomag start as zero
     * arrays, so the null check below always passes.
     */
    float[] inclination = new float[16];
    float[] gravity = new float[3];
    float[] geomag = new float[3];
    float[] orientVals = new float[3];
    double roll = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Unreliable readings are dropped rather than moving the bar.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }

        switch(event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomag = event.values.clone();
                break;
            case Sensor.TYPE_ACCELEROMETER:
                gravity = event.values.clone();
                break;
        }
        if (gravity != null && geomag != null) {
            if (SensorManager.getRotationMatrix(rotation, inclination, gravity, geomag)) {
                SensorManager.getOrientation(rotation, orientVals);
                // Element 2 of the orientation is the roll in radians, converted here to degrees.
                roll = Math.toDegrees(orientVals[2]);
                // ignore lower values
                if (roll >= 25 || roll <= -25) {
                    // Each event moves the value by 5% of the roll, truncated toward zero. At
                    // progress 50 and 40°, 50 + 2 gives 52. At progress 50 and -30°, 48.5
                    // truncates to 48. At 0 and -30°, -1.5 gives -1, which handleChangeProgress
                    // rejects.
                    int change = (int)(bar.getProgress() + (roll * 0.05d));
                    // Progress set from code is not fromUser, so onProgressChanged sends nothing.
                    // The explicit handleChangeProgress call does the sending. The bar clamps the
                    // value itself, but the raw value is passed on and range-checked there.
                    bar.setProgress(change);
                    handleChangeProgress(change);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void handleChangeProgress(int progress) {
        Log.e("progress", ""+progress);
        // RGB lights accept 0 to 255, other devices 0 to 100. Out-of-range values return without
        // sending or changing the icon.
        if (device.type.equals("rgb light")) {
            if (progress < 0 || progress > 255) return;
        } else {
            // rozsah 0-100, pro RGB je to 0-255
            if (progress < 0 || progress > 100) return;
        }

        // update device
        Map<String, Object> map = new HashMap<>();
        map.put("brightness", progress);
        if (device.type.equals("rgb light")) {
            // RGBColors must be "r,g,b", for example "255,128,0" gives red 255, green 128 and blue
            // 0. A part that is not a plain integer makes Integer.valueOf throw.
            String[] c = device.RGBColors.split(",");
            map.put("red", Integer.valueOf(c[0]));
            map.put("green", Integer.valueOf(c[1]));
            map.put("blue", Integer.valueOf(c[2]));
        }
        Log.e("send", ""+map);
        ((ActivityRoot) getActivity()).connectionManager.justSend("RFputAction", device.eID, map);

        // update image
        ImageView image = (ImageView) getView().findViewById(R.id.tileImage);
        // Brightness 0 shows the off icon and anything above 0 shows the on icon.
        if (progress > 0) {
            image.setImageResource(ResourceManager.getRFDeviceIcon(device)[1]);
        } else {
            image.setImageResource(ResourceManager.getRFDeviceIcon(device)[0]);
        }
    }
    //endregion
}
