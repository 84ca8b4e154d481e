/*
 * Runs the whole plugin once inside Robolectric and prints what each part produced. It first
 * prepares the host: a recording TrackingServer, an installed Play Store referrer, network
 * permissions and a bound AppMeasurementService. It then creates AppActivity from a dynamic-link
 * intent and makes the calls a game script makes to GSNTracker, FirebaseAnalytic and
 * CustomMediaRecorder. With the activity paused, it delivers a push to MyFirebaseMessagingService,
 * then stores a notification row and broadcasts to NotifyReceiver. Last, it idles the main looper
 * so asynchronous answers land, and reads back the server's requests, the listener, the logs, the
 * notification manager and the alarm manager.
 */
package org.cocos2dx.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.messaging.RemoteMessage;
import com.zaltatia.tracker.GSNTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.plugin.fcm.MyFirebaseMessagingService;
import org.cocos2dx.plugin.fcm.R;
import org.cocos2dx.plugin.notification.NotifyAdapter;
import org.cocos2dx.plugin.notification.NotifyReceiver;
import org.cocos2dx.stubs.PlayStoreReferrer;
import org.cocos2dx.stubs.TrackingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: Robolectric is Android here, and this class plays the rest of the host's part (the
 * launcher, the game's script calls, Firebase Cloud Messaging, the alarm system) with the
 * stand-ins from stubs/, then prints what came back. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The one application object every step uses, so preferences, the notifications database and
     * the system services all belong to the same process.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Works by wall-clock time rather than looper time: it idles the main looper, then sleeps 50
     * ms, until millis have passed. For idleFor(100) that is two or three idles, enough for
     * broadcasts and background answers posted to the main thread to run.
     */
    private static void idleFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The host: the tracking server, the Play Store, install-time permissions, Firebase's measurement service.
        TrackingServer server = TrackingServer.start();
        // Installs the referrer string with a click time and an install time in seconds and a
        // false instant-launch flag; GSNTrackerTest shows these come back in the SOURCE request as
        // ReferrerClick, AppInstall and InstantLaunch.
        PlayStoreReferrer.install(app, "utm_source=example&utm_campaign=launch", 1700000000L, 1700000060L, false);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ComponentName measurement = new ComponentName(app, AppMeasurementService.class);
        // Maps the measurement component to the binder of a created AppMeasurementService, so a
        // bindService for that component connects in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(measurement, Robolectric.buildService(AppMeasurementService.class)
                .create().get().onBind(new Intent("com.google.android.gms.measurement.START").setComponent(measurement)));
        // Verbose logging for the "FA" tag lets ShadowLog keep the analytics "Logging event" lines
        // that are filtered at the end.
        ShadowLog.setLoggable("FA", Log.VERBOSE);

        // Android launches the game from a dynamic link.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.page.link/?link=https://game.example/invite?from=1002"));
        // Only create() runs here; onCreate starts the tracker and asks for the dynamic link, and
        // the listener is registered before start and resume.
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, launch).create();
        final List<String> heard = new ArrayList<>();
        // Each install source the tracker reports through IGSNListener is appended to heard and
        // printed at the end.
        GSNTracker.setListener(heard::add);
        game.start().resume();

        // The game's script calls.
        GSNTracker.setAppInfo("example-game", "1.0.0");
        GSNTracker.setPartnerID("EXAMPLE");
        // Points the tracker at the test server; per GSNTrackerTest, clearCache only works on this
        // one.
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        // Without this, logScreenView and logCustom send nothing; GSNTrackerTest checks that no
        // request goes out before logging is enabled.
        GSNTracker.setEnableLog(true);
        // Sends INSTALL until the server confirms it, and ACTIVE after that.
        GSNTracker.sendTracking();
        // Login also starts the periodic ALIVE requests unless they are disabled.
        GSNTracker.login("1001", "zing", "open-1001", "Player");
        GSNTracker.logScreenView("lobby", "3");
        GSNTracker.logCustom("example", "hello");

        // logEvent takes a JSON string with a name and a params object.
        FirebaseAnalytic analytic = new FirebaseAnalytic(game.get());
        analytic.logEvent("{\"name\":\"level_up\",\"params\":{\"level\":2,\"character\":\"knight\"}}");
        // The created link is read back later through resultCreateDynamicLink.
        analytic.createDynamicLink("{\"link\":\"https://example.page.link/?link=https://game.example/invite?from=1001\"}");

        CustomMediaRecorder recorder = new CustomMediaRecorder(app.getFilesDir().getPath());
        // recording holds one of the RECORD_ERROR_ codes, printed at the end.
        int recording = recorder.startAudioRecording(10000, false);
        // Creates the temporary recording file by hand so onUploadDone has a file to keep under
        // the uploaded name.
        new File(recorder.getStorageLocation(), CustomMediaRecorder.TEMP_FILE_RECORD + CustomMediaRecorder.FILE_VOICE_EXTEND).createNewFile();
        recorder.stopAudioRecording();
        // With success true, the temp file is renamed to voice-1001.m4a and the game is told
        // through a script call.
        recorder.onUploadDone("voice-1001.m4a", true);

        // Firebase Cloud Messaging sends a data message while the game is in the background.
        game.pause();
        // The message carries only data fields: title, body and an extra_data JSON string.
        Bundle push = new Bundle();
        push.putString("title", "Daily bonus");
        push.putString("body", "Your chips are waiting");
        push.putString("extra_data", "{\"game\":\"example-game\",\"bonus\":500}");
        // setupService creates the service before the message is handed to it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));

        // The game stores a local notification; the alarm system asks the receiver to schedule and show it.
        new NotifyAdapter(app).open().close();
        // No _id is given; the table's AUTOINCREMENT key assigns one.
        ContentValues row = new ContentValues();
        row.put(NotifyAdapter.KEY_TITLE, "Free spin");
        row.put(NotifyAdapter.KEY_TEXT, "Your free spin is ready");
        row.put(NotifyAdapter.KEY_SMALL_ICON, R.mipmap.ic_notification);
        // Due one minute from now in milliseconds, the unit NotifyItem.getTime reads; the alarm
        // read below should come from this row.
        row.put(NotifyAdapter.KEY_TIME, System.currentTimeMillis() + 60000);
        row.put(NotifyAdapter.KEY_SOUND, "default");
        // Opens the same database file NotifyAdapter uses; the table exists because open() above
        // created it.
        SQLiteDatabase db = app.openOrCreateDatabase(NotifyAdapter.DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.insert(NotifyAdapter.TABLE_NOTIFICATIONS, null, row);
        db.close();
        // ACTION_CHANGE_NOTIFICATION makes the receiver read the stored rows and set an alarm; the
        // short idle lets the broadcast run before the alarm manager is read.
        app.sendBroadcast(new Intent(app, NotifyReceiver.class).setAction(NotifyReceiver.ACTION_CHANGE_NOTIFICATION));
        idleFor(100);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // peekNextScheduledAlarm returns the earliest alarm, or null if none was set, which would
        // throw here.
        long alarmAt = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
        // Does what the alarm itself would do when it fires.
        app.sendBroadcast(new Intent(app, NotifyReceiver.class).setAction(NotifyReceiver.ACTION_SHOW_NOTIFICATION));

        // Three seconds of polling give the tracker's HTTP calls and the push handling time to
        // finish.
        idleFor(3000);
        // Prints each recorded request with its actiontype parameter first.
        for (TrackingServer.Request request : server.requests())
            System.out.println("tracking request: " + request.param("actiontype") + " " + request);
        System.out.println("referrer the listener heard: " + heard);
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FA"))
            if (log.msg.startsWith("Logging event: origin=app,"))
                System.out.println("analytics: " + log.msg);
        System.out.println("dynamic link that opened the app: " + analytic.getDynamicLink());
        System.out.println("dynamic link: " + analytic.resultCreateDynamicLink());
        System.out.println("recording started: " + recording);
        // Script calls the plugin sends to the game are logged under the bridge's TAG, so they are
        // read back from ShadowLog.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG))
            System.out.println("script to the game: " + log.msg);
        // Both the push and the stored local notification, if shown, appear here with their title
        // and text extras.
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("alarm set for the stored notification at: " + new Date(alarmAt));
    }
}
