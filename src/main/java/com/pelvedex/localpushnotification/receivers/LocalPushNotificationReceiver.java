/*
 * Schedules, fires, cancels and restores local notifications using AlarmManager and the records
 * stored in NotificationPref. Scheduling saves the absolute wall-clock time, then sets an alarm on
 * the elapsed-realtime clock. The alarm's broadcast intent carries the id and message back to
 * onReceive, which posts the notification. Because alarms do not survive a reboot, the boot
 * broadcast replays the saved records and drops the ones already past. The id serves as the
 * PendingIntent request code, so scheduling an id again replaces its earlier alarm.
 */
package com.pelvedex.localpushnotification.receivers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvedex.localpushnotification.R;
import com.pelvedex.localpushnotification.data.NotificationPref;

import java.util.ArrayList;
import java.util.List;

public class LocalPushNotificationReceiver extends BroadcastReceiver {
    private static final int REQUEST_CODE = 0;
    private static final String INTENT_KEY_ID = "id";
    private static final String INTENT_KEY_MESSAGE = "message";
    private static final String CHANNEL_ID = "notification.general";
    private static final String CHANNEL_NAME = "General";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A boot broadcast carries no id or message, so it goes to rescheduling instead of
        // posting.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            scheduleAllPendingNotifications(context);
        } else {
            // -1 and a null message mark an intent without the extras set by getPendingIntent;
            // such intents post nothing.
            int notificationID = intent.getIntExtra(INTENT_KEY_ID, -1);
            String message = intent.getStringExtra(INTENT_KEY_MESSAGE);
            if(notificationID != -1 && message != null)
                sendNotification(context, notificationID, message);
        }
    }

    /**
     * Builds a notification with a custom layout that shows the app icon, the app label as title
     * and the message; tapping it opens the app's launch activity.
     */
    private void sendNotification(Context context, int id, String message) {
        // The channel must exist before posting on Android O and later; creating a channel with an
        // existing id again does not add a duplicate.
        createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.standard_notification);
        int icon = getAppIconResId(context);
        int nameStringResId = context.getApplicationInfo().labelRes;

        // Set remote view properties
        contentView.setImageViewResource(R.id.icon, icon);
        contentView.setTextViewText(R.id.title, context.getString(nameStringResId));
        contentView.setTextViewText(R.id.message, message);

        // Setup sound uri for notification
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Setup intent to open application activity
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE
        );

        builder.setSmallIcon(icon)
                .setCustomContentView(contentView)
                .setContentText(message)
                .setSound(alarmSound)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Posting with the same id replaces a notification already shown for that id.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Example: with now at 10:05, a record due at 10:00 is cancelled and collected for deletion,
     * while one due at 10:10 is scheduled again with a five-minute delay.
     */
    private void scheduleAllPendingNotifications(Context context) {
        NotificationPref pref = NotificationPref.getInstance(context);
        SparseArray<Long> savedNotifications = pref.getAllSavedNotifications();
        List<Integer> outdatedNotificationIDs = new ArrayList<>();
        // One timestamp is taken for the whole scan, so every record is judged against the same
        // moment.
        long currentTimeMillis = System.currentTimeMillis();
        // Scan through saved notifications to re-schedule them
        for(int i = 0; i < savedNotifications.size(); i++) {
            int id = savedNotifications.keyAt(i);
            long targetTimeMillis = savedNotifications.valueAt(i);
            if(targetTimeMillis < currentTimeMillis) {  // remove outdated notification
                cancelAlarm(context, id);
                outdatedNotificationIDs.add(id);
            } else  // Re-schedule saved notification
                internalScheduleNotificationAt(context, id, targetTimeMillis, pref.getMessage(id));
        }

        // Delete all outdated notifications from preference
        pref.deleteSavedNotifications(outdatedNotificationIDs);
    }

    /**
     * Removes both the pending alarm and the stored record, so a later boot does not restore it; a
     * notification already shown stays.
     */
    public static void cancelNotification(Context context, int id) {
        cancelAlarm(context, id);
        NotificationPref.getInstance(context).deleteSavedNotification(id);
    }

    /**
     * Only ids that have a stored record are cancelled; their alarms are all cancelled first, then
     * the records are deleted in one batch.
     */
    public static void cancelAllNotifications(Context context) {
        SparseArray<Long> scheduledNotifications = NotificationPref.getInstance(context).getAllSavedNotifications();
        List<Integer> ids = new ArrayList<>();
        // Cancel all saved and scheduled notifications
        for(int i = 0; i < scheduledNotifications.size(); i++) {
            int id = scheduledNotifications.keyAt(i);
            cancelAlarm(context, id);
            ids.add(id);
        }

        // Delete all saved scheduled notifications from shared preferences
        NotificationPref.getInstance(context).deleteSavedNotifications(ids);
    }

    /**
     * Converts an absolute wall-clock time into a delay; a time in the past gives a negative
     * delay.
     */
    public static void scheduleNotificationAt(Context context, int id, long timeToSendMillis, String message) {
        scheduleNotification(context, id, timeToSendMillis - System.currentTimeMillis(), message);
    }

    /**
     * The record stores now plus the delay as wall-clock time, which the boot path needs because
     * the alarm itself uses the elapsed-realtime clock, and that clock restarts at boot.
     */
    public static void scheduleNotification(Context context, int id, long afterMillis, String message) {
        // Save scheduled notification
        NotificationPref.getInstance(context).saveNotification(id, System.currentTimeMillis() + afterMillis, message);
        internalScheduleNotification(context, id, afterMillis, message);
    }

    /**
     * Used by the boot path to reschedule without writing the record again.
     */
    private static void internalScheduleNotificationAt(Context context, int id, long timeToSendMillis, String message) {
        internalScheduleNotification(context, id, timeToSendMillis - System.currentTimeMillis(), message);
    }

    /**
     * Example: a delay of 60000 with elapsedRealtime at 5000000 sets the trigger at 5060000.
     */
    public static void internalScheduleNotification(Context context, int id, long afterMillis, String message) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            // Any existing alarm for the id is cleared first, so at most one stays pending per id.
            cancelAlarm(context, id);
            int sdkVersion = Build.VERSION.SDK_INT;
            long afterElapsedRealtime = SystemClock.elapsedRealtime() + afterMillis;
            PendingIntent pendingIntent = getPendingIntent(context, id, message);
            // Before KitKat, set is exact; from KitKat it may be deferred, so setExact is used,
            // and from M setExactAndAllowWhileIdle lets the alarm fire during Doze.
            if(sdkVersion < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, afterElapsedRealtime, pendingIntent);
            } else if(sdkVersion < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, afterElapsedRealtime, pendingIntent);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, afterElapsedRealtime, pendingIntent);
            }
        }
    }

    /**
     * Builds an intent without extras; alarm matching compares the request code and the intent
     * target but not extras, so this still finds the alarm that was set with a message.
     */
    private static void cancelAlarm(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.cancel(getPendingIntent(context, id));
        }
    }

    private static PendingIntent getPendingIntent(Context context, int id) {
        return getPendingIntent(context, id, null);
    }

    private static PendingIntent getPendingIntent(Context context, int id, String message) {
        Intent notificationIntent = new Intent(context, LocalPushNotificationReceiver.class);
        if(message != null) {
            notificationIntent.putExtra(LocalPushNotificationReceiver.INTENT_KEY_ID, id);
            notificationIntent.putExtra(LocalPushNotificationReceiver.INTENT_KEY_MESSAGE, message);
        }

        // Using the id as request code keeps one PendingIntent per notification;
        // FLAG_CANCEL_CURRENT drops an earlier one so its old message is not reused.
        return PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Reads the icon resource from the package's ApplicationInfo; returns -1 if the package lookup
     * fails.
     */
    private int getAppIconResId(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try{
            int flags = PackageManager.GET_META_DATA;
            ApplicationInfo ai = pm.getApplicationInfo(packageName, flags);
            return ai.icon;
        } catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        return -1;
    }
}
