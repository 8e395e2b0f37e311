/*
 * Builds notifications with the Android 8.0 (API 26) Notification.Builder constructor that takes a
 * channel id. Every builder uses the fixed channel "MALinphone", so that channel must be
 * registered with the NotificationManager before these notifications are posted, or Android 8 and
 * later will not show them. Each method only builds and returns the Notification; the caller posts
 * it. All share sound and light defaults, a vibration pattern holding just a zero start delay with
 * no vibrate segment, and a shown timestamp taken at build time.
 */
package org.linphone.compatibility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewTreeObserver;

import cz.dratemex.ihcma.R;

/**
 * TargetApi only silences lint; callers must check that SDK_INT is at least 26 first, since the
 * channel constructor does not exist on older releases.
 */
@TargetApi(Build.VERSION_CODES.O)
public class ApiTwentySixPlus {
    public static Notification createInCallNotification(
            Context context,
            String channelId,
            String contentText,
            int iconResId,
            Bitmap largeIcon,
            String contentTitle,
            PendingIntent intent) {
        // Auto-cancel is off, so tapping opens the intent but leaves the call notification in
        // place; on API 26 and later the channel's importance, not setPriority, decides how it is
        // shown.
        return new Notification.Builder(context, "MALinphone")
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(iconResId)
                .setAutoCancel(false)
                .setContentIntent(intent)
                .setLargeIcon(largeIcon)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setVibrate(new long[] {0})
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .build();
    }

    /**
     * Both branches are identical except that setLargeIcon is called only when largeIcon is
     * non-null; setSmallIcon with a level picks an entry when iconResourceId is a level-list
     * drawable.
     */
    public static Notification createNotification(
            Context context,
            String messageText,
            String messageText1,
            int iconResourceId,
            int icon_level,
            Bitmap largeIcon,
            PendingIntent contentIntent,
            boolean requestAutoCancel,
            int priority) {
        Notification notification;
        if (largeIcon != null)
            notification =
                    new Notification.Builder(context, "MALinphone")
                            .setContentTitle(messageText)
                            .setContentText(messageText1)
                            .setSmallIcon(iconResourceId, icon_level)
                            .setLargeIcon(largeIcon)
                            .setContentIntent(contentIntent)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                            .setVibrate(new long[] {0})
                            .setPriority(priority)
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .build();
        else
            notification =
                    new Notification.Builder(context, "MALinphone")
                            .setContentTitle(messageText)
                            .setContentText(messageText1)
                            .setSmallIcon(iconResourceId, icon_level)
                            .setContentIntent(contentIntent)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                            .setVibrate(new long[] {0})
                            .setPriority(priority)
                            .setWhen(System.currentTimeMillis())
                            .setShowWhen(true)
                            .build();
        return notification;
    }

    public static void removeGlobalLayoutListener(
            ViewTreeObserver observer,
            ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        // removeOnGlobalLayoutListener exists since API 16, so it is available at this class's
        // level.
        observer.removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Builds a chat message notification with auto-cancel and a badge count.
     */
    public static Notification createMessageNotification(
            Context context,
            int messagesNotifCount,
            String messageSender,
            String messageBody,
            Bitmap largeIcon,
            PendingIntent intent) {
        String messageSenderTitle;
        // The title is the sender only when exactly one message is pending; for example a count of
        // 3, or 0, gives the generic title, while setNumber still reports the count.
        if (messagesNotifCount == 1) messageSenderTitle = messageSender;
        else {
            messageSenderTitle = "Unreaded messages";
        }
        Notification notification =
                new Notification.Builder(context, "MALinphone")
                        .setContentTitle(messageSenderTitle)
                        .setSmallIcon(R.drawable.logo)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setContentIntent(intent)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        .setVibrate(new long[] {0})
                        .setLargeIcon(largeIcon)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setNumber(messagesNotifCount)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .build();
        return notification;
    }

    /**
     * Builds a plain title-and-text notification with the app logo; auto-cancel removes it once
     * tapped.
     */
    public static Notification createSimpleNotification(
            Context context, String messageSender, String messageBody, PendingIntent intent) {


        Notification notification =
                new Notification.Builder(context, "MALinphone")
                        .setContentTitle(messageSender)
                        .setContentText(messageBody)
                        .setSmallIcon(R.drawable.logo)
                        .setAutoCancel(true)
                        .setContentIntent(intent)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        .setVibrate(new long[] {0})
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .build();
        return notification;
    }
}
