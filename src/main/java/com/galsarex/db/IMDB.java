/*
 * Stores chat data in an SQLite file through Android's open-helper. There are two tables: a
 * conversation list keyed by owner and friend, and a message table keyed by owner, friend, sender
 * and mid. The public methods share the single db field. Each one first calls initDB to open or
 * reopen a writable handle, then runs its statement, and most then call close(), so the next call
 * opens the database again. Failures are mostly caught and returned as null, 0 or -1 instead of
 * being thrown.
 */
package com.galsarex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.galsarex.record.Error_log;

public class IMDB extends SQLiteOpenHelper{


	private static final String DB_FILE = "ipartIM.db.v3";
	/**
	 * Raising this number makes the helper call onUpgrade, which only knows how to migrate from
	 * version 30.
	 */
	private static final int DB_VERSION = 31;

	/*列表*/
	public static final String TABLE_LIST = "List";
	public static final String TABLE_MESSAGE = "Message";

	private Context context=null;
	
	/**
	 * One handle shared by every method. It is set by initDB and by the retry in select, and it
	 * goes stale after each close().
	 */
	SQLiteDatabase db=null;

	public IMDB(Context context) {
		super(context, DB_FILE, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (Build.VERSION.SDK_INT>10) {
			try {
				// The smallest cache: with 0 every connection opened later throws (LruCache needs a size above 0).
				db.setMaxSqlCacheSize(1);
			} catch (Exception e) {
				Error_log.ipart_ErrProcess(e);
			}
		}
		// The size limit is in bytes: 512 × 1024 × 1024 = 536870912, so the file is capped at 512
		// MiB.
		db.setMaximumSize(536870912);
		// 创建List表
		db.execSQL("CREATE TABLE IF NOT EXISTS `List`"
				+ "("
				+ "`owner` int(32) ,"
				+ "`friend_id` int(32) ,"
				+ "`my_last_post_ts` int(32) ,"
				+ "`friend_lastpost_ts` int(32) ,"
				+ "`owner_read_ts` int(32) ,"
				+ "`friend_read_ts` int(32) ,"
				+ "`unread_count` int(32) ,"
				+ "`status` int(32) ,"
				+ "`msg_type` int(32) ,"
				+ "`msg_data` varchar(255) ,"
				+ "`msg_extradata` varchar(255),"
				+ "`msg_state` int(11) ,"
				+ "`ts` int(32),"
				+ "`isOpen` int(15),"
				+ "PRIMARY KEY (`owner`,`friend_id`)"
				+ ");");

	
		// 创建消息表
		db.execSQL(" CREATE TABLE IF NOT EXISTS `Message`"
				+ "("
				+ "`owner` int(32) ,"
				+ "`friend_id` int(32) ,"
				+ "`sender` int(32) ,"

				+ "`mid` varchar(255),"
				+ "`temp_mid` varchar(255),"
				+ "`msg_data` text,"
				+ "`msg_type` int(4),"
				+ "`msg_state` int(11) NOT NULL,"
				+ "`msg_extradata` varchar(20) ," 
				+ "`second` int(32) ," 
				+ "`ts` int(15)," 
				+ "PRIMARY KEY (`owner`,`friend_id`,`sender`,`mid`)" 
				+ ");");

		// This index on ts speeds up ordering and range queries over message timestamps.
		db.execSQL("CREATE INDEX `ts` ON `Message` (`ts` ASC);");

	}

	/**
	 * 清除所有数据
	 */
	public void clearAllData(){
		try {
			// Each execSQL closes the helper, so the second delete reopens the database. If the
			// first statement throws, List is left untouched.
			execSQL("DELETE FROM `Message`;");
			execSQL("DELETE FROM `List`;");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/*
	 * 删除列表，清空当前消息列表
	 */
	public void deleteList() {
		try {
			execSQL("DELETE FROM `List`;");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * The readonly flag is ignored and a writable handle is always opened. The method returns
	 * false only when no context was given.
	 */
	public boolean initDB(boolean readonly) {
		if (context==null) {
			return false;
		}
		if (db==null) {
			db = this.getWritableDatabase();
		}else {
			if (!db.isOpen()) {
				db = this.getWritableDatabase();
			}
		}
		return true;
	}

	/**
	 * 版本更新
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The only migration is 30 to 31, which adds the second column. For any other old version
		// nothing runs, and the transaction ends without being marked successful.
		if (newVersion>oldVersion) {
			db.beginTransaction();
			boolean changed = false;
			if (oldVersion==30) {
				db.execSQL("ALTER TABLE Message ADD COLUMN second integer DEFAULT 0");
				changed = true;
			}
			if (changed) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}else{
			// When newVersion is not above oldVersion, onCreate is rerun. Its IF NOT EXISTS guards
			// make the table creation harmless.
			this.onCreate(db);
		}
	}


/**
 * 查询单个数值
 * @param sql
 * @return
 */
	public String[] select_Array(String sql) {
		if (!initDB(true)) {
			return null;
		}
		Cursor cursor = db.rawQuery(sql, null);
		String[] result = null;
		// The result is null when the query yields no rows. Otherwise it holds one entry per row,
		// taken from the first column only, and a row whose read fails stays null.
		if (cursor.getColumnCount() > 0 && cursor.getCount() > 0) {
			result = new String[cursor.getCount()];
			// 把数据填入表中需要的字段识
			int count = 0;
			while (cursor.moveToNext()) {
				try {
					result[count] = cursor.getString(0);
				} catch (Exception ex) {
				}
				++count;
			}
		}
		cursor.close();
		return result;
	}


	public String[][] select(String rawQuery) {
		return select(rawQuery, false,true);
	}

	/**
	 * 查询全部语句
	 *
	 * @param rawQuery
	 * @return
	 */
	public String[][] select(String rawQuery, boolean isInnsertColumnName,boolean reTry) {
		 // If an exception is thrown, the method reopens the handle and retries once with reTry
		 // false, so it cannot recurse further.
		 SQLiteDatabase.releaseMemory();
		if (!initDB(true)) {
			return null;
		}
		String[][] item = null;
		try {
			Cursor cursor = db.rawQuery(rawQuery, null);
			int count = 0;
			if (cursor != null) {
				if (cursor.getColumnCount() > 0 && cursor.getCount() > 0) {
					// With the header option, 3 rows of 2 columns give a 4×2 array: the column
					// names are in row 0 and the data starts at row 1.
					if (isInnsertColumnName) {
						item = new String[cursor.getCount() + 1][cursor.getColumnCount()];
						// 把字段名写入第一个数组
						item[0] = cursor.getColumnNames();
						count = 1;
					} else {
						item = new String[cursor.getCount()][cursor.getColumnCount()];
					}
					// 把数据填入表中需要的字段识
					while (cursor.moveToNext()) {
						try {
							for (int i = 0; i < cursor.getColumnCount(); i++) {
								item[count][i] = cursor.getString(i);
							}
						} catch (Exception ex) {
						}
						++count;
					}
				}
				cursor.close();
			}
			if (db.isOpen()) {
				close();
			}
			return item;
		}catch (Exception e) {
			if (reTry) {
				db = this.getWritableDatabase();
				return select(rawQuery, isInnsertColumnName, false);
			}
		}
		return item;
	}

	public long insert(String table, ContentValues values) {
		try {
			if (!initDB(false)) {
				return 0;
			}
			// With CONFLICT_IGNORE, inserting an existing primary key returns -1 instead of
			// throwing. An exception also gives -1, and a missing context gives 0.
			long insert = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if (db.isOpen()) {
				close();
			}
			return insert;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int delete(String tableName, String whereColumn, String[] args) {
		int result = 0;
		try {
			if (!initDB(false)) {
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
		// The where clause becomes "column=?", so args should hold exactly one value. Exceptions
		// here are not caught.
		result = db.delete(tableName, whereColumn + "=?", args);
		if (db.isOpen()) {
			close();
		}
		SQLiteDatabase.releaseMemory();
		return result;
	}

	public int update(String tableName, ContentValues values,
			String whereColumn, String[] args) {
		int result = 0;
		if (!initDB(false)) {
			return 0;
		}
		try {
			// Like delete, this matches a single column by equality against the one value in args.
			result = db.update(tableName, values, whereColumn + "=?", args);
			if (db.isOpen()) {
				close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 如果row存在则update，不存在，则会插入新的
	 *
	 * @param table
	 * @param values
	 * @return
	 */
	public long replace(String table, ContentValues values) {
		try {
			initDB(false);
			// Unlike the other writers, this leaves the handle open. Any exception, including one
			// from an unopened handle, is turned into -1.
			return db.replaceOrThrow(table, null, values);
		} catch (Exception e) {
		}
		
		return -1;
	}

	/**
	 * Both branches run the same check, so the result depends only on whether db exists and is
	 * open.
	 */
	public boolean isOpen(boolean readonly) {
		if (readonly) {
			if (db!=null) {
				return db.isOpen();
			}else{
				return false;
			}
		}else{
			if (db!=null) {
				return db.isOpen();
			}else{
				return false;
			}
		}
	}



	public void execSQL(String sql) {
		if (initDB(false)) {
			// A null sql is silently skipped. Otherwise the helper is closed after the statement,
			// as in the other writers.
			if (sql!=null&&db!=null) {
				db.execSQL(sql);
				if (db.isOpen()) {
					close();
				}
			}
		}
	}




}
