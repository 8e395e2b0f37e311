/*
 * Starts the DownloadData task when the dialog is confirmed, handing it a progress dialog that is
 * indeterminate and cannot be cancelled by the user; a negative close does nothing beyond the
 * default handling.
 */
package cz.dratemex.ihcma.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import cz.dratemex.ihcma.async.DownloadData;

public class FixDialogPreference extends DialogPreference {


    public FixDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            ProgressDialog pd = new ProgressDialog(getContext());
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            DownloadData da = new DownloadData(pd, null);
            da.execute();
        }
    }
}
