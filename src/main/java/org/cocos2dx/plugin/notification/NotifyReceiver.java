package org.cocos2dx.plugin.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class NotifyReceiver extends BroadcastReceiver {
	public static final String ACTION_SHOW_NOTIFICATION = "show_notification";
	public static final String ACTION_CHANGE_NOTIFICATION = "change_notification";
	public static final String ACTION_STOP_NOTIFICATION = "stop_notification";

	public static final String PREF_FILE_NAME = "NotificationsPrefs";
	private static final String PREF_KEY_NEXT_NOTIFICATION_ID = "next_notification_id";

	// Notification channel ID
	private static final String NOTI_CHANNEL_ID = "zingplay_channel";

	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotifyReceiver");
		// The timeout releases the lock after 30 seconds, keeping the CPU awake while the database
		// work and scheduling run.
		wl.acquire(30000);
		this.doAction(context, intent);
	}

	/**
	 * Do action
	 * 
	 * @param context
	 *            Context
	 * @param intent
	 *            Intent
	 */
	private void doAction(Context context, Intent intent) {
		// A null intent does nothing.
		if (intent == null)
			return;
		String action = intent.getAction();
		
		Log.i("Notify", "doAction:" + action);

		if (ACTION_CHANGE_NOTIFICATION.equals(action)) {
			setNextNotification(context);
		} else if (ACTION_STOP_NOTIFICATION.equals(action)) {
			NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notMgr.cancelAll();

			// cancel
			try {
				// //////////////////////////////////////
				// Cancel alarms
				// ///////////////////////////////////////
				// Build the same intent the alarm was scheduled with
				Intent iAlarm = new Intent(context, NotifyReceiver.class).setAction(ACTION_SHOW_NOTIFICATION);
				// Same component, action and request code 0 as the scheduling side, so this
				// resolves to the scheduled PendingIntent and cancel removes it.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, iAlarm, 0);
				// Get the alarm manager
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Cancel the alarm
				alarmManager.cancel(pendingIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (ACTION_SHOW_NOTIFICATION.equals(action)) {
			this.showNotification(context);
		}
	}
	
	@SuppressLint("NewApi")
	private void createNotificationChannel(Context context) {
		// Channels exist only from Android O; notifications there are not shown without one.
		// Creating it again with the same id is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(NOTI_CHANNEL_ID , "ZingPlay", importance);
			channel.setDescription("ZingPlay Games");
			// Register the channel with the system; you can't change the
			// importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Show notification
	 * 
	 * @param context
	 *            Context
	 */
	@SuppressLint("NewApi")
	private synchronized void showNotification(Context context) {
		NotifyAdapter adapter = new NotifyAdapter(context);
		adapter.open();
		try {
			// create channel
			this.createNotificationChannel(context);

			// Load the id from shared preferences
			long alarmId = loadNextAlarmPref(context);

			Log.i("Notify", "showNotification alarmId: " + alarmId);

			// An id of 0 is the "nothing scheduled" value written by setNextNotification and the
			// load default.
			if (alarmId != 0) {
				NotifyItem alarmItem = adapter.getAlarmById(alarmId);
				if (alarmItem != null) {
					Log.i("Notify", "showNotification alarmId: " + alarmId + ", " + alarmItem.getContentText());
					// Foreground activity
					Class cls = null;
					String packageName = context.getPackageName();

					PackageManager pm = context.getPackageManager();
					Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
					// Throws if the package has no launcher activity; the outer catch then also
					// skips scheduling the next alarm.
					String className = launchIntent.getComponent().getClassName();

					Log.i("Notify", "className: " + className);
					cls = Class.forName(className);
					Intent ib = new Intent(context, cls);

					ib.putExtra("fromNotification", 1);
					ib.putExtra("extraDataNotification", alarmItem.getExtraData());

					ib.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					ib.setAction("resume.notification");
					// The row id as request code gives each notification its own PendingIntent, so
					// each opens with its own extras.
					PendingIntent activity = PendingIntent.getActivity(context, (int) alarmId, ib, PendingIntent.FLAG_UPDATE_CURRENT);

					Notification.Builder mBuilder = new Notification.Builder(context)
							.setContentTitle(alarmItem.getContentTitle()).setContentText(alarmItem.getContentText())
							.setSubText(alarmItem.getSubText()).setSmallIcon(alarmItem.getSmallIcon())
							.setTicker(alarmItem.getTicker())
							.setWhen(alarmItem.getTime()).setContentIntent(activity);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						mBuilder.setChannelId(NOTI_CHANNEL_ID);
					}

					if (true) {
						Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
						bigStyle.bigText(alarmItem.getContentText());
						mBuilder.setStyle(bigStyle);
					}
					
					// Null or empty sound leaves the builder without a sound; "default" in any
					// case maps to the system notification tone, anything else is parsed as a URI.
					if (!(alarmItem.getSound() == null || alarmItem.getSound().equalsIgnoreCase(""))) {
						if (alarmItem.getSound().equalsIgnoreCase("default")) {
							mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
						} else {
							mBuilder.setSound(Uri.parse(alarmItem.getSound()));
						}
					}

					// Vibration flag is read but not applied
					alarmItem.isUseVibration();

					// Get the notification manager
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);

					Notification notif = mBuilder.build();
					// The row id is cast to int as the notification id, so ids above
					// Integer.MAX_VALUE wrap.
					notificationManager.notify((int) alarmId, notif);

					// Delete the shown notification from storage
					adapter.deleteNotification(alarmId);
				}
			}
			// Set next alarm even though there is no alarm
			setNextNotification(context);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Close the adapter
		adapter.close();
	}

	private void setNextNotification(Context context) {

		NotifyAdapter adapter = new NotifyAdapter(context);
		adapter.open();
		// Get next event from the event provider
		long alarmId = 0;
		long firstAlarmTime = 0;
		try {
			// //////////////////////////////////////
			// Cancel alarms
			// ///////////////////////////////////////
			Intent iAlarm = new Intent(context, NotifyReceiver.class).setAction(ACTION_SHOW_NOTIFICATION);
			// The PendingIntent must match the one used to schedule, so cancelling here replaces
			// any earlier alarm; the same object is reused below for the new schedule.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, iAlarm, 0);
			// Get the alarm manager
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancel the pending alarm
			alarmManager.cancel(pendingIntent);

			Cursor cur = adapter.fetchAllNotifications();
			if (cur != null) {
				try {
					// A failing move closes the cursor and returns before adapter.close(), leaving
					// the adapter open.
					cur.moveToFirst();
				} catch (Exception e) {
					cur.close();
					return;
				}
				if (cur.isAfterLast()) {
					// Cur is empty
				} else {
					while (cur.isAfterLast() == false) {

						NotifyItem event = new NotifyItem(NotifyItem.ITEM_DEFAULT, cur);
						Log.i("Notify", "setNextNotification time: " + event.getTimeString());

						// A zero time doubles as "no candidate yet", so the first row is taken
						// even if its time is 0; later rows with time 0 are skipped by the check
						// below.
						if (firstAlarmTime == 0) {
							// Set the first new alarm
							firstAlarmTime = event.getTime();
							alarmId = event.getInt("_id");
						} else {
							// Compare the alarm with the first alarm
							long alarmTime = event.getTime();
							// Keeps the earliest positive time. Example: rows at 5000, 3000, 0
							// give 3000; the 0 row never wins once a candidate exists.
							if (alarmTime > 0 && alarmTime < firstAlarmTime) {
								// This alarm occurs before first alarm
								// Update the first alarm
								alarmId = event.getInt("_id");
								firstAlarmTime = alarmTime;
							}
						}
						cur.moveToNext();
					}

					// Update the next alarm pref
					saveNextNotificationPref(context, alarmId);
					Log.i("Notify", "setNextNotification ID: " + alarmId + "," + firstAlarmTime);

					if (alarmId == 0) {
						// No next alarm
					} else {
						// Schedule the alarm!
						alarmManager.set(AlarmManager.RTC_WAKEUP, firstAlarmTime, pendingIntent);
					}
				}
				cur.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Close the adapter
		adapter.close();
	}

	/**
	 * Save info on the next event
	 * 
	 * @param context
	 *            Context
	 * @param idNoti
	 *            long
	 */
	public static void saveNextNotificationPref(Context context, long idNoti) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();

		ed.putLong(PREF_KEY_NEXT_NOTIFICATION_ID, idNoti);

		ed.commit();
	}

	/**
	 * Load pending reminder alarm
	 * 
	 * @return long
	 */
	private long loadNextAlarmPref(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
		return prefs.getLong(PREF_KEY_NEXT_NOTIFICATION_ID, 0);
	}
}
