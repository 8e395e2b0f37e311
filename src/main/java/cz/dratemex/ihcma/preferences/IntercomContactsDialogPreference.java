/*
 * Preference whose confirmation dialog, when accepted, starts a background download of intercom
 * contacts and passes the task a non-cancelable, indeterminate progress dialog; declining does
 * only the base behaviour.
 */
package cz.dratemex.ihcma.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import cz.dratemex.ihcma.async.DownloadIntercomContacts;

public class IntercomContactsDialogPreference extends DialogPreference
{

    public IntercomContactsDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (!positiveResult)
            return;
        // The progress dialog is built but not shown here; it goes to the task together with a
        // null second argument.
        ProgressDialog pd = new ProgressDialog(getContext());
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        new DownloadIntercomContacts(pd, null).execute();
    }
}
