/*
 * Guards a checkbox with a password. Checking the box asks for a new password and stores its MD5
 * hash. Unchecking requires a password whose hash matches the stored one. setChecked intercepts
 * each change and passes it to the superclass only after a dialog confirms it, calling itself
 * again with one of two one-shot flags set. The very first setChecked call is applied without any
 * dialog.
 */
package cz.dratemex.ihcma.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.CryptUtil;

/**
 * Custom checkbox preference. Show dialogs before change choice and prompts for password.
 *
 */
public class PasswordPreference extends CheckBoxPreference
{

    /**
     * True until the first setChecked call completes, so the initial value is applied without
     * prompting.
     */
    private boolean onCreate = true;
    /**
     * One-shot flag set after a new password is stored, so the recursive setChecked(true) reaches
     * the superclass.
     */
    private boolean disable;
    /**
     * One-shot flag set after a correct password, so the recursive setChecked(false) reaches the
     * superclass.
     */
    private boolean allowed;

    public PasswordPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setChecked(final boolean checked)
    {
        // Checking without confirmation opens the new-password prompt and leaves the state
        // unchanged. The box becomes checked only if OK stores a non-empty password and calls back
        // in with disable set. Cancel leaves it unchecked.
        if (checked && !onCreate && !disable)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final EditText editText = new EditText(getContext());
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setTitle(R.string.enter_password);
            builder.setView(editText);
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    final String passwordText = editText.getText().toString();

                    // An empty entry only shows a toast. The alert closes on OK anyway, so the box
                    // stays unchecked and the user has to tap again.
                    if (passwordText == null || passwordText.length() == 0)
                    {
                        Toast.makeText(getContext(), R.string.emptyPass, Toast.LENGTH_SHORT).show();
                    } else
                    {
                        editor.putString(ITPMApplication.getApplication().getString(R.string.passKey), CryptUtil.getMD5(passwordText));
                        editor.commit();
                        // disable must be set before the recursive call, because that call clears
                        // all flags when it ends.
                        disable = true;
                        PasswordPreference.this.setChecked(true);
                    }
                }

            });
            builder.show();
        } else if (!checked && !allowed && !onCreate)
            showPasswordDialog();
        else
            super.setChecked(checked);
        // Flags are cleared after every call, including calls that only open a dialog, so each
        // confirmation permits one state change.
        disable = false;
        onCreate = false;
        allowed = false;
    }

    /**
     * Non-cancelable prompt for the current password before unchecking. It is dismissed only once
     * the MD5 of the entry matches the stored hash.
     */
    private void showPasswordDialog()
    {
        final Dialog dialog = new Dialog(getContext());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.password);
        final EditText editText = (EditText) dialog.findViewById(R.id.passwordEdit);
        dialog.setCancelable(false);
        dialog.findViewById(R.id.passwordBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String checkPassword = editText.getText().toString();
                if (checkPassword == null || checkPassword.length() == 0)
                {
                    Toast.makeText(getContext(), R.string.emptyPass, Toast.LENGTH_SHORT).show();

                    return;
                }
                // Hashes are compared, not plain text; the value under passKey is the MD5 hash
                // that setChecked stores.
                String password = CryptUtil.getMD5(editText.getText().toString());
                if (password.equals(SharedSettingsHelper.INSTANCE.getValueString(getContext().getString(
                        R.string.passKey))))
                {
                    dialog.dismiss();
                    allowed = true;
                    PasswordPreference.this.setChecked(false);
                } else
                    Toast.makeText(getContext(), R.string.bad_password, Toast.LENGTH_SHORT).show();
            }
        });
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.show();
    }

}
