/*
 * Alert dialog with OK, "ignore" and cancel buttons, built through newInstance, which stores a
 * server time under "serverTime". All three buttons share the empty onClick, so a press only
 * closes the dialog, as AlertDialog does by default.
 */
package cz.dratemex.ihcma.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class FragLastModifierdDialog extends DialogFragment implements
		android.content.DialogInterface.OnClickListener {

	public static FragLastModifierdDialog newInstance(long serverTime) {
		FragLastModifierdDialog f = new FragLastModifierdDialog();

		Bundle args = new Bundle();
		args.putLong("serverTime", serverTime);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 lets DialogFragment pick the default theme for STYLE_NORMAL.
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setPositiveButton(android.R.string.ok, this)
				.setNeutralButton(
						"ignore",
						this)
				.setNegativeButton(android.R.string.cancel, this)
				.setMessage("")
				.setTitle("")
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
