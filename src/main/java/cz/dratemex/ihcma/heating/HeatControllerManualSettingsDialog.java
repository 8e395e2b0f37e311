/*
 * Edits a controller's manual setting: a time packed into one int as month, day, hour and minute,
 * a temperature in hundredths of a degree and, in two-temp mode, a separate cool temperature.
 * onCreate unpacks the "time" and "temp" entries of the passed map into mManualValues and mTemp,
 * onCreateView shows them, and picker dialogs opened from onClick update them through callbacks.
 * Save packs the values back into the same map and reports it, with the cool temperature in
 * two-temp mode, to the listener set by setOnDialogEndListener; back closes without reporting.
 */
package cz.dratemex.ihcma.heating;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.view.NumberPickerDialog;
import cz.dratemex.ihcma.view.TempPickerDialog;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class HeatControllerManualSettingsDialog extends DialogFragment implements View.OnClickListener, OnDialogEndListener{
	private Dialog mDialog;
	private Object mManual;
	/**
	 * Slots 0 to 3 are month, day, hour and minute, in the byte order of the packed time.
	 */
	private int[] mManualValues = new int[4];
	private TextView mDayTxt, mHourTxt, mMinuteTxt, mMonthTxt, mTempTxt, mCoolTempTxt;
	private OnDialogEndListener mListener;
	/**
	 * Temperature in hundredths of a degree, e.g. 2150 for 21.5 °C.
	 */
	private int mTemp;
	/**
	 * Kept in plain degrees, unlike mTemp.
	 */
	private double mSetCoolTemp = 0;
	private boolean mIsTwoTemp = false;
	
	/**
	 * manual must be a Serializable HashMap with Integer "time" and "temp" entries, or the casts
	 * in prepareManualValues fail.
	 */
	public static HeatControllerManualSettingsDialog newInstance(Object manual, double setCoolTemp, boolean isTwoTemp) {
		HeatControllerManualSettingsDialog dialog = new HeatControllerManualSettingsDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("manual", (Serializable) manual);
        bundle.putDouble("setCoolTemp", setCoolTemp);
        bundle.putBoolean("isTwoTemp", isTwoTemp);
        dialog.setArguments(bundle);
        return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mManual = (Object) getArguments().getSerializable("manual");
		mSetCoolTemp = getArguments().getDouble("setCoolTemp", 0);
		mIsTwoTemp = getArguments().getBoolean("isTwoTemp", false);
		prepareManualValues();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = new Dialog(getActivity(), getTheme());
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setOnDismissListener(this); 
		return mDialog;
    }
	
 
    @Override
  	public View onCreateView(LayoutInflater Inflater, ViewGroup Container, Bundle Bundle) {
  		View v = LayoutInflater.from(getActivity()).inflate(R.layout.heat_controller_manual_settings, Container, false);
		mMonthTxt = (TextView) v.findViewById(R.id.selectToMonthsText);
		mDayTxt = (TextView) v.findViewById(R.id.selectToDaysText);
		mHourTxt = (TextView) v.findViewById(R.id.selectToHoursText);
		mMinuteTxt = (TextView) v.findViewById(R.id.selectToMinutesText);
		mTempTxt = (TextView) v.findViewById(R.id.selectTempText);
		mCoolTempTxt = (TextView) v.findViewById(R.id.selectCoolTempText);
		mMonthTxt.setText(String.valueOf(mManualValues[0]));
		mDayTxt.setText(String.valueOf(mManualValues[1]));
		mHourTxt.setText(String.valueOf(mManualValues[2]));
		mMinuteTxt.setText(String.valueOf(mManualValues[3]));
		// Converts hundredths to degrees for display: 2150 shows as "21.5 °C".
		mTempTxt.setText(String.valueOf(mTemp / 100d + " °C"));
		v.findViewById(R.id.upperButtons).setVisibility(View.GONE);
		v.findViewById(R.id.selectToMonths).setOnClickListener(this);
		v.findViewById(R.id.selectToDays).setOnClickListener(this);
		v.findViewById(R.id.selectToHours).setOnClickListener(this);
		v.findViewById(R.id.selectToMinutes).setOnClickListener(this);
		v.findViewById(R.id.selectTemp).setOnClickListener(this);
  		v.findViewById(R.id.selectCoolTemp).setOnClickListener(this);
  		v.findViewById(R.id.back).setOnClickListener(this);
  		v.findViewById(R.id.save).setOnClickListener(this);
  		// The cool temperature row is made visible and given its text only in two-temp mode.
  		if(mIsTwoTemp) {
  	  		v.findViewById(R.id.selectCoolTemp).setVisibility(View.VISIBLE);
  	  		mCoolTempTxt.setText(String.valueOf(mSetCoolTemp + " °C"));
  		}
  		return v;
  	}
    
    /**
     * Must be set before save is pressed, or the edited values are never reported.
     */
    public void setOnDialogEndListener(OnDialogEndListener listener) {
		mListener = listener;
	}
    
    private void prepareManualValues() {
    	HashMap<Object, Object> data = (HashMap<Object, Object>) mManual;
    	// packed as month, day, hour, minute
		byte[] byteTime = ByteBuffer.allocate(4).putInt((Integer) data.get("time")).array();
		// The bytes are taken high to low: time 51316254 (bytes 3, 15, 6, 30) gives month 3, day
		// 15, hour 6, minute 30.
		mManualValues[0] = byteTime[0];
		mManualValues[1] = byteTime[1];
		mManualValues[2] = byteTime[2];
		mManualValues[3] = byteTime[3];
		mTemp = (Integer) data.get("temp");
    }
    
    /**
     * Writes the edited values into the map held in mManual and returns that same map.
     */
    private Object createManualValues() {
		HashMap<Object, Object> data = (HashMap<Object, Object>) mManual;
		byte[] times = new byte[]{(byte)(mManualValues[0]), (byte)(mManualValues[1]), (byte)(mManualValues[2]), (byte)(mManualValues[3])};
		// Same byte order as prepareManualValues, so month 3, day 15, 06:30 packs to
		// 3*16777216+15*65536+6*256+30 = 51316254.
		int time = ByteBuffer.wrap(times).getInt();
		data.put("time", time);
		data.put("temp", mTemp);
		return data;
    }
  	
    /**
     * The maximum also selects the slot being edited: 12 month, 31 day, 24 hour, 60 minute; any
     * other maximum starts the picker at 0.
     */
    private void openNumberDialog(int max) {
    	int current = 0;
		if(max == 12) {
			current = mManualValues[0];
		} else if(max == 31) {
			current = mManualValues[1];
		} else if(max == 24) {
			current = mManualValues[2];
		} else if(max == 60) {
			current = mManualValues[3];
		}
    	NumberPickerDialog mDialog = NumberPickerDialog.newInstance(
    			DialogType.numberPicker, current, max, 0);
		mDialog.setOnDialogEndListener(this);
		mDialog.show(getFragmentManager(), "numberPicker");
    }
    
  	@Override
  	public void onDismiss(DialogInterface dialog) {
  		super.onDismiss(dialog);
  	}


	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.selectToMonths:
			openNumberDialog(12);
			break;
		case R.id.selectToDays:
			openNumberDialog(31);
			break;
		case R.id.selectToHours:
			openNumberDialog(24);
			break;
		case R.id.selectToMinutes:
			openNumberDialog(60);
			break;
		case R.id.selectTemp:
			// Starts from the current temperature converted to degrees; the picked value comes
			// back as a Double.
			final TempPickerDialog tempDialog = TempPickerDialog.newInstance(DialogType.hc4Favourite, mTemp/100d, 200.0, -40.0, 0.5);
			tempDialog.setOnDialogEndListener(new OnDialogEndListener() {
				
				@Override
				public void onDialogEnd(DialogType type, Object value) {
					if(value != null){
						// Back to hundredths, truncated by the int cast: 21.5 becomes 2150.
						int number = (int) ((double) value * 100);
						mTemp = number;
						mTempTxt.setText(String.valueOf((Double) value + " °C"));
					}
				}

				@Override
				public void onDialogEnd(DialogType type, Object... values) {
				}
			});
			tempDialog.show(getFragmentManager(), "tempPicker");
			break;
		case R.id.back:
			mDialog.dismiss();
			break;
		case R.id.save:
			// With no listener nothing is packed or reported; the dialog just closes.
			if(mListener != null) {
				// Two arguments select the varargs callback, so the parent receives the map and
				// the cool temperature; one argument selects the single-value callback.
				if(mIsTwoTemp) {
					mListener.onDialogEnd(DialogType.numberPicker, createManualValues(), mSetCoolTemp);
				} else {
					mListener.onDialogEnd(DialogType.numberPicker, createManualValues());
				}
			}
			mDialog.dismiss();
			break;
		case R.id.selectCoolTemp:
			final TempPickerDialog coolTempDialog = TempPickerDialog.newInstance(DialogType.hc4Favourite, mSetCoolTemp, 200.0, -40.0, 0.5);
			coolTempDialog.setOnDialogEndListener(new OnDialogEndListener() {
				@Override
				public void onDialogEnd(DialogType type, Object value) {
					if(value != null){
						// Stored in degrees as picked, with no scaling to hundredths.
						mSetCoolTemp = (Double) value;
						mCoolTempTxt.setText(String.valueOf(mSetCoolTemp + " °C"));
					}
				}

				@Override
				public void onDialogEnd(DialogType type, Object... values) {
				}
			});
			coolTempDialog.show(getFragmentManager(), "coolTempPicker");
			break;
		}
		
	}

	@Override
	public void onDialogEnd(DialogType type, Object value) {
		// The result type decides which slot changes; a null result or any other type leaves the
		// values as they were.
		switch(type){
		case monthPicker:
			if(value != null){
				mManualValues[0] = (Integer) value;
				mMonthTxt.setText(String.valueOf(mManualValues[0]));
			}
			break;
		case dayPicker:
			if(value != null){
				mManualValues[1] = (Integer) value;
				mDayTxt.setText(String.valueOf(mManualValues[1]));
			}
			break;
		case hourPicker:
			if(value != null){
				mManualValues[2] = (Integer) value;
				mHourTxt.setText(String.valueOf(mManualValues[2]));
			}
			break;
		case minutePicker:
			if(value != null){
				mManualValues[3] = (Integer) value;
				mMinuteTxt.setText(String.valueOf(mManualValues[3]));
			}
			break;
		}
	}

	@Override
	public void onDialogEnd(DialogType type, Object... values) {
	}
}
