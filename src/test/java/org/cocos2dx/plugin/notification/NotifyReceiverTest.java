/*
 * Drives NotifyReceiver through its broadcast actions against rows stored directly in the
 * NotifyAdapter database. CHANGE picks the earliest stored time and sets one RTC_WAKEUP alarm that
 * delivers SHOW, recording that row's id as next_notification_id in shared preferences. SHOW posts
 * that row as a notification, deletes it and schedules the next; STOP cancels posted notifications
 * and the alarm. Each broadcast idles the main looper, so the receiver has finished before the
 * assertions read the shadow alarm and notification managers.
 */
package org.cocos2dx.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.cocos2dx.plugin.AppActivity;
import org.cocos2dx.plugin.fcm.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotifyReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    /**
     * Captured once per test instance; stored times are offsets from it, so alarm times compare
     * exactly.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Opening and closing the adapter once creates the database and table, so store() can
        // insert with plain SQLite.
        new NotifyAdapter(app).open().close();
    }

    /** Stores a notification as the game does. */
    private long store(long time, String title, String sound) {
        ContentValues row = new ContentValues();
        row.put(NotifyAdapter.KEY_TITLE, title);
        row.put(NotifyAdapter.KEY_TEXT, title + " text");
        row.put(NotifyAdapter.KEY_SUB_TEXT, title + " sub");
        row.put(NotifyAdapter.KEY_TICKER, title + " ticker");
        row.put(NotifyAdapter.KEY_SMALL_ICON, R.mipmap.ic_notification);
        row.put(NotifyAdapter.KEY_TIME, time);
        row.put(NotifyAdapter.KEY_SOUND, sound);
        row.put(NotifyAdapter.KEY_EXTRA_DATA, "{\"from\":\"" + title + "\"}");
        SQLiteDatabase db = app.openOrCreateDatabase(NotifyAdapter.DATABASE_NAME, Context.MODE_PRIVATE, null);
        try {
            // Returns the new row id, which the receiver also uses as the notification id and as
            // next_notification_id.
            return db.insert(NotifyAdapter.TABLE_NOTIFICATIONS, null, row);
        } finally {
            db.close();
        }
    }

    private void broadcast(String action) {
        // An explicit intent to NotifyReceiver, so delivery needs no intent filter.
        app.sendBroadcast(new Intent(app, NotifyReceiver.class).setAction(action));
        // onReceive runs on the main looper; idling makes it finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long nextId() {
        // 0 is the default when nothing has been scheduled.
        return app.getSharedPreferences(NotifyReceiver.PREF_FILE_NAME, Context.MODE_PRIVATE).getLong("next_notification_id", 0);
    }

    @Test
    public void changeSchedulesTheEarliestStoredNotification() {
        store(now + 5000, "later", "");
        long earliest = store(now + 3000, "earliest", "");
        // A time of 0 counts as unset and is not picked, even though it is the smallest.
        store(0, "unset", "");
        broadcast(NotifyReceiver.ACTION_CHANGE_NOTIFICATION);

        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 3000, alarm.getTriggerAtMs());
        assertEquals(NotifyReceiver.ACTION_SHOW_NOTIFICATION, shadowOf(alarm.operation).getSavedIntent().getAction());
        // The recorded id is the row stored for now + 3000, not the first row inserted.
        assertEquals(earliest, nextId());
        // Only one alarm exists at a time, for the single earliest row.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void changeWithAnEmptyStoreSchedulesNothing() {
        broadcast(NotifyReceiver.ACTION_CHANGE_NOTIFICATION);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // With no rows, next_notification_id is never written and reads as its default 0.
        assertEquals(0, nextId());
    }

    @Test
    public void theAlarmShowsTheNotificationDeletesItAndSchedulesTheNext() throws Exception {
        long first = store(now + 1000, "first", "");
        long second = store(now + 2000, "second", "default");
        long third = store(now + 3000, "third", "android.resource://org.cocos2dx.plugin.fcm/raw/bell");
        broadcast(NotifyReceiver.ACTION_CHANGE_NOTIFICATION);

        // Sending the alarm's PendingIntent delivers the SHOW broadcast, as the system would at
        // the trigger time.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The row id is cast to int for the notification id, e.g. row 1 is notification 1.
        Notification shown = shadowOf(notifications).getNotification((int) first);
        assertEquals("first", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("first text", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("first sub", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The big text repeats the text, and an empty sound string leaves the notification without
        // a sound.
        assertEquals("first text", shown.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals("first ticker", shown.tickerText);
        assertEquals("zingplay_channel", shown.getChannelId());
        assertNull(shown.sound);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());
        // A tap marks fromNotification as 1 and hands the row's extra data to the game.
        assertEquals(1, opens.getIntExtra("fromNotification", 0));
        assertEquals("{\"from\":\"first\"}", opens.getStringExtra("extraDataNotification"));
        // The shown row is deleted, and the alarm now points at the second row's time, now + 2000.
        assertNull(new NotifyAdapter(app).open().getAlarmById(first));
        assertEquals(second, nextId());
        assertEquals(now + 2000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // Broadcasting SHOW directly works like the alarm: it shows the row recorded as next.
        broadcast(NotifyReceiver.ACTION_SHOW_NOTIFICATION);
        // The sound string default maps to the system default notification sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), shadowOf(notifications).getNotification((int) second).sound);
        assertEquals("{\"from\":\"second\"}", shadowOf(shadowOf(notifications).getNotification((int) second).contentIntent)
                .getSavedIntent().getStringExtra("extraDataNotification"));
        broadcast(NotifyReceiver.ACTION_SHOW_NOTIFICATION);
        // Any other sound string is parsed as a URI and used as it is; after the last row no alarm
        // remains, while all three notifications stay posted.
        assertEquals(Uri.parse("android.resource://org.cocos2dx.plugin.fcm/raw/bell"), shadowOf(notifications).getNotification((int) third).sound);
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void stopCancelsTheNotificationsAndTheAlarm() {
        store(now + 1000, "first", "");
        store(now + 2000, "second", "");
        broadcast(NotifyReceiver.ACTION_CHANGE_NOTIFICATION);
        // One row is shown, and an alarm remains for the second.
        broadcast(NotifyReceiver.ACTION_SHOW_NOTIFICATION);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // STOP cancels both the posted notification and the pending alarm.
        broadcast(NotifyReceiver.ACTION_STOP_NOTIFICATION);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
