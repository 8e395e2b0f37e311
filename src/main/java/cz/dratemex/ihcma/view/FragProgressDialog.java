/*
 * Dialog fragment that shows an indeterminate progress dialog with a fixed title and a message
 * string resource passed through the arguments. The back key is swallowed. setMessage swaps the
 * text while the dialog is shown.
 */
package cz.dratemex.ihcma.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cz.dratemex.ihcma.R;

public class FragProgressDialog extends DialogFragment {

	public static FragProgressDialog newInstance(int msg) {
		FragProgressDialog frag = new FragProgressDialog();

		Bundle args = new Bundle();
		args.putInt("msg", msg);

		frag.setArguments(args);

		return frag;
	}

	public static FragProgressDialog newInstance(int msg, boolean force) {
		FragProgressDialog frag = new FragProgressDialog();

		Bundle args = new Bundle();
		args.putInt("msg", msg);
		args.putBoolean("noCancel", force);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.setTitle(R.string.waiting_pls);
		dialog.setMessage(getString(getArguments().getInt("msg")));
		// The "noCancel" argument goes straight to setCanceledOnTouchOutside. When it is absent,
		// as with the one-argument newInstance, it defaults to true.
		dialog.setCanceledOnTouchOutside(getArguments().getBoolean("noCancel", true));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
				// Returning true for the back key consumes it, while other keys return false and
				// are handled normally.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		return dialog;
	}

	public void setMessage(int msg) {
		// Only works after the dialog has been created, because before that getDialog returns
		// null.
		ProgressDialog progressDialog = (ProgressDialog) getDialog();
		progressDialog.setMessage(getString(msg));
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		// Lets the dialog be shown even after the activity has saved its state, where a normal
		// commit would throw.
		ft.commitAllowingStateLoss();
	}
}
