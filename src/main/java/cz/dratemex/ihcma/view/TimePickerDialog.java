/*
 * Lets the user pick a number of seconds, bounded to one day, with a NumberPicker and reports it
 * to an OnDialogEndListener. newInstance stores the type and the start seconds in the arguments,
 * and onCreate reads them back. onCreateDialog builds an untitled, transparent dialog around the
 * view from setupContentView. Save passes the type and the picker's seconds to the listener, when
 * one is set, and dismisses.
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

public class TimePickerDialog extends DialogFragment implements View.OnClickListener {
	private NumberPicker fromPicker;
	private int mSeconds;
	private OnDialogEndListener mListener;
	private OnDialogEndListener.DialogType mType;
	private boolean isWhiteEnabled = false;
	private String resultTime="";

	public static TimePickerDialog newInstance(OnDialogEndListener.DialogType type, int seconds) {
		TimePickerDialog f = new TimePickerDialog();

		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putInt("seconds", seconds);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = (OnDialogEndListener.DialogType) getArguments().getSerializable("type");
		mSeconds = getArguments().getInt("seconds");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = new Dialog(getActivity(), getTheme());
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dlg.setOnDismissListener(this);
		dlg.setContentView(setupContentView());
		return dlg;
	}

	public View setupContentView() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.time_picker_dialog, null, false);
		fromPicker = (NumberPicker) v.findViewById(R.id.numberPicker);
		fromPicker.setMinSeconds(0);
		// 24 * 3600 = 86400, the seconds in one day.
		fromPicker.setMaxSeconds(24 * 3600);
		fromPicker.setSeconds(mSeconds);

		v.findViewById(R.id.save).setOnClickListener(this);

		return v;
	}

	public void setOnDialogEndListener(OnDialogEndListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.save) {
			if (mListener != null) {
				// Splits the seconds into hours and whole minutes for resultTime, e.g. 5400 gives
				// hours 1 and (5400 - 3600) / 60 = 30, so "1:30"; the listener still receives the
				// raw seconds.
				int hours = fromPicker.getSeconds() / 3600;

				resultTime = String.format(hours+":"+(fromPicker.getSeconds() - hours*3600)/60);

				mListener.onDialogEnd(mType, fromPicker.getSeconds());
			}
			dismiss();
		}
	}
}
