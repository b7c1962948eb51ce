package com.galsarex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsarex.record.Error_log;

/**
 * Local cache of profiles (userInfo, userPhoto), of the interest lists (interestList, whose state
 * bits are 1 likes me, 2 liked, 4 passed, 8 shown in the mutual list, 16/32 a card found by a
 * search for women/men) and of mood posts waiting to be sent (murmur_textandpic,
 * murmur_sendPic). Like IMDB, each call opens the database and closes it when done; calls are
 * serialised, as helpers on several threads share the file.
 */
public class iPartDB extends SQLiteOpenHelper {

	private static final String DB_FILE = "ipart.db";
	private static final int DB_VERSION = 1;
	private static final Object LOCK = new Object();

	private Context context = null;

	SQLiteDatabase db = null;

	public iPartDB(Context context) {
		super(context, DB_FILE, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS `userInfo`"
				+ "("
				+ "`uno` int(32) ,"
				+ "`flno` varchar(255) ,"
				+ "`nickname` varchar(255) ,"
				+ "`age` int(11) ,"
				+ "`vip` int(11) ,"
				+ "`job` varchar(255) ,"
				+ "`address` varchar(255) ,"
				+ "`gender` varchar(8) ,"
				+ "`date_type` int(11) ,"
				+ "`date_time` int(11) ,"
				+ "`date_pay` int(11) ,"
				+ "`dateText` text ,"
				+ "`mutterIds` varchar(255) ,"
				+ "`mutterMsg` text ,"
				+ "`mutterPhoto` varchar(255) ,"
				+ "`distance` varchar(64) ,"
				+ "`brief` text ,"
				+ "`relationshipdetail` text ,"
				+ "`birth` varchar(32) ,"
				+ "`country` int(11) ,"
				+ "`height` varchar(32) ,"
				+ "`weight` varchar(32) ,"
				+ "`iheight` varchar(32) ,"
				+ "`iweight` varchar(32) ,"
				+ "`blood` varchar(32) ,"
				+ "`race` varchar(255) ,"
				+ "`astro` varchar(255) ,"
				+ "`img` varchar(255) ,"
				+ "`is_friend` int(11) ,"
				+ "`zodiac` varchar(255) ,"
				+ "`interest` text ,"
				+ "`wish` text ,"
				+ "`data_id` varchar(255) ,"
				+ "`user_last_login_date` varchar(64) ,"
				+ "`stared` int(11) ,"
				+ "`albumCover` varchar(255) ,"
				+ "`albumPhotos` varchar(255) ,"
				+ "`interested` varchar(32) ,"
				+ "`find` text ,"
				+ "`dateid` varchar(255) ,"
				+ "`MsgOpenState` int(11) ,"
				+ "`local_update_ts` int(15) ,"
				+ "`show` int(11) ,"
				+ "`sign` text ,"
				+ "PRIMARY KEY (`uno`)"
				+ ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS `userPhoto`"
				+ "("
				+ "`uno` int(32) ,"
				+ "`img_id` varchar(32) ,"
				+ "`img` varchar(255) ,"
				+ "`isCover` int(4) ,"
				+ "`local_update_ts` int(15) ,"
				+ "PRIMARY KEY (`uno`,`img_id`)"
				+ ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS `interestList`"
				+ "("
				+ "`uno` int(32) ,"
				+ "`state` int(11) NOT NULL DEFAULT 0,"
				+ "`local_update_ts` int(15) ,"
				+ "PRIMARY KEY (`uno`)"
				+ ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS `murmur_textandpic`"
				+ "("
				+ "`data_id` int(32) ,"
				+ "`msgdata` text ,"
				+ "`pri_set` int(4) ,"
				+ "`time` int(15) ,"
				+ "PRIMARY KEY (`data_id`)"
				+ ");");
		// Every photo of a post shares its data_id; a photo is known by its file.
		db.execSQL("CREATE TABLE IF NOT EXISTS `murmur_sendPic`"
				+ "("
				+ "`data_id` int(32) ,"
				+ "`file_path` varchar(255) ,"
				+ "`image_id` varchar(255) ,"
				+ "`image_suffix` varchar(32) ,"
				+ "`backet_id` varchar(255) ,"
				+ "`time` int(15) ,"
				+ "PRIMARY KEY (`data_id`,`file_path`)"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.onCreate(db);
	}

	/**
	 * Always opens the database writable. False only when no context was given.
	 */
	public boolean initDB(boolean readonly) {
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
	 * Profiles and photos, with the mood posts not yet sent. The interest lists go with
	 * DropInterestData.
	 */
	public void clearAllData() {
		try {
			execSQL("DELETE FROM `userInfo`;");
			execSQL("DELETE FROM `userPhoto`;");
			execSQL("DELETE FROM `murmur_textandpic`;");
			execSQL("DELETE FROM `murmur_sendPic`;");
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
	}

	public void DropInterestData() {
		try {
			execSQL("DELETE FROM `interestList`;");
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
	}

	/**
	 * values is a list of rows "('uno',state,ts),…" that replace the rows of those users.
	 */
	public void UpdateInterestCache(String values) {
		try {
			execSQL("INSERT OR REPLACE INTO `interestList` (`uno`,`state`,`local_update_ts`) VALUES " + values + ";");
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, values);
		}
	}

	/**
	 * Up to count cached cards of the current search (women or men) not yet liked or passed,
	 * oldest first: rows of uno, state, local_update_ts. Null when there is none.
	 */
	public String[][] getInterestList(int count, boolean searchFemale) {
		return select("SELECT `uno`,`state`,`local_update_ts` FROM `interestList` WHERE (`state`&?)<>0 AND (`state`&6)=0"
				+ " ORDER BY `local_update_ts` LIMIT ?;", new String[]{searchFemale ? "16" : "32", String.valueOf(count)});
	}

	public boolean CheckInterestCacheExist(int uno) {
		return select("SELECT `uno` FROM `interestList` WHERE `uno`=?;", new String[]{String.valueOf(uno)}) != null;
	}

	/**
	 * Drops the cached cards whose profile is no longer stored, as they can't be shown.
	 */
	public void CheckInterestAlLCache() {
		try {
			execSQL("DELETE FROM `interestList` WHERE `uno` NOT IN (SELECT `uno` FROM `userInfo`);");
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
	}

	/**
	 * The photo URLs of a user, cover first, then photo1, photo2, … in order.
	 */
	public String[][] getPhoto(int uno) {
		return select("SELECT `img` FROM `userPhoto` WHERE `uno`=? ORDER BY `isCover` DESC, length(`img_id`), `img_id`;",
				new String[]{String.valueOf(uno)});
	}

	public String[][] getProfile(int uno, String columns) {
		return select("SELECT " + columns + " FROM `userInfo` WHERE `uno`=?;", new String[]{String.valueOf(uno)});
	}

	public String[][] getProfileFromFlno(String flno, String columns) {
		return select("SELECT " + columns + " FROM `userInfo` WHERE `flno`=?;", new String[]{flno});
	}

	public String[][] select(String rawQuery) {
		return select(rawQuery, null);
	}

	/**
	 * All rows of the query, each as strings, or null when there are none or it fails.
	 */
	String[][] select(String rawQuery, String[] args) {
		synchronized (LOCK) {
			String[][] item = null;
			try {
				if (!initDB(true)) {
					return null;
				}
				Cursor cursor = db.rawQuery(rawQuery, args);
				if (cursor.getColumnCount() > 0 && cursor.getCount() > 0) {
					item = new String[cursor.getCount()][cursor.getColumnCount()];
					int count = 0;
					while (cursor.moveToNext()) {
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							item[count][i] = cursor.getString(i);
						}
						++count;
					}
				}
				cursor.close();
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e, rawQuery);
				item = null;
			}
			done();
			return item;
		}
	}

	/**
	 * A row whose primary key is already there is left as it is, and -1 comes back.
	 */
	public long insert(String table, ContentValues values) {
		synchronized (LOCK) {
			long result = -1;
			try {
				if (!initDB(false)) {
					return 0;
				}
				result = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e);
			}
			done();
			return result;
		}
	}

	/**
	 * Inserts the row, or replaces the one with its primary key. -1 on failure.
	 */
	public long replace(String table, ContentValues values) {
		synchronized (LOCK) {
			long result = -1;
			try {
				if (!initDB(false)) {
					return -1;
				}
				result = db.replaceOrThrow(table, null, values);
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e);
			}
			done();
			return result;
		}
	}

	/**
	 * Deletes the rows whose whereColumn equals args[0]; a null whereColumn deletes every row.
	 */
	public int delete(String tableName, String whereColumn, String[] args) {
		synchronized (LOCK) {
			int result = 0;
			try {
				if (!initDB(false)) {
					return 0;
				}
				result = db.delete(tableName, whereColumn == null ? null : whereColumn + "=?", whereColumn == null ? null : args);
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e);
			}
			done();
			return result;
		}
	}

	/**
	 * Runs a statement. Unlike the other calls, a failure is thrown to the caller.
	 */
	public void execSQL(String sql) {
		synchronized (LOCK) {
			try {
				if (initDB(false) && sql != null) {
					db.execSQL(sql);
				}
			} finally {
				done();
			}
		}
	}
}
