package org.cocos2dx.plugin.notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One stored local notification: a copy of the cursor's current row of NotifyAdapter's table.
 */
public class NotifyItem {
	/** The only kind of item: a row with NotifyAdapter's columns. */
	public static final int ITEM_DEFAULT = 0;

	/**
	 * The row is copied, so the item stays usable after the cursor is closed, as getAlarmById
	 * does.
	 */
	private final ContentValues values = new ContentValues();

	/**
	 * The type is not used. The cursor must already be positioned on a row.
	 */
	public NotifyItem(int type, Cursor cursor) {
		DatabaseUtils.cursorRowToContentValues(cursor, values);
	}

	public int getInt(String column) {
		// A missing or NULL column reads as 0.
		Integer value = values.getAsInteger(column);
		return value == null ? 0 : value;
	}

	public String getContentTitle() {
		return values.getAsString(NotifyAdapter.KEY_TITLE);
	}

	public String getContentText() {
		return values.getAsString(NotifyAdapter.KEY_TEXT);
	}

	public String getSubText() {
		return values.getAsString(NotifyAdapter.KEY_SUB_TEXT);
	}

	public String getTicker() {
		return values.getAsString(NotifyAdapter.KEY_TICKER);
	}

	public int getSmallIcon() {
		return getInt(NotifyAdapter.KEY_SMALL_ICON);
	}

	/** When to show it, in milliseconds since the epoch. */
	public long getTime() {
		Long time = values.getAsLong(NotifyAdapter.KEY_TIME);
		// A NULL time reads as 0, which is the epoch.
		return time == null ? 0 : time;
	}

	public String getTimeString() {
		// Formats in the device's time zone; Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(getTime()));
	}

	/** "" for none, "default" for the system's notification sound, otherwise a sound URI. */
	public String getSound() {
		// Null when the column is NULL, which is not the same as "".
		return values.getAsString(NotifyAdapter.KEY_SOUND);
	}

	public boolean isUseVibration() {
		return getInt(NotifyAdapter.KEY_VIBRATION) != 0;
	}

	public String getExtraData() {
		return values.getAsString(NotifyAdapter.KEY_EXTRA_DATA);
	}
}
