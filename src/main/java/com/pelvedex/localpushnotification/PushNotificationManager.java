/*
 * Static entry points that pass Unity calls through to the notification receiver, using the
 * application context of Unity's current activity, so each call needs that activity to be set.
 */
package com.pelvedex.localpushnotification;

import com.pelvedex.localpushnotification.receivers.LocalPushNotificationReceiver;
import com.unity3d.player.UnityPlayer;

public class PushNotificationManager {
    /**
     * afterMillis is a delay from now, not an absolute time.
     */
    public static void scheduleNotification(int id, long afterMillis, String message) {
        LocalPushNotificationReceiver.scheduleNotification(UnityPlayer.currentActivity.getApplicationContext(), id, afterMillis, message);
    }

    public static void cancelNotification(int id) {
        LocalPushNotificationReceiver.cancelNotification(UnityPlayer.currentActivity.getApplicationContext(), id);
    }

    public static void cancelAllNotifications() {
        LocalPushNotificationReceiver.cancelAllNotifications(UnityPlayer.currentActivity.getApplicationContext());
    }
}
