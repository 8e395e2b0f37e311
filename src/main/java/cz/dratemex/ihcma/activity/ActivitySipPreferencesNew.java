/*
 * Custom SIP settings screen that edits account fields, switches the intercom service on or off,
 * shows registration status, and offers contact download and listing. onCreate fills three text
 * fields from SharedSettingsHelper and saves each edit back through a TextWatcher, restores the
 * switch and hides the 2N fields. Opened from a guide, the screen swaps its control box for a
 * guide title and button row. onResume starts LinphoneService when the switch is on and shows ON
 * or off from the default proxy config. Tapping the switch saves it, then enableIntercom starts or
 * stops the service and re-reads the status after a delay.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.async.DownloadSipContacts;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

public class ActivitySipPreferencesNew extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These hold the last values typed into the name, password and server fields; each is also
     * written to SharedSettingsHelper on every change.
     */
    private String sipNamekey;
    private String sipPasswordkey;
    private String sipServerKey;
    private CheckedTextView sipKey;
    private String sipUsername2n;
    private String password2n;
    private String username2n;
    /**
     * Mirrors the switch after each tap and is the value saved under the sipkey setting.
     */
    private boolean isEnable = false;
    private TextView status;
    private TextView intercomOr2n;
    private String intercomType = "";
    private boolean fromGuide = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sip_preferencesnew);
        sipKey = (CheckedTextView)findViewById(R.id.sipkey);
        sipKey.setOnClickListener(this);
        // The switch starts from the stored sipkey boolean, the same value that onResume and
        // enableIntercom read.
        sipKey.setChecked(cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.sipkey)));
        EditText sipName = ((EditText) findViewById(R.id.sipNamekey));
        sipName.setText(cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.getValueString(getString(R.string.sipNamekey)));
        // The watcher is added after setText, so filling the field from storage does not write the
        // value straight back.
        sipName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Every change stores the whole current text, so the setting matches the field
                // content after each keystroke.
                sipNamekey = s.toString();
                cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.saveValueString(getString(R.string.sipNamekey), sipNamekey);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }
        });

        EditText sipPassword = ((EditText) findViewById(R.id.sipPasswordkey));
        sipPassword.setText(cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.getValueString(getString(R.string.sipPasswordkey)));
        sipPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                sipPasswordkey = s.toString();
                cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.saveValueString(getString(R.string.sipPasswordkey), sipPasswordkey);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }
        });

        EditText sipServer = ((EditText) findViewById(R.id.sipServerkey));
        sipServer.setText(cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.getValueString(getString(R.string.sipServerkey)));
        sipServer.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                sipServerKey = s.toString();
                cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.saveValueString(getString(R.string.sipServerkey), sipServerKey);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }
        });


        status = (TextView)findViewById(R.id.status);

        // The three 2N fields are hidden in both the guide and the settings mode.
        findViewById(R.id.sipUsername2n).setVisibility(View.GONE);
        findViewById(R.id.username2n).setVisibility(View.GONE);
        findViewById(R.id.password2n).setVisibility(View.GONE);

        findViewById(R.id.sipContactsDownload).setOnClickListener(this);
        findViewById(R.id.sipContacts).setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);

        // fromGuide stays false when the extra is absent.
        if (getIntent().hasExtra("fromGuide")) {
            fromGuide = getIntent().getBooleanExtra("fromGuide", false);
        }

        if (fromGuide) {
            //change title
            findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);

            //change buttons
            findViewById(R.id.buttonsFromGuide).setVisibility(View.VISIBLE);
            findViewById(R.id.leftButton).setOnClickListener(this);
            findViewById(R.id.rightButton).setOnClickListener(this);

            //hide buttons from settings
            findViewById(R.id.controlBox).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume while the switch is on; starting an already running service only
        // delivers another start command to it.
        if (cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.sipkey))) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }

        try {
            // Any failure in the chain, such as no core or no default proxy config, lands in the
            // catch and shows off.
            boolean on = LinphoneManager.getLc().getDefaultProxyConfig().isRegistered();
            if (on) {
                status.setText("ON");
                status.setTextColor(Color.parseColor("#00C0F3"));
            } else {
                status.setText(R.string.off);
                status.setTextColor(Color.parseColor("#6D6E71"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status.setText(R.string.off);
            status.setTextColor(Color.parseColor("#6D6E71"));
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // controlBoxLeft acts like the system back key.
            case R.id.controlBoxLeft:
                onBackPressed();
                break;

            case R.id.refresh:
                refreshIntercom();
                break;
            case R.id.sipContacts:

                // The contacts list is opened through an implicit intent action rather than a
                // class reference.
                Intent intentSipContacts = new Intent("cz.dratemex.ihcma.siplist");
                startActivity(intentSipContacts);
                break;
            case R.id.sipContactsDownload:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.contacts_download);
                builder.setMessage(R.string.contacts_download_dialog);

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDialog pd = new ProgressDialog(ActivitySipPreferencesNew.this);
                        pd.setCancelable(false);
                        pd.setIndeterminate(true);
                        // The download runs only after YES, with a progress dialog that cannot be
                        // cancelled; NO just closes the dialog.
                        new DownloadSipContacts(pd, null).execute();
                    }
                });

                builder.create();
                builder.show();
                break;

            case R.id.sipkey:
                // CheckedTextView does not toggle itself on click, so the state is flipped here
                // and saved before enableIntercom reads it back.
                sipKey.setChecked(!sipKey.isChecked());
                isEnable = sipKey.isChecked();

                cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.saveValueBoolean(getString(R.string.sipkey), isEnable);

                enableIntercom();
                break;

            default:
                break;
        }
    }


    private void enableIntercom() {
            // Reads the setting that onClick has just saved, so the service follows the stored
            // value.
            if (cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.sipkey))) {
                startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
            } else {
                try {
                    stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
                    LinphoneProxyConfig prxCFG;
                    // Registration is disabled on a newly created proxy config; a null core throws
                    // NullPointerException, which is caught and printed.
                    prxCFG = LinphoneManager.getLcIfManagerNotDestroyedOrNull().createProxyConfig();
                    prxCFG.edit();
                    prxCFG.enableRegister(false);
                    prxCFG.done();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        // Check the registration state once the service had time to react
        Runnable delayedStatus = new Runnable() {

            @Override
            public void run() {
                try {
                    boolean on = LinphoneManager.getLc().getDefaultProxyConfig().isRegistered();
                    if (on) {
                        status.setText("ON");
                        status.setTextColor(Color.parseColor("#00C0F3"));
                    } else {
                        status.setText(R.string.off);
                        status.setTextColor(Color.parseColor("#6D6E71"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    status.setText(R.string.off);
                    status.setTextColor(Color.parseColor("#6D6E71"));
                }

            }
        };
        Handler mHandler = new Handler();
        // The status check runs 1500 ms later on this thread's handler, which gives the service
        // time to register or unregister first.
        mHandler.postDelayed(delayedStatus, 1500);
    }

    private void refreshIntercom() {
        // Stops and restarts the service, then reads the status at once without the delay that
        // enableIntercom uses.
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        try {
            boolean on = LinphoneManager.getLc().getDefaultProxyConfig().isRegistered();
            if (on) {
                status.setText("ON");
                status.setTextColor(Color.parseColor("#00C0F3"));
            } else {
                status.setText(R.string.off);
                status.setTextColor(Color.parseColor("#6D6E71"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status.setText(R.string.off);
            status.setTextColor(Color.parseColor("#6D6E71"));
        }
    }

    /**
     * Builds sip:user@domain, adds it as a proxy config with matching auth info and makes it the
     * default only when the account count is one. Returns false if setting or adding the identity
     * throws.
     */
    private boolean storeAccount(String username, String password, String domain) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        String identity = "sip:" + username + "@" + domain;
        LinphoneProxyConfig prxCFG;
        prxCFG = lc.createProxyConfig();
        try {
            prxCFG.setIdentity(identity);
            lc.addProxyConfig(prxCFG);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            return false;
        }

        LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(username, null, password, null, null, domain);
        lc.addAuthInfo(authInfo);

        if (LinphonePreferences.instance().getAccountCount() == 1) {
            lc.setDefaultProxyConfig(prxCFG);
        }
        return true;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans all running services for one whose class name equals the full name of the given
        // class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // On switch-off, this path disables registration on a new proxy config rather than on the
        // configs already in the core; a null core would throw here.
        if (key.equals(getString(R.string.sipkey))) {
            if (pref.getBoolean(key, false)) {
                startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));

            } else {
                stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
                LinphoneProxyConfig prxCFG;
                prxCFG = LinphoneManager.getLcIfManagerNotDestroyedOrNull().createProxyConfig();
                prxCFG.edit();
                prxCFG.enableRegister(false);
                prxCFG.done();
            }
        } else if (key.equals(getString(R.string.sipPasswordkey)) || key.equals(getString(R.string.sipNamekey)) || key.equals(getString(R.string.sipServerkey))) {
            // Restart the service so it picks up the new account settings
            stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }
    }
}
