/*
 * Exercises local notification scheduling end to end under Robolectric: each test builds the
 * launcher activity, calls the scheduling, cancelling or preference APIs, then checks three
 * observable stores: the alarms recorded by the shadow AlarmManager, the raw
 * "local_notification_pref" preferences, and the active notifications. Saved entries keep the
 * wall-clock time under the ID as key and the text under "msg_" plus the ID, while alarms run on
 * elapsed realtime. The fire helper completes the loop by making an alarm due and sending its
 * pending intent so the receiver posts the notification.
 */
package com.pelvedex.localpushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvedex.localpushnotification.data.NotificationPref;
import com.pelvedex.localpushnotification.receivers.LocalPushNotificationReceiver;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {
    /**
     * Application context of the activity built in setUp, shared by the helpers that fetch system
     * services.
     */
    private Context context;
    /**
     * Read directly so tests check the exact keys written, not only what NotificationPref returns.
     */
    private SharedPreferences saved;

    @Before
    public void setUp() throws Exception {
        // The store is a process-wide singleton; each test starts with a new one
        Field instance = NotificationPref.class.getDeclaredField("sInstance");
        // The field is private, so it must be made accessible before it can be cleared.
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
        // setup() runs onCreate, which sets UnityPlayer.currentActivity; the manager calls in
        // these tests take no context, so this must happen before any of them.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        context = UnityPlayer.currentActivity.getApplicationContext();
        saved = context.getSharedPreferences("local_notification_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void scheduleNotificationSavesAndArmsAnExactAlarm() {
        long before = System.currentTimeMillis();
        PushNotificationManager.scheduleNotification(7, 60000, "Energy is full");

        // The stored time is wall-clock now plus the delay, so it lies between the bounds read
        // before and after the call; a call starting at 1000 ms stores a value from 61000 up to
        // the end time plus 60000.
        assertTrue(saved.getLong("7", 0) >= before + 60000 && saved.getLong("7", 0) <= System.currentTimeMillis() + 60000);
        assertEquals("Energy is full", saved.getString("msg_7", null));
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Exact equality holds because Robolectric's clock stays still until a test advances it.
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(alarm.isAllowWhileIdle());
        // getSavedIntent exposes the intent inside the pending intent, so its target and extras
        // can be checked.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalPushNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("id", -1));
        assertEquals("Energy is full", intent.getStringExtra("message"));
        // Android 12 and later refuse a pending intent without a mutability flag
        assertTrue(shadowOf(alarm.operation).isImmutable());
    }

    @Test
    public void scheduleNotificationAtTurnsTheTimeIntoADelay() {
        long at = System.currentTimeMillis() + 120000;
        LocalPushNotificationReceiver.scheduleNotificationAt(context, 3, at, "Chest unlocked");

        // The one-second tolerance covers wall-clock time passing between computing at and the
        // call turning it into a delay and back into a saved time.
        assertTrue(Math.abs(saved.getLong("3", 0) - at) < 1000);
        assertEquals("Chest unlocked", saved.getString("msg_3", null));
        // Wall-clock time moves between reading at and scheduling, so the derived delay is just
        // under 120000 ms and never over it.
        long delay = alarms().get(0).getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(delay > 119000 && delay <= 120000);
    }

    @Test
    public void internalScheduleNotificationArmsWithoutSaving() {
        LocalPushNotificationReceiver.internalScheduleNotification(context, 4, 5000, "Not kept");

        assertEquals(1, alarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarms().get(0).getTriggerAtMs());
        // The alarm is armed but nothing is written, so the preferences stay empty.
        assertTrue(saved.getAll().isEmpty());
    }

    @Test
    public void firedAlarmShowsTheNotification() throws Exception {
        PushNotificationManager.scheduleNotification(5, 1000, "Your crops are ready");
        // Stands in for the system delivering the alarm once its trigger time arrives.
        fire(alarms().get(0));

        StatusBarNotification[] shown = notificationManager().getActiveNotifications();
        assertEquals(1, shown.length);
        assertEquals(5, shown[0].getId());
        Notification notification = shown[0].getNotification();
        assertEquals("notification.general", notification.getChannelId());
        NotificationChannel channel = notificationManager().getNotificationChannel("notification.general");
        assertEquals("General", channel.getName());
        // From Android O the sound is the channel's
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
        // contentView is a RemoteViews; applying it into a throwaway parent inflates the custom
        // layout so its text views can be read.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        assertEquals("Local Push Notification", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Your crops are ready", ((TextView) view.findViewById(R.id.message)).getText().toString());
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        // Auto-cancel removes the notification once tapped, and the content intent must open the
        // game's activity.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    @Test
    public void cancelNotificationRemovesOnlyThatOne() {
        PushNotificationManager.scheduleNotification(1, 60000, "First");
        PushNotificationManager.scheduleNotification(2, 60000, "Second");
        // Cancelling ID 1 must leave ID 2's alarm and both of its keys untouched.
        PushNotificationManager.cancelNotification(1);

        assertEquals(1, alarms().size());
        assertEquals(2, shadowOf(alarms().get(0).operation).getSavedIntent().getIntExtra("id", -1));
        // Each entry takes two keys: the ID for the time and msg_ plus the ID for the text.
        assertEquals(new HashSet<>(Arrays.asList("2", "msg_2")), saved.getAll().keySet());
    }

    @Test
    public void cancelAllNotificationsClearsAlarmsAndPrefs() {
        PushNotificationManager.scheduleNotification(1, 60000, "First");
        PushNotificationManager.scheduleNotification(2, 90000, "Second");
        PushNotificationManager.cancelAllNotifications();

        assertTrue(alarms().isEmpty());
        assertTrue(saved.getAll().isEmpty());
    }

    @Test
    public void bootRearmsEntriesAheadAndDropsPastOnes() {
        NotificationPref pref = NotificationPref.getInstance(context);
        // One entry five minutes ahead and one a second past; only the first should be rearmed,
        // and the past one is also deleted from storage.
        pref.saveNotification(8, System.currentTimeMillis() + 300000, "Still ahead");
        pref.saveNotification(9, System.currentTimeMillis() - 1000, "Already past");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only queued; idling the main looper delivers it to the boot receiver
        // before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms().size());
        Intent intent = shadowOf(alarms().get(0).operation).getSavedIntent();
        assertEquals(8, intent.getIntExtra("id", -1));
        assertEquals("Still ahead", intent.getStringExtra("message"));
        long delay = alarms().get(0).getTriggerAtMs() - SystemClock.elapsedRealtime();
        // The remaining delay is the saved time minus now, so slightly under 300000 ms.
        assertTrue(delay > 299000 && delay <= 300000);
        assertEquals(new HashSet<>(Arrays.asList("8", "msg_8")), saved.getAll().keySet());
    }

    @Test
    public void prefStoresTimesAndMessagesByID() {
        NotificationPref pref = NotificationPref.getInstance(context);
        pref.saveNotification(1, 1000L, "One");
        pref.saveNotification(2, 2000L, "Two");
        pref.saveNotification(3, 3000L, "Three");
        // Only the text is overwritten; the saved time for ID 2 stays 2000.
        pref.setMessage(2, "Two again");

        // Keys are IDs and values the saved times; messages are fetched separately.
        SparseArray<Long> all = pref.getAllSavedNotifications();
        assertEquals(3, all.size());
        assertEquals(Long.valueOf(2000L), all.get(2));
        assertEquals("Two again", pref.getMessage(2));
        // An unknown ID gives null rather than a default text.
        assertNull(pref.getMessage(42));
        pref.deleteSavedNotification(1);
        // Single and bulk deletion together must remove both keys of every entry, leaving the file
        // empty.
        pref.deleteSavedNotifications(Arrays.asList(2, 3));
        assertTrue(saved.getAll().isEmpty());
    }

    @Test
    public void alarmIntentWithoutIDOrMessageShowsNothing() {
        // Each broadcast lacks one of the two extras, and neither may post a notification.
        context.sendBroadcast(new Intent(context, LocalPushNotificationReceiver.class).putExtra("id", 6));
        context.sendBroadcast(new Intent(context, LocalPushNotificationReceiver.class).putExtra("message", "No id"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notificationManager().getActiveNotifications().length);
    }

    @Test
    public void schedulingAnIDAgainReplacesItsAlarm() {
        PushNotificationManager.scheduleNotification(1, 60000, "Old");
        // Rescheduling ID 1 must replace the earlier alarm and overwrite the saved text, leaving
        // one alarm at the new 30000 ms delay.
        PushNotificationManager.scheduleNotification(1, 30000, "New");

        assertEquals(1, alarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 30000, alarms().get(0).getTriggerAtMs());
        assertEquals("New", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("message"));
        assertEquals("New", saved.getString("msg_1", null));
    }

    /**
     * Alarms still armed, as recorded by the shadow; the cancel tests rely on cancelled alarms
     * leaving this list.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private NotificationManager notificationManager() {
        return context.getSystemService(NotificationManager.class);
    }

    // The system's part: the alarm's pending intent is sent when it is due
    private void fire(ScheduledAlarm alarm) throws Exception {
        // Advancing by the remaining delay makes the alarm exactly due; a trigger 1000 ms ahead
        // moves the clock 1000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()));
        alarm.operation.send();
        // send() only posts the broadcast; idling runs the receiver so the notification exists
        // when fire returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
