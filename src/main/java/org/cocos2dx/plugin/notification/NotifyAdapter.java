/*
 * Keeps scheduled local notifications in a single SQLite table. The constructor only builds a
 * SQLiteOpenHelper; open() must be called before any query or delete, because it sets the db field
 * the other methods use. On first open, DatabaseHelper.onCreate creates the table. getAlarmById
 * copies one row into a NotifyItem, deleteNotification removes a row by id, and close() closes the
 * helper.
 */
package org.cocos2dx.plugin.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The store of scheduled local notifications: one row each, written by the game, read and deleted
 * by NotifyReceiver.
 */
public class NotifyAdapter {
	public static final String DATABASE_NAME = "notifications.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NOTIFICATIONS = "notifications";

	public static final String KEY_ID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_TEXT = "text";
	public static final String KEY_SUB_TEXT = "sub_text";
	public static final String KEY_TICKER = "ticker";
	public static final String KEY_SMALL_ICON = "small_icon";
	public static final String KEY_TIME = "time";
	public static final String KEY_SOUND = "sound";
	public static final String KEY_VIBRATION = "vibration";
	public static final String KEY_EXTRA_DATA = "extra_data";

	/**
	 * The AUTOINCREMENT key never reuses an id. Icon, time and vibration are integers; time is in
	 * milliseconds, as NotifyItem.getTime reads it.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATIONS + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TITLE + " TEXT, " + KEY_TEXT + " TEXT, "
			+ KEY_SUB_TEXT + " TEXT, " + KEY_TICKER + " TEXT, " + KEY_SMALL_ICON + " INTEGER, " + KEY_TIME
			+ " INTEGER, " + KEY_SOUND + " TEXT, " + KEY_VIBRATION + " INTEGER, " + KEY_EXTRA_DATA + " TEXT)";

	private final DatabaseHelper helper;
	/**
	 * Null until open() is called; queries and deletes before that throw.
	 */
	private SQLiteDatabase db;

	public NotifyAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	public NotifyAdapter open() {
		// The first call creates the database file and runs DatabaseHelper.onCreate.
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public Cursor fetchAllNotifications() {
		// Returns every row with all columns; the caller must close the cursor.
		return db.query(TABLE_NOTIFICATIONS, null, null, null, null, null, null);
	}

	/**
	 * Returns the row with this id, or null when there is none.
	 */
	public NotifyItem getAlarmById(long id) {
		// The id is bound as a string argument and matched against _id.
		Cursor cursor = db.query(TABLE_NOTIFICATIONS, null, KEY_ID + " = ?", new String[] { String.valueOf(id) },
				null, null, null);
		try {
			// moveToFirst is false when no row has this id, giving null; the finally block closes
			// the cursor on both paths and on an exception.
			return cursor.moveToFirst() ? new NotifyItem(NotifyItem.ITEM_DEFAULT, cursor) : null;
		} finally {
			cursor.close();
		}
	}

	public boolean deleteNotification(long id) {
		// delete returns the number of rows removed, so this is true only when a row with this id
		// existed.
		return db.delete(TABLE_NOTIFICATIONS, KEY_ID + " = ?", new String[] { String.valueOf(id) }) > 0;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// No cursor factory, version 1. onUpgrade is empty, so raising the version would leave
			// the existing table as it is.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS makes this harmless when the table is already there.
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
