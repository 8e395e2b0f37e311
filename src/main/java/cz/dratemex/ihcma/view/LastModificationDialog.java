/*
 * Tells the user that newer data exists on the server, listing old and new modification times of
 * rooms.cfg and export.pub. instance() puts the four times into the arguments Bundle and onCreate
 * reads them back, so they are kept when the framework recreates the fragment. OK starts a
 * DownloadData task with a non-cancelable indeterminate progress dialog, reporting to the host
 * activity; the neutral button stores NOTIFY_LAST_CHANGE as true; Cancel only closes the dialog.
 * The lifecycle overrides only log.
 */
package cz.dratemex.ihcma.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.async.DownloadData;
import cz.dratemex.ihcma.listeners.SendGetListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LastModificationDialog extends DialogFragment {
	private long roomsTime,exportTime,roomsOldTime,exportOldTime;
	/**
	 * Day.month.year with 24-hour time in the default locale; an instance field, so each dialog
	 * has its own formatter.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
	
	/**
	 * Factory to use instead of the constructor so the times land in the arguments; each value is
	 * in epoch milliseconds, as new Date expects.
	 */
	public static LastModificationDialog instance(long rooms, long export, long roomsOldTime, long exportOldTime) {
		LastModificationDialog frag = new LastModificationDialog();
		Bundle b = new Bundle();
		b.putLong("rooms", rooms);
		b.putLong("export", export);
		b.putLong("roomsOldTime", roomsOldTime);
		b.putLong("exportOldTime", exportOldTime);
		frag.setArguments(b);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here because onCreate runs before onCreateDialog, which formats these fields.
		roomsTime = getArguments().getLong("rooms");
		exportTime = getArguments().getLong("export");
		roomsOldTime = getArguments().getLong("roomsOldTime");
		exportOldTime = getArguments().getLong("exportOldTime");
	}
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Each file gets an "old" line then a "new" line, both rendered through sdf in the
        // device's time zone.
        builder.setMessage(getString(R.string.newDataOnServer) + "\n\nrooms.cfg:\n" + getString(R.string.oldVersion) + " " + sdf.format(new Date(roomsOldTime)) + "\n" + getString(R.string.newVersion) + " " + sdf.format(new Date(roomsTime)) + "\n\nexport.pub:\n" + getString(R.string.oldVersion) + " " + sdf.format(new Date(exportOldTime)) + "\n" + getString(R.string.newVersion) + " " + sdf.format(new Date(exportTime)))
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   ProgressDialog dialogProgress = new ProgressDialog(getActivity());
                       dialogProgress.setCancelable(false);
           			   dialogProgress.setIndeterminate(true);
           			   // The host activity is cast to SendGetListener, so a host that does not
           			   // implement it throws ClassCastException when OK is pressed.
           			   DownloadData data = new DownloadData(dialogProgress, (SendGetListener) getActivity());
           			   data.execute();
                   }
               })
               .setNegativeButton(android.R.string.cancel, null)
               .setNeutralButton(R.string.notWarning, new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int which) {
            		   // Only stores the flag; this dialog never reads it.
            		   SharedSettingsHelper.INSTANCE.saveValueBoolean("NOTIFY_LAST_CHANGE", true);
    				}
    			})
               .setTitle(R.string.force_download);
        // Create the AlertDialog object and return it
        return builder.create();
    }
    @Override
    public void onCancel(DialogInterface dialog) {
    	super.onCancel(dialog);
    	Log.e("dialog", "cancle");
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.e("dialog", "destroy");
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
    	Log.e("dialog", "dismiss");
    }
}
