package org.linphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.linphone.compatibility.ApiTwentySixPlus;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.ActivitySipIncomingCall;

/**
 * Stand-in for Linphone's LinphoneService: while it runs, the LinphoneManager stand-in exists (with
 * the account from the SIP preferences) and a notification says so. It passes each call state to
 * the call screens as the broadcast "LinphoneService.INTENT_SERVICE_REQUEST" (the remote user name
 * and the state's value) and opens ActivitySipIncomingCall for an incoming call.
 */
public class LinphoneService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static LinphoneService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final LinphoneCoreListenerBase listener = new LinphoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            String user = call.getRemoteAddress().getUserName();
            final Intent broadcast = new Intent("LinphoneService.INTENT_SERVICE_REQUEST").setPackage(getPackageName())
                    .putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST", user)
                    .putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST_DATA", state.value());
            // Sent once the screens' own listeners have seen the change, so one that stops
            // listening then gets no broadcast for it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(broadcast);
                }
            });
            if (state == LinphoneCall.State.IncomingReceived) {
                startActivity(new Intent(LinphoneService.this, ActivitySipIncomingCall.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST", user));
            }
        }
    };

    public static boolean isReady() {
        return instance != null && LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(this);
        LinphoneManager.getLc().addListener(listener);
        instance = this;
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        String title = getString(R.string.app_name);
        boolean on = LinphoneManager.getLc().getDefaultProxyConfig() != null && LinphoneManager.getLc().getDefaultProxyConfig().isRegistered();
        String text = "SIP " + (on ? "ON" : getString(R.string.off));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("MALinphone", title, NotificationManager.IMPORTANCE_LOW));
            n = ApiTwentySixPlus.createNotification(this, title, text, R.drawable.logo, 0, null, pi, false, Notification.PRIORITY_LOW);
        } else {
            n = new Notification.Builder(this).setContentTitle(title).setContentText(text)
                    .setSmallIcon(R.drawable.logo).setContentIntent(pi).build();
        }
        nm.notify(NOTIFICATION_ID, n);
    }

    @Override
    public void onDestroy() {
        instance = null;
        handler.removeCallbacksAndMessages(null);
        LinphoneManager.destroy();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
