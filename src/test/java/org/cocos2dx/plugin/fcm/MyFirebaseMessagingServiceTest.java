/*
 * Feeds messages to MyFirebaseMessagingService.onMessageReceived as RemoteMessage bundles. Through
 * the shadow NotificationManager it checks which notifications are posted, what they show and
 * which intent they open, plus the extra data and token left in Fcm's static fields. setUp builds
 * the game activity and leaves it paused, so by default the game is not in front; one test resumes
 * it to check that notifications are held back then. Custom-message images and the tracking
 * request may complete after receive returns, so that test polls with waitFor before checking
 * them.
 */
package org.cocos2dx.plugin.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zaltatia.tracker.GSNTrackerTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.cocos2dx.plugin.AppActivity;
import org.cocos2dx.plugin.Fcm;
import org.cocos2dx.stubs.TrackingServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Holds the PNG files written by image(); JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Kept so that a test can resume the game and make it visible.
     */
    private ActivityController<AppActivity> game;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        // setup() runs create, start and resume; pause() then leaves the activity not in front.
        game = Robolectric.buildActivity(AppActivity.class).setup().pause();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * Takes alternating keys and values, e.g. receive("title", "t", "body", "b") puts title=t and
     * body=b; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private void receive(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    /**
     * The intent saved in the notification's content PendingIntent, i.e. what a tap would open.
     */
    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private String image(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x4 ARGB bitmap compressed to PNG gives a small valid image file for icons and
            // pictures.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void dataMessageShowsANotificationThatOpensTheGame() throws Exception {
        // The stored path is keyed to poker, the game named in extra_data below; the large icon
        // asserted later comes from it, while the next test's message, without that game, has
        // none.
        app.getSharedPreferences("ZingPlay", Context.MODE_PRIVATE).edit().putString("icon_notification_poker", image("poker.png")).commit();
        receive("title", "Daily bonus", "body", "Come back", "extra_data", "{\"game\":\"poker\"}");

        // The extra data is kept in Fcm.extraData as well as put on the intent that opens the
        // game.
        assertEquals("{\"game\":\"poker\"}", Fcm.extraData);
        Notification notification = posted().get(0);
        assertEquals("zingplay", notification.getChannelId());
        assertEquals("Daily bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(AppActivity.class.getName(), opens(notification).getComponent().getClassName());
        assertEquals("{\"game\":\"poker\"}", opens(notification).getStringExtra("extra_data"));
        // The channel is also created on the NotificationManager, not only named on the
        // notification.
        assertNotNull(notifications.getNotificationChannel("zingplay"));
    }

    @Test
    public void messageChannelAndClickActionAreUsed() {
        // channel and click_action replace the default channel and set the action of the opening
        // intent.
        receive("title", "t", "body", "b", "channel", "news", "click_action", "OPEN_NEWS");
        Notification notification = posted().get(0);
        assertEquals("news", notification.getChannelId());
        assertEquals("OPEN_NEWS", opens(notification).getAction());
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void notificationPayloadIsShownTheSameWay() {
        // Keys with the gcm.n. prefix form a notification payload in RemoteMessage; its title,
        // body and channel are shown the same way as the data keys.
        receive("gcm.n.e", "1", "gcm.n.title", "Tournament", "gcm.n.body", "Starts now", "gcm.n.android_channel_id", "events");
        Notification notification = posted().get(0);
        assertEquals("events", notification.getChannelId());
        assertEquals("Tournament", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts now", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void nothingIsShownWhileTheGameIsVisibleButExtraDataIsKept() {
        // Resuming puts the game in front, which suppresses both the ordinary and the custom
        // notification below.
        game.resume();
        receive("title", "t", "body", "b", "extra_data", "{\"game\":\"tlmn\"}");
        receive("zp_custom_notification", "true", "collapsed", style("c", ""));
        assertTrue(posted().isEmpty());
        // The extra data still reaches Fcm even though nothing was posted.
        assertEquals("{\"game\":\"tlmn\"}", Fcm.extraData);

        // alwaysShow set to 1 makes a custom message post even while the game is visible.
        receive("zp_custom_notification", "true", "collapsed", style("c", ""), "alwaysShow", "1");
        assertEquals(1, posted().size());
    }

    /**
     * Builds a custom view style as JSON; with message and imgView empty, the collapsed layout
     * hides its content and image views. titleColor #FF0000 is read as opaque red, 0xFFFF0000.
     */
    private static String style(String title, String image) {
        return "{\"title\":\"" + title + "\",\"titleSize\":18,\"titleColor\":\"#FF0000\",\"message\":\"\",\"messageSize\":12,"
                + "\"messageColor\":\"#00FF00\",\"imgBG\":\"\",\"imgView\":\"" + image + "\",\"imgIcon\":\"\"}";
    }

    @Test
    public void customMessageBuildsItsViewsAndPostsAgainAsImagesArrive() throws Exception {
        // start() clears requests recorded by earlier tests, so the counts below are this test's
        // only.
        TrackingServer server = TrackingServer.start();
        String picture = "file:" + image("picture.png");
        // customID 77 becomes the notification id; zp_gsn_tracker splits on # into appname poker,
        // 2.1 (not checked here), partnerid PARTNER and ExtraData campaign-7, as the logged
        // request shows.
        receive("zp_custom_notification", "true", "customID", "77", "extra_data", "{\"game\":\"poker\"}",
                "collapsed", style("Collapsed", ""), "expanded", style("Expanded", picture),
                "zp_gsn_tracker", "poker#2.1#PARTNER#campaign-7");

        assertEquals("{\"game\":\"poker\"}", Fcm.extraData);
        Notification notification = shadowOf(notifications).getNotification(77);
        assertEquals("{\"game\":\"poker\"}", opens(notification).getStringExtra("extra_data"));
        // Applying the RemoteViews into a throwaway parent gives real views to inspect.
        View collapsed = notification.contentView.apply(app, new FrameLayout(app));
        TextView title = collapsed.findViewById(R.id.collapsedTitle);
        assertEquals("Collapsed", title.getText().toString());
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        assertEquals(View.GONE, collapsed.findViewById(R.id.collapsedContent).getVisibility());
        assertEquals(View.GONE, collapsed.findViewById(R.id.collapsedImage).getVisibility());

        // The expanded picture arrives after the first post, so each poll re-applies
        // bigContentView until its image view holds a bitmap.
        GSNTrackerTest.waitFor(() -> notification.bigContentView.apply(app, new FrameLayout(app))
                .<ImageView>findViewById(R.id.expandedImage).getDrawable() instanceof BitmapDrawable);
        View expanded = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.expandedImage).getVisibility());
        assertEquals("Expanded", expanded.<TextView>findViewById(R.id.expandedTitle).getText().toString());

        // Receipt of the message is reported to the tracking server as one CUSTOM_LOG request with
        // LogName FCM_RECEIVE.
        GSNTrackerTest.waitFor(() -> server.requests("CUSTOM_LOG").size() == 1);
        TrackingServer.Request log = server.requests("CUSTOM_LOG").get(0);
        assertEquals("FCM_RECEIVE", log.param("LogName"));
        assertEquals("campaign-7", log.param("ExtraData"));
        assertEquals("PARTNER", log.param("partnerid"));
        assertEquals("poker", log.param("appname"));

        // A customID that is not a number still posts a notification, giving two in all, and a
        // tracker value with only three fields adds no request by the time of this check.
        receive("zp_custom_notification", "true", "customID", "not a number", "collapsed", style("Other", ""),
                "zp_gsn_tracker", "poker#2.1#PARTNER");
        assertEquals(2, posted().size());
        assertEquals(1, server.requests().size());

        // A style holding only a title, without sizes, colors or images, still builds and posts
        // under id 78.
        receive("zp_custom_notification", "true", "customID", "78", "collapsed", "{\"title\":\"Short\"}");
        assertNotNull(shadowOf(notifications).getNotification(78));
    }

    @Test
    public void newTokenIsHandedToTheGame() {
        // The new token is stored in Fcm.token for the game.
        service.onNewToken("token-1");
        assertEquals("token-1", Fcm.token);
    }
}
