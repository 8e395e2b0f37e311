/*
 * Checks, when the dialog view is created, that external storage is readable and that the
 * configuration directory holds the two required files, reporting each result in a short toast.
 * The results are kept in fields, and onDialogClosed starts the ParseFileData task with a
 * non-cancelable progress dialog only if all of them passed.
 */
package cz.dratemex.ihcma.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.async.ParseFileData;

import java.io.File;

/**
 * Checks the iTP configuration files and parses them when confirmed.
 */
public class FileDialogPreference extends DialogPreference {

    /**
     * Recomputed from the storage state each time the dialog view is created.
     */
    private boolean mExternalStorageAvailable;
    /**
     * Only ever set to true, never cleared, so once a file has been seen the flag stays set for
     * the life of this preference.
     */
    private boolean hasPub;
    private boolean hasRooms;

    public FileDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mExternalStorageAvailable = false;
    }

    /**
     * Check if iTP configuration exist
     *
     * @return the dialog view
     */
    @Override
    protected View onCreateDialogView() {
        String state = Environment.getExternalStorageState();

        // A read-only mount counts as available, since the files only need to be read.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }
        if (!mExternalStorageAvailable) {
            // Duration 0 is Toast.LENGTH_SHORT. The dialog still opens with the default view;
            // confirming it later only shows the error.
            Toast.makeText(getContext(), R.string.confirmError, 0).show();
            return super.onCreateDialogView();
        }
        // Check if iTP data exists

        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getContext().getString(R.string.configDirectory) + "/");

        if (!f.exists()) {
            Toast.makeText(getContext(), R.string.iTP_not_exist, 0).show();
            return super.onCreateDialogView();
        }

        // Check if necessary files exists

        String[] names = f.list();
        // list() returns null when the directory can't be read; an empty array then leaves both
        // flags as they were.
        if (names == null) names = new String[0];
        for (String s : names) {
            // Names must match exactly the values of the pubFile and roomsFile string resources.
            if (s.equals(getContext().getString(R.string.pubFile))) {
                hasPub = true;
            } else if (s.equals(getContext().getString(R.string.roomsFile))) hasRooms = true;
        }

        // Checking

        if (hasPub && hasRooms) {
            Toast.makeText(getContext(), R.string.files_ready, 0).show();
        }
        if (!hasPub) {
            Toast.makeText(getContext(), R.string.exportpub_not_exist, 0).show();
        }
        if (!hasRooms) {
            Toast.makeText(getContext(), R.string.roomscfg_not_exist, 0).show();
        }

        return super.onCreateDialogView();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // All three checks must hold, otherwise confirming only reports an error.
            if (hasPub && hasRooms && mExternalStorageAvailable) {
                ProgressDialog pd = new ProgressDialog(getContext());
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                ParseFileData pa = new ParseFileData(pd);
                pa.execute();
            } else
                Toast.makeText(getContext(), R.string.confirmError, Toast.LENGTH_SHORT).show();
        }
    }


}
