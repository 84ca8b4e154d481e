/*
 * Receives FCM messages and turns them into Android notifications, or records a refreshed
 * registration token. onMessageReceived picks one of three paths: a map flagged as custom goes to
 * the tracker log and CustomNotification, a data map with title and body goes to showNotification,
 * and otherwise the notification payload's fields do. The custom and data paths hand extra_data to
 * Fcm.putExtraData when present. Both display methods create a channel on Android O and later and
 * open the app's launch activity on tap unless a click action is given. The normal path stays
 * silent while the game's activity is visible; the custom path does too unless alwaysShow is set.
 */
package org.cocos2dx.plugin.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zaltatia.tracker.GSNTrackerServices;

import java.io.InputStream;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.Fcm;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /* ------------------------------------------------------------------------------------------------------------*/
    /* Constants                                                                                                      */
    /* -------------------------------------------------------------------------------------------------------------*/
    private static final String TAG = "FCMService";

    /**
     * Keys read from the message's data map.
     */
    private static final String TITLE = "title";
    private static final String BODY = "body";
    private static final String CLICK_ACTION = "click_action";
    private static final String CHANNEL = "channel";
    private static final String EXTRA_DATA = "extra_data";

    /**
     * Preferences file and key prefix for a per-game icon path; the full key is the prefix plus
     * the "game" value from extra_data.
     */
    private static final String KEY_PREFERENCES = "ZingPlay";
    private static final String KEY_NOTIFICATION_ICON = "icon_notification_";

    /**
     * Default channel, used by CustomNotification and by normal messages that name no channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "zingplay";
    public static final String NOTIFICATION_CHANNEL_NAME = "ZingPlay Games";

    /**
     * Its value must parse as "true" to select the custom path; the tracker key holds
     * '#'-separated fields.
     */
    private static final String ZP_CUSTOM_KEY = "zp_custom_notification";
    private static final String ZP_GSN_TRACKER = "zp_gsn_tracker";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Receive message!!");
        Map <  String, String > map = remoteMessage.getData();
        // Boolean.parseBoolean accepts only "true" ignoring case, so "1" or "yes" falls through to
        // the normal paths.
        if (map.containsKey(ZP_CUSTOM_KEY) && Boolean.parseBoolean(map.get(ZP_CUSTOM_KEY))) {
            if (map.containsKey(EXTRA_DATA)) {
                String extraData = map.get(EXTRA_DATA);
                Fcm.putExtraData(extraData);
            }
            logFCMReceiver(map);
            showNotificationCustom(getApplicationContext(), map);
        }
        else
        {
            // A data message needs both title and body here; failing that, only a message with a
            // notification payload is shown, with empty extra data.
            if (!remoteMessage.getData().isEmpty() && map.containsKey(TITLE) && map.containsKey(BODY)) {
                String title = map.get(TITLE);
                String body = map.get(BODY);
                String clickAction = map.get(CLICK_ACTION);
                String channel = map.get(CHANNEL);
                String extraData = "";

                if (map.containsKey(EXTRA_DATA)) {
                    extraData = map.get(EXTRA_DATA);
                    Fcm.putExtraData(extraData);
                }

                showNotification(getApplicationContext(), title, body, clickAction, channel, extraData);
            }

            else if (remoteMessage.getNotification() != null) {
                showNotification(getApplicationContext(), remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getClickAction(), remoteMessage.getNotification().getChannelId(), "");
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(TAG, "onDeletedMessages");
    }

    private void showNotification(Context context, String title, String body, String click_action, String channel, String extra_data) {
        Log.d(TAG, "Received notification: title = " + title + ", body = " + body);

        // Messages arriving while the game's activity is visible are dropped, not queued.
        boolean foreground = Cocos2dxHelper.isActivityVisible();

        if (foreground) {
            Log.e(TAG, "App is running, don't show notification");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A missing or empty channel falls back to the default id.
        if (channel == null || channel.isEmpty())
            channel = NOTIFICATION_CHANNEL_ID;

        // Android O and later require the channel to exist before posting; every channel created
        // here gets the same display name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channel, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder = getNormalNotification(context, title, body, channel);

        Class<?> runningClass;
        String game = "";
        try {
            final String packageName = context.getPackageName();
            // The launch activity's class is the default tap target; if the package has no launch
            // intent the chain throws and the catch below drops the notification.
            final String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
            Log.i("Notify", "className: " + className);
            runningClass = Class.forName(className);

            // Non-empty extra data must be JSON with a string "game" entry; otherwise the
            // exception also ends this method without posting.
            if (!extra_data.isEmpty()) {
                JSONObject json = new JSONObject(extra_data);
                game = json.getString("game");
            }
        } catch (Exception e) {
            Log.e("Notify", "Show notification error: " + e.toString());
            return;
        }

        if (!game.isEmpty()) {
            Bitmap bitmap = null;

            try {
                SharedPreferences preferences = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
                // For example game "poker" looks up key "icon_notification_poker"; an empty result
                // means no large icon.
                String appPath = preferences.getString(KEY_NOTIFICATION_ICON + game, "");

                if (!appPath.isEmpty()) {
                    // Strips the first seven characters, so "assets/icons/poker.png" opens
                    // "icons/poker.png" from the app's assets; other paths are read as files.
                    if (appPath.indexOf("assets/") >= 0) {
                        appPath = appPath.substring("assets/".length());
                        InputStream inputStream = getAssets().open(appPath);
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    } else {
                        bitmap = BitmapFactory.decodeFile(appPath);
                    }
                }
            } catch (Exception e) {
                Log.e("Notify", "Get path icon error: " + e.toString());
            }
            if (bitmap != null) {
                // The style and large icon are set only when a bitmap was decoded; read failures
                // are logged and the notification goes out without them.
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle());
                notificationBuilder.setLargeIcon(bitmap);
            }
        }

        Intent intent;
        // A click action becomes the intent's action; without one the tap opens the launch
        // activity found above.
        if (click_action != null && !click_action.isEmpty()) {
            intent = new Intent(click_action);
        } else {
            intent = new Intent(context, runningClass);
        }
        intent.putExtra(EXTRA_DATA, extra_data);

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent that already
        // exists is reused, its extras replaced by this intent's.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(contentIntent);

        // A fresh random id per message, so normal notifications are added alongside earlier ones
        // instead of replacing them.
        int notificationId = new Random().nextInt();
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private NotificationCompat.Builder getNormalNotification(Context context, String title, String body, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // DEFAULT_ALL asks for the default sound, vibration and lights.
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentInfo("Info")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_notification);
        return builder;
    }

    private void logFCMReceiver(Map <  String, String > map) {
        try {
            if (map.containsKey(ZP_GSN_TRACKER)) {
                String[] gsnFCMInfo = map.get(ZP_GSN_TRACKER).split("#");
                // split drops trailing empty strings, so "a#b#c#d" gives four fields but "a#b#c#"
                // gives three and nothing is logged.
                if (gsnFCMInfo.length != 4)
                    return;
                // The fields are used in order: app info from the first two, partner id from the
                // third, and the custom event's payload from the fourth.
                GSNTrackerServices.initTracker(this);
                GSNTrackerServices.setAppInfo(gsnFCMInfo[0], gsnFCMInfo[1]);
                GSNTrackerServices.setPartnerID(gsnFCMInfo[2]);
                GSNTrackerServices.logCustom("FCM_RECEIVE", gsnFCMInfo[3]);
            } else
                Log.i("FCM", "GSNTracker Log Error");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotificationCustom(Context context, Map < String, String > map) {
        CustomNotification customNotification = new CustomNotification(this, map);
        // The map is parsed first because its alwaysShow value decides whether a visible activity
        // blocks the notification.
        if (Cocos2dxHelper.isActivityVisible() && !customNotification.isAlwaysShow)
            return;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
            notificationManager.createNotificationChannel(mChannel);
        }

        Class<?> runningClass;
        try {
            final String packageName = context.getPackageName();
            final String className = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
            Log.i("Notify", "className: " + className);
            runningClass = Class.forName(className);
        }
        catch (Exception e)
        {
            // Without a resolvable launch activity the custom notification is not posted.
            return;
        }
        Intent intent = runningClass == null ? new Intent("") : new Intent(context, runningClass);

        if (map.containsKey(EXTRA_DATA))
        {
            intent.putExtra(EXTRA_DATA, map.get(EXTRA_DATA));
        }

        // Same request code and flag as showNotification, so custom and normal notifications that
        // open the launch activity share one pending intent carrying the latest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Posting under the custom id lets the image downloads started in generateNotification
        // replace this notification with their updated views.
        int notificationId = customNotification.notificationID;
        notificationManager.notify(notificationId, customNotification.generateNotification(contentIntent));
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Kept in the static Fcm.token so later readers get the refreshed value.
        Fcm.token = token;
        Log.d("TOKEN FIREBASE", "Token refreshed");
    }
}
