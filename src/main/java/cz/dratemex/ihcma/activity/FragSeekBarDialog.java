/*
 * Shows a dialog with a seek bar for one Epsnet device and sends levels from 0 to 100 through the
 * hosting ActivityRoot's connection manager, either when the user lifts a finger or while the
 * phone is tilted. newInstance packs the device as JSON into the arguments, onCreate rebuilds it,
 * and onCreateView seeds the bar, icon and label from its state. While resumed, and only if the
 * sensor preference is on, accelerometer and magnetometer readings become a roll angle that nudges
 * the bar. onPause unregisters both sensors and drops the manager, so the next resume registers
 * again.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.common.ResourceManager;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.BaseDevice;

public class FragSeekBarDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener, SensorEventListener{
	private FragItemSwitch.DataUpdateListener dataListener;
	private BaseDevice.EpsnetDevice device;
	private SensorManager manager;
	private SeekBar bar;
	private TextView proggress;
	
	/**
	 * Tilt
	 */
	float[] inR = new float[16];
	float[] I = new float[16];
	/**
	 * Latest accelerometer and magnetometer readings. They start as zero arrays rather than null,
	 * so getRotationMatrix is what decides whether a usable matrix exists.
	 */
	float[] gravity = new float[3];
	float[] geomag = new float[3];
	float[] orientVals = new float[3];
	
	/**
	 * Last computed roll in degrees, taken from orientVals[2].
	 */
	double roll = 0;
	
	/**
	 * Serializes the device to JSON under "device" so it survives fragment recreation; onCreate
	 * reads the same key back.
	 */
	public static FragSeekBarDialog newInstance(BaseDevice.EpsnetDevice dev) {
    	FragSeekBarDialog f = new FragSeekBarDialog();
        Bundle args = new Bundle();
        args.putString("device", JsonClient.serializeGson(dev));
        f.setArguments(args);
        return f;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is only kept when the activity implements the interface.
		if (activity instanceof FragItemSwitch.DataUpdateListener) {
			this.dataListener = (FragItemSwitch.DataUpdateListener) activity;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.device = JsonClient.deserializeGson(this.getArguments().getString("device"), BaseDevice.EpsnetDevice.class);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		dialog.setOnDismissListener(this);
		
        return dialog;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View rootView = inflater.inflate(R.layout.seekbar_dialog, container, false);

		this.bar = (SeekBar) rootView.findViewById(R.id.tileSeekBar);
		// The listener is attached before setProgress, so seeding the value already fires
		// onProgressChanged while proggress is still null; that is why onProgressChanged checks
		// for null.
		this.bar.setOnSeekBarChangeListener(this);
		this.bar.setProgress((int) device.state);
		ImageView image = (ImageView) rootView.findViewById(R.id.tileImage);
		if (device.deviceType.equals(DeviceType.blank)){
			image.setVisibility(View.INVISIBLE);
		} else {
			image.setVisibility(View.VISIBLE);
			// Icon index 1 is used for any state above zero and index 0 otherwise;
			// handleChangeProgress applies the same rule.
			if(device.state > 0) {
				image.setImageResource(ResourceManager.getDeviceIcon(device)[1]);
			} else {
				image.setImageResource(ResourceManager.getDeviceIcon(device)[0]);	
			} 
		}
		TextView name   = (TextView) rootView.findViewById(R.id.tileName);
		name.setText(device.name);
		this.proggress = (TextView) rootView.findViewById(R.id.progres);
		proggress.setText(bar.getProgress()+"");
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Tells the host to update data while the dialog is shown; onPause passes false.
		dataListener.dataUpdate(true);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Tilt control is on unless the preference under sensorKey is false. When it is off, no
		// sensor is registered and manager stays null.
		boolean setting = preferences.getBoolean(getString(R.string.sensorKey), true );
		
		if (!setting) return;
		
		this.manager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),

		SensorManager.SENSOR_DELAY_UI);

		manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),

		SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		dataListener.dataUpdate(false);
		
		if (null != this.manager) {
			manager.unregisterListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			manager.unregisterListener(this, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		}
		// Cleared so that a later pause after a resume with tilt disabled skips unregistering.
		this.manager = null;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Fires for drags and for setProgress from tilt and setup, so the label always mirrors the
		// bar.
		if (this.proggress != null) proggress.setText(progress+"");
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only the value where the finger lifts is sent, then the dialog closes; values seen
		// during the drag are displayed but not sent.
		handleChangeProgress(seekBar.getProgress());
		this.getDialog().dismiss();
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Unreliable readings are dropped before they can overwrite the stored vectors.
		if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return;

		switch (event.sensor.getType()) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				// Cloned because the framework may reuse the event's values array for later
				// events.
				geomag = event.values.clone();
				break;
	
			case Sensor.TYPE_ACCELEROMETER:
				gravity = event.values.clone();
				break;
			}

		if (gravity != null && geomag != null &&
				SensorManager.getRotationMatrix(inR,
						I,
						gravity,
						geomag)) {
				SensorManager.getOrientation(inR,
						orientVals);
				// getOrientation yields azimuth, pitch and roll in radians; index 2 is roll.
				roll    = Math.toDegrees(orientVals[2]);
			
				// Ignore small tilts
				if (roll < 25 && roll > -25) return;
				
				// Each reading moves the bar by 5% of the roll in degrees, truncated toward zero.
				// Progress 50 with roll 40 gives 52; roll -30 gives 48.5, cast to 48. Readings
				// keep arriving at UI rate, so a held tilt keeps stepping.
				int moveTo = (int) (bar.getProgress() + roll*0.05);
				bar.setProgress(moveTo);
				// Every tilt step is sent at once. A value past the range, such as 102 from 100
				// with roll 40, is clamped by the bar but skipped by handleChangeProgress.
				handleChangeProgress(moveTo);
			}
	}
	
	/**
	 * Sends the level as a decimal string to the device address through ActivityRoot's
	 * connectionManager, then swaps the icon. The host must be an ActivityRoot or the cast throws,
	 * and values outside 0 to 100 send nothing and leave the icon as it is.
	 */
	private void handleChangeProgress(int prog){
		if (prog <= 100 && prog >= 0){
			ActivityRoot activity = ((ActivityRoot)getActivity());
			activity.connectionManager.sendEpsnet(new String[]{this.device.adress},new String []{""+prog});
			ImageView image = (ImageView) getView().findViewById(R.id.tileImage);
			if(prog > 0) {
				image.setImageResource(ResourceManager.getDeviceIcon(device)[1]);
			} else {
				image.setImageResource(ResourceManager.getDeviceIcon(device)[0]);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
