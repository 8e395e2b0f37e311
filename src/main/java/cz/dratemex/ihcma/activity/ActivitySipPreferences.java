/*
 * Shows SIP settings from a preference resource and reacts to changes by starting, stopping or
 * restarting LinphoneService. onCreate loads the preferences and sets the window fullscreen flag
 * from the stored value. It then registers this activity as the change listener on the screen's
 * shared preferences. Turning the SIP switch on starts the service; turning it off first disables
 * registration on every proxy config in the core, then stops it. Changing the user name, password
 * or server restarts the service. Two private helpers build an account with credentials and check
 * whether a service class is running.
 */
package cz.dratemex.ihcma.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import cz.dratemex.ihcma.R;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

@SuppressWarnings("deprecation")
public class ActivitySipPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.layout.sip_preferences);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFullScreen = perf.getBoolean(getString(R.string.fullscreenKey), false);
        if (isFullScreen) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(params);

        // Registration makes every later change to these preferences, including edits made on this
        // screen, pass through onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (key.equals(getString(R.string.sipkey))) {
            if (pref.getBoolean(key, false)) {
                startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
            }else{
                // Before stopping the service, registration is turned off on every proxy config
                // already in the core, if the core is still available.
                LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                if (lc != null) {
                    // Each config is changed between edit and done, so the disabled registration
                    // is applied as one update before the service stops.
                    for (LinphoneProxyConfig prxCFG : lc.getProxyConfigList()) {
                        prxCFG.edit();
                        prxCFG.enableRegister(false);
                        prxCFG.done();
                    }
                }
                stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
            }
        }else if (key.equals(getString(R.string.sipPasswordkey)) || key.equals(getString(R.string.sipNamekey)) || key.equals(getString(R.string.sipServerkey))) {
            // Restart the service so it picks up the new account settings
            stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }
    }

    private boolean storeAccount(String username, String password, String domain) {
        LinphoneCore lc;
        lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

        String identity = "sip:" + username + "@" + domain;
        LinphoneProxyConfig prxCFG = null;
        prxCFG = lc.createProxyConfig();

        try {
            prxCFG.setIdentity(identity);
            lc.addProxyConfig(prxCFG);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
            // On a core exception, false is returned before any auth info is added, so no
            // credentials are stored for the failed identity.
            return false;

        }

        LinphoneAuthInfo authInfo = LinphoneCoreFactory.instance().createAuthInfo(username, null, password, null, null, domain);
        lc.addAuthInfo(authInfo);

        // The new config becomes the default only when exactly one account exists; with more
        // accounts, the default is left unchanged.
        if (LinphonePreferences.instance().getAccountCount() == 1) {
            lc.setDefaultProxyConfig(prxCFG);
        }
        return true;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match compares fully qualified class
        // names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
