/*
 * Hosts a LastModificationDialog built from four time extras, each 0 when missing, and finishes
 * the activity when onGet receives command 150.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.view.LastModificationDialog;

public class ActivityLastModifiedDialog extends FragmentActivity implements
		SendGetListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long roomsNew = getIntent().getLongExtra("roomsTime", 0);
		long exportNew = getIntent().getLongExtra("exportTime", 0);
		long roomsOld = getIntent().getLongExtra("roomsOldTime", 0);
		long exportOld = getIntent().getLongExtra("exportOldTime", 0);
		// Only on first creation; after recreation the fragment manager restores the dialog, so
		// showing it again would stack a second copy.
		if (savedInstanceState == null) {
			LastModificationDialog fragment = LastModificationDialog.instance(
					roomsNew, exportNew, roomsOld, exportOld);
			fragment.show(getSupportFragmentManager(), "lastModification");
		}
	}

	@Override
	public void onConnectionError(String msg) {

	}

	@Override
	public void onGet(Object data, int cmd) {
		switch (cmd) {
		case 150:
			finish();
		}
	}

}
