package com.galsarex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsarex.obj_class.ChatPic;
import com.galsarex.record.Error_log;

/**
 * Emoticon libraries bought in the sticker shop: cache_receiver holds each library's tab icons,
 * cache_receiver_data its pictures. Like IMDB, each call opens the database and closes it when
 * done.
 */
public class ChatPicDB extends SQLiteOpenHelper {

	private static final String DB_FILE = "ipartChatPic.db";
	private static final int DB_VERSION = 1;

	private Context context = null;

	SQLiteDatabase db = null;

	public ChatPicDB(Context context) {
		super(context, DB_FILE, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS `cache_receiver`"
				+ "("
				+ "`library_ID` int(32) ,"
				+ "`Uno` int(32) ,"
				+ "`library_ICON_on` blob ,"
				+ "`library_ICON_off` blob ,"
				+ "`update_DATE` int(15) ,"
				+ "PRIMARY KEY (`library_ID`)"
				+ ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS `cache_receiver_data`"
				+ "("
				+ "`entry_ID` int(32) ,"
				+ "`Uno` int(32) ,"
				+ "`library_ID` int(32) ,"
				+ "`url` varchar(255) ,"
				+ "`entry_DATA` blob ,"
				+ "PRIMARY KEY (`entry_ID`)"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.onCreate(db);
	}

	private synchronized boolean initDB() {
		if (context == null) {
			return false;
		}
		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		return true;
	}

	private void done() {
		if (db != null && db.isOpen()) {
			close();
		}
	}

	/**
	 * Rows of (id, picture): data_id and pic_byte. Null when there are none.
	 */
	public synchronized ChatPic[] select_Blob(String sql) {
		return select(sql, false);
	}

	/**
	 * Rows of (id, picture, second picture): data_id, pic_byte and pic_byte_off. Null when there
	 * are none.
	 */
	public synchronized ChatPic[] select_TwoBlob(String sql) {
		return select(sql, true);
	}

	private ChatPic[] select(String sql, boolean two) {
		ChatPic[] result = null;
		try {
			if (!initDB()) {
				return null;
			}
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				result = new ChatPic[cursor.getCount()];
				int i = 0;
				while (cursor.moveToNext()) {
					ChatPic pic = new ChatPic();
					pic.data_id = cursor.getInt(0);
					pic.pic_byte = cursor.getBlob(1);
					if (two) {
						pic.pic_byte_off = cursor.getBlob(2);
					}
					result[i++] = pic;
				}
			}
			cursor.close();
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, sql);
			result = null;
		}
		done();
		return result;
	}

	/**
	 * -1 when a row with that key is already there; it is left as it is.
	 */
	public synchronized long insert(String table, ContentValues values) {
		long result = -1;
		try {
			if (!initDB()) {
				return -1;
			}
			result = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
		done();
		return result;
	}

	/**
	 * Updates the rows whose whereColumn equals args[0]; returns how many changed.
	 */
	public synchronized int update(String tableName, ContentValues values, String whereColumn, String[] args) {
		int result = 0;
		try {
			if (!initDB()) {
				return 0;
			}
			result = db.update(tableName, values, whereColumn + "=?", args);
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
		done();
		return result;
	}
}
