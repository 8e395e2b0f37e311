/*
 * Wraps a NumberPicker in a dialog fragment: newInstance packs the type, starting value and limits
 * into fragment arguments, onCreate reads them back, and onCreateDialog builds an untitled dialog
 * with a transparent window around the picker. Pressing save reports the picker's total in seconds
 * to the listener and closes the dialog.
 */
package cz.dratemex.ihcma.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.listeners.OnDialogEndListener.DialogType;

/**
 * picker dialog
 */
public class NumberPickerDialog extends DialogFragment implements View.OnClickListener {

	private OnDialogEndListener.DialogType mType;
	private int mValue;
	private NumberPicker mPicker;
	private OnDialogEndListener mListener;
	private int mMax, mMin;
	private boolean isWhiteEnabled = false;

	public static NumberPickerDialog newInstance(DialogType type,
												 int currentValue, int max, int min) {
		NumberPickerDialog ha = new NumberPickerDialog();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putInt("value", currentValue);
		args.putInt("max", max);
		args.putInt("min", min);
		ha.setArguments(args);
		return ha;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mType = (DialogType) getArguments().getSerializable("type");
		mValue = getArguments().getInt("value");
		mMax = getArguments().getInt("max");
		mMin = getArguments().getInt("min");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Colour 0 is fully transparent, so only the layout's own background is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setOnDismissListener(this);
		View v = setupContentView();

		dialog.setContentView(v);

		return dialog;
	}

	public View setupContentView() {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.number_picker_dialog, null, false);

		mPicker = (NumberPicker) v.findViewById(R.id.numberPicker);
		// The maximum is set first so the clamp inside setMinSeconds compares against the real
		// upper limit; setSeconds then applies the start value without clamping.
		mPicker.setMaxSeconds(mMax);
		mPicker.setMinSeconds(mMin);
		mPicker.setSeconds(mValue);

		v.findViewById(R.id.save).setOnClickListener(this);
		return v;
	}

	public void setOnDialogEndListener(OnDialogEndListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.save) {
			if (mListener != null) {

				// The reported type comes from mMax, replacing the one passed in: 31 gives
				// dayPicker, 24 hourPicker, 60 minutePicker, any other value monthPicker.
				mType = DialogType.monthPicker;

				if (mMax == 31) {
					mType = DialogType.dayPicker;
				}

				if (mMax == 24) {
					mType = DialogType.hourPicker;
				}

				if (mMax == 60) {
					mType = DialogType.minutePicker;
				}

				mListener.onDialogEnd(mType, Integer.valueOf(mPicker.getSeconds()));

			}

			// Dismisses even when no listener is set.
			dismiss();
		}
	}
}
