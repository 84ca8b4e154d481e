/*
 * Turns an FCM data map into a notification whose collapsed and expanded views are custom
 * RemoteViews layouts, then fills their image slots from URLs in the background. The constructor
 * parses the optional "collapsed" and "expanded" JSON strings into CustomNotificationInfo objects
 * and reads the id and always-show values. generateNotification builds both layouts from that
 * state and starts one DownloadImageTask per non-empty image URL, but posts nothing itself. Each
 * task sets its decoded bitmap on the shared RemoteViews and re-posts the same Notification under
 * notificationID, so the caller must post the returned notification under that id for the updates
 * to replace it.
 */
package org.cocos2dx.plugin.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class CustomNotification
{
    /**
     * Holds the text, sizes, colors and image URLs for one layout, parsed from a JSON string such
     * as {"title":"Hi","titleSize":14,"titleColor":"#FF0000",...}; an empty string field hides
     * that part of the layout.
     */
    class CustomNotificationInfo {

        public String title = "";
        public String message = "";
        public String imgBG = "", imgView = "", imgIcon = "";
        public int titleSize, messageSize;
        public int titleColor, messageColor;

        public CustomNotificationInfo(String css) {
            Log.i("FCM", "Custom " + css);
            // Every key is required. Parsing stops at the first one missing, and the fields after
            // it keep their defaults: "" for strings, 0 for sizes and colors.
            try {
                JSONObject object = new JSONObject(css);
                title = object.getString("title");
                titleSize = object.getInt("titleSize");
                // Color.parseColor throws on an unknown color string, which lands in the catch
                // below and leaves the message and image fields at their defaults.
                titleColor = Color.parseColor(object.getString("titleColor"));
                message = object.getString("message");
                messageSize = object.getInt("messageSize");
                messageColor = Color.parseColor(object.getString("messageColor"));
                imgBG = object.getString("imgBG");
                imgView = object.getString("imgView");
                imgIcon = object.getString("imgIcon");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * If the JSON failed before this field was set, the field is "" and this is false. The
         * same applies to the checks below.
         */
        public boolean isTitle() {
            return !title.equals("");
        }

        public boolean isMessage() {
            return !message.equals("");
        }

        public boolean isImage() {
            return !imgView.equals("");
        }

        public boolean isBackground() {
            return !imgBG.equals("");
        }

        public boolean isIcon() {
            return !imgIcon.equals("");
        }
    }

    Context context;
    /**
     * Null when the data map has no matching key; the layout builder then returns null and no
     * images are fetched for that layout.
     */
    CustomNotificationInfo collapsed = null;
    CustomNotificationInfo expanded = null;
    /**
     * Id the notification is posted and re-posted under, so a later push with the same customID
     * replaces this one.
     */
    int notificationID;
    /**
     * When true, the caller shows the notification even while the game's activity is visible.
     */
    boolean isAlwaysShow;

    public CustomNotification (Context ctx, Map<String, String> data)
    {
        context = ctx;
        if (data.containsKey("collapsed"))
            collapsed = new CustomNotificationInfo(data.get("collapsed"));
        if (data.containsKey("expanded"))
            expanded = new CustomNotificationInfo(data.get("expanded"));
        if (data.containsKey("customID"))
        {
            try
            {
                // For example customID "42" gives id 42, while "abc" or a value outside the int
                // range fails to parse and falls back to a random id.
                notificationID = Integer.parseInt(data.get("customID"));
            }
            catch (Exception e)
            {
                notificationID = new Random().nextInt();
            }
        }
        else
            notificationID = new Random().nextInt();

        if (data.containsKey("alwaysShow"))
        {
            try
            {
                // Only the integer 1 enables it: "1" gives true, "2" gives false, and "true"
                // throws here and also gives false.
                isAlwaysShow = Integer.parseInt(data.get("alwaysShow")) == 1;
            }
            catch (Exception e)
            {
                isAlwaysShow = false;
            }
        }
        else
            isAlwaysShow = false;
    }

    /**
     * The layouts are built first because the image downloads below write into these same
     * RemoteViews objects; until each download finishes, its image view is visible but empty.
     */
    public Notification generateNotification(PendingIntent contentIntent)
    {
        RemoteViews expandedView = customExpandedLayout();
        RemoteViews collapsedView = customCollapsedLayout();

        Notification notification = new NotificationCompat.Builder(context, MyFirebaseMessagingService.NOTIFICATION_CHANNEL_ID)
                // Notification icon
                .setSmallIcon(R.mipmap.ic_notification)
                // Collapsed layout
                .setCustomContentView(collapsedView)
                // Expanded layout
                .setCustomBigContentView(expandedView)
                // Pending intent
                .setContentIntent(contentIntent)
                .build();

        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Each check repeats the null test because either layout may be absent; a URL is fetched
        // only when the layout builder also made its view visible.
        if (collapsed != null && collapsed.isBackground())
            downloadImageRemoteView(collapsedView, collapsed.imgBG, R.id.collapsedBG, notification);
        if (collapsed != null && collapsed.isImage())
            downloadImageRemoteView(collapsedView, collapsed.imgView, R.id.collapsedImage, notification);
        if (collapsed != null && collapsed.isIcon())
            downloadImageRemoteView(collapsedView, collapsed.imgIcon, R.id.collapsedIcon, notification);
        if (expanded != null && expanded.isBackground())
            downloadImageRemoteView(expandedView, expanded.imgBG, R.id.expandedBG, notification);
        if (expanded != null && expanded.isImage())
            downloadImageRemoteView(expandedView, expanded.imgView, R.id.expandedImage, notification);
        if (expanded != null && expanded.isIcon())
            downloadImageRemoteView(expandedView, expanded.imgIcon, R.id.expandedIcon, notification);

        return notification;
    }

    /**
     * Returns null when no "expanded" entry was given. A view is VISIBLE only when its field is
     * non-empty; GONE removes it from the layout instead of leaving blank space.
     */
    public RemoteViews customExpandedLayout()
    {
        if (expanded == null)
            return null;
        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.expanded_layout);
        expandedView.setViewVisibility(R.id.expandedTitle, expanded.isTitle() ? View.VISIBLE : View.GONE);
        expandedView.setViewVisibility(R.id.expandedContent, expanded.isMessage() ? View.VISIBLE : View.GONE);
        expandedView.setViewVisibility(R.id.expandedImage, expanded.isImage() ? View.VISIBLE : View.GONE);
        expandedView.setViewVisibility(R.id.expandedBG, expanded.isBackground() ? View.VISIBLE : View.GONE);
        expandedView.setViewVisibility(R.id.expandedIcon, expanded.isIcon() ? View.VISIBLE : View.GONE);

        expandedView.setTextViewText(R.id.expandedTitle, expanded.title);
        expandedView.setTextColor(R.id.expandedTitle, expanded.titleColor);
        // Calls TextView.setTextSize(float) by reflection, so the size is in scaled pixels:
        // titleSize 14 becomes 14sp, and a missing size leaves 0.
        expandedView.setFloat(R.id.expandedTitle, "setTextSize", expanded.titleSize);
        expandedView.setTextViewText(R.id.expandedContent, expanded.message);
        expandedView.setTextColor(R.id.expandedContent, expanded.messageColor);
        expandedView.setFloat(R.id.expandedContent, "setTextSize", expanded.messageSize);
        return expandedView;
    }

    /**
     * Mirrors customExpandedLayout with the collapsed_layout ids, returning null when no
     * "collapsed" entry was given.
     */
    public RemoteViews customCollapsedLayout()
    {
        if (collapsed == null)
            return null;
        RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.collapsed_layout);
        collapsedView.setViewVisibility(R.id.collapsedTitle, collapsed.isTitle() ? View.VISIBLE : View.GONE);
        collapsedView.setViewVisibility(R.id.collapsedContent, collapsed.isMessage() ? View.VISIBLE : View.GONE);
        collapsedView.setViewVisibility(R.id.collapsedImage, collapsed.isImage() ? View.VISIBLE : View.GONE);
        collapsedView.setViewVisibility(R.id.collapsedBG, collapsed.isBackground() ? View.VISIBLE : View.GONE);
        collapsedView.setViewVisibility(R.id.collapsedIcon, collapsed.isIcon() ? View.VISIBLE : View.GONE);

        collapsedView.setTextViewText(R.id.collapsedTitle, collapsed.title);
        collapsedView.setTextColor(R.id.collapsedTitle, collapsed.titleColor);
        collapsedView.setFloat(R.id.collapsedTitle, "setTextSize", collapsed.titleSize);
        collapsedView.setTextViewText(R.id.collapsedContent, collapsed.message);
        collapsedView.setTextColor(R.id.collapsedContent, collapsed.messageColor);
        collapsedView.setFloat(R.id.collapsedContent, "setTextSize", collapsed.messageSize);
        return collapsedView;
    }

    /**
     * Returns at once; with AsyncTask.execute the tasks for one notification run one after another
     * on the shared serial background executor.
     */
    public void downloadImageRemoteView(RemoteViews remoteViews, String url, int viewId, Notification notification) {
        Log.i("FCM", "Download Image " + url);
        new DownloadImageTask(context, viewId, remoteViews, notification, notificationID).execute(url);
    }

    /**
     * Background image downloading task using {@link AsyncTask}.
     */
    private class DownloadImageTask extends AsyncTask < String, Void, Bitmap > {

        private final Context context;
        private final RemoteViews remoteViews;
        private final Notification notification;
        private final int viewId;
        private final int notificationId;

        /**
         * generateNotification only starts a task after its layout was built, so on that path the
         * views passed here are never null.
         */
        public DownloadImageTask(Context context,
                                  int viewId,
                                  RemoteViews remoteViews,
                                  Notification notification,
                                  int notificationId) {
            // Make sure parameters are not null.
            this.context = checkNotNull(context, "Context must not be null!");
            this.notification = checkNotNull(notification, "Notification object can not be null!");
            this.remoteViews = checkNotNull(remoteViews, "RemoteViews object can not be null!");
            this.viewId = viewId;
            this.notificationId = notificationId;
        }

        /**
         * Reads only the first URL; any network or decode failure is logged and yields a null
         * bitmap.
         */
        @Override
        protected Bitmap doInBackground(String...urls) {
            Bitmap bmp = null;
            String stringUrl = urls[0];
            try (InputStream inputStream =  new java.net.URL(stringUrl).openStream()) {
            bmp = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bmp;
        }

        /**
         * Runs on the main thread after doInBackground, receiving its result.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.i("FCM", "Update Image In Notification !");
            // Update remote view.
            remoteViews.setImageViewBitmap(viewId, bitmap);
            // Update the existing notification.
            update();
        }

        /**
         * Re-posts the whole notification under the same id, replacing the one already shown; each
         * finished download triggers its own re-post.
         */
        private void update() {
            NotificationManager notificationManager = checkNotNull((NotificationManager) this.context
                    .getSystemService(Context.NOTIFICATION_SERVICE));
            // With a null tag the notification is identified by its id alone.
            notificationManager.notify(/* tag */null, notificationId, notification);
        }
    }

    // Throws NullPointerException when the argument is null.
    @NonNull
    public static <T> T checkNotNull(@Nullable T obj) {
        return checkNotNull(obj, "Argument must not be null");
    }

    /**
     * Returns the argument unchanged so it can be checked and assigned in one expression.
     */
    @NonNull
    public static <T> T checkNotNull(@Nullable T obj, @NonNull String errorMessage) {
        if (obj == null) {
            throw new NullPointerException(errorMessage);
        }
        return obj;
    }
}
