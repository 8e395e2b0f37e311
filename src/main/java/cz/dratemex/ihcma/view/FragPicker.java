/*
 * Dialog fragment that shows a list of strings and reports the chosen entry, together with its
 * DialogType, to an OnDialogEndListener. newInstance stores the array and the type in the
 * arguments, and onCreate reads them back and copies the array into original. onClick takes the
 * reported value from original. The listener is set separately and may be absent.
 */
package cz.dratemex.ihcma.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.provider.BaseDevice;

public class FragPicker extends DialogFragment implements
		DialogInterface.OnClickListener {
	private String[] data;
	private OnDialogEndListener mListener;
	private OnDialogEndListener.DialogType mType;
	private String[] original;

	public static FragPicker newInstance(String[] data,
			OnDialogEndListener.DialogType type) {
		FragPicker frag = new FragPicker();

		Bundle args = new Bundle();
		args.putStringArray("data", data);
		args.putStringArray("originalData", data);
		args.putSerializable("type", type);

		frag.setArguments(args);

		return frag;
	}

	public void setOnDialogEndListener(OnDialogEndListener l) {
		mListener = l;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mType = (OnDialogEndListener.DialogType) getArguments()
				.getSerializable("type");
		this.data = getArguments().getStringArray("data");
		if (this.data != null) {
			original = new String[data.length];
			for (int i = 0; i < original.length; i++)
				original[i] = this.data[i];
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		// Only hc4planTypes changes the shown labels, while days and any other type use the "day"
		// title and the raw strings.
		switch (mType) {
			case days:
				dialog.setTitle(R.string.day);
				break;
			case hc4planTypes: {
				dialog.setTitle(R.string.select_plan_type);
				// This needs original to be non-null. If the "data" argument was null, this loop
				// throws.
				data = new String[original.length];
				for (int i = 0; i < original.length; i++) {
					// Shows readable plan names, but onClick still reports the unconverted entry
					// at the same index. For example, picking index 2 reports original[2], not
					// data[2].
					data[i] = BaseDevice.HeatDevice.replacePlanType(original[i]);
				}
				dialog.setItems(data, this);
				return dialog.create();
			}
			default:
				dialog.setTitle(R.string.day);
				break;
		}
		dialog.setItems(data, this);

		return dialog.create();
	}

	@Override
	public void onClick(DialogInterface arg0, int which) {
		// Without a listener the click is ignored.
		if (mListener != null)
			mListener.onDialogEnd(mType, original[which]);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
}
