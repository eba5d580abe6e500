/*
 * Walks through a typical session and prints each stage instead of asserting: two notifications
 * are scheduled, the earliest alarm is made due and sent so its notification appears, then ID 1
 * and finally all are cancelled. After each step print reports the saved entries and the count of
 * armed alarms, and each shown notification's title and text are read from its inflated custom
 * view.
 */
package com.pelvedex.localpushnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvedex.localpushnotification.data.NotificationPref;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Plays Unity's part: the game schedules two notifications, the system fires the first alarm,
 * then the game cancels one and all. Run with: mvn -B test -Dtest=ScheduleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleExample {
    @Test
    public void run() throws Exception {
        // Building the activity sets UnityPlayer.currentActivity, which must happen before the
        // manager is called.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        PushNotificationManager.scheduleNotification(1, 60000, "Your energy is full");
        PushNotificationManager.scheduleNotification(2, 3600000, "Your daily reward is ready");
        print(context, "scheduled 1 and 2");

        // The system's part: wait until the first alarm is due, then send it
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The earliest trigger comes first: ID 1 at 60000 ms ahead of ID 2 at 3600000 ms.
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // Robolectric's clock moves only when advanced, so it is moved by exactly the remaining
        // delay to make the alarm due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(first.getTriggerAtMs() - SystemClock.elapsedRealtime()));
        first.operation.send();
        // Idling runs the receiver so the notification is posted before the loop reads it.
        shadowOf(Looper.getMainLooper()).idle();
        for(StatusBarNotification shown: context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Applying the RemoteViews into a throwaway parent inflates the layout so its texts
            // can be printed.
            View view = shown.getNotification().contentView.apply(context, new FrameLayout(context));
            System.out.println("shown: id " + shown.getId()
                    + ", title \"" + ((TextView) view.findViewById(R.id.title)).getText()
                    + "\", text \"" + ((TextView) view.findViewById(R.id.message)).getText() + "\"");
        }

        PushNotificationManager.cancelNotification(1);
        print(context, "cancelled 1");
        PushNotificationManager.cancelAllNotifications();
        print(context, "cancelled all");
    }

    private static void print(Context context, String what) {
        // Prints the saved IDs with their times next to the number of alarms still armed.
        System.out.println(what + ": saved " + NotificationPref.getInstance(context).getAllSavedNotifications()
                + ", armed " + shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
