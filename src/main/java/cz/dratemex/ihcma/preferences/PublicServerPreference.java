/*
 * When the dialog is confirmed, the entered text is checked to be a non-empty string of digits. It
 * is then passed to a background task with a non-cancelable, indeterminate progress dialog.
 * Invalid input only shows a toast.
 */
package cz.dratemex.ihcma.preferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.async.ParsePublicServerData;

/**
 * Edit text preference taking a numeric user id and loading the public server data for it.
 *
 */
public class PublicServerPreference extends EditTextPreference
{

    public PublicServerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView()
    {
        // The number keypad and single-line mode are set on the edit text before the base class
        // builds the dialog view.
        this.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        this.getEditText().setSingleLine();
        return super.onCreateDialogView();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (!positiveResult)
            return;
        // Validation runs after the base class has stored the new text, so a rejected value only
        // skips the task.
        if (checkErrors(this.getText()))
            return;
        ProgressDialog pd = new ProgressDialog(getContext());
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        new ParsePublicServerData(pd).execute(this.getText());
    }

    /**
     * Returns true when the text has an error, after showing a toast for it. For example, "" fails
     * as empty and "12a" fails as not a number, while "0042" passes.
     */
    private boolean checkErrors(String textval)
    {
        if (TextUtils.isEmpty(textval))
        {
            Toast.makeText(getContext(), R.string.notEmptyField, Toast.LENGTH_SHORT).show();
            return true;
        }
        else if (!TextUtils.isDigitsOnly(textval))
        {
            Toast.makeText(getContext(), R.string.userIdNotNumber, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

}
