/*
 * Records multi-threaded download progress so a download can resume. getDownloadPositionById reads
 * a row or creates one. resetThreadData and updateThreadData move one thread's byte position,
 * updateThreadState marks the whole download, and resetData starts a row over. Every method works
 * through the db field, which open() sets and close() clears. The three update methods are
 * synchronized on the adapter and each runs its single statement in a transaction, so concurrent
 * download threads write one at a time.
 */
package com.welrerio.ge.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welrerio.ge.util.FileDownloadThread;
import com.welrerio.ge.util.MMYLog;

/**
 * Stores download progress in SQLite, one row per (news_id, data_type) pair, with ten per-thread
 * byte positions and a finish state. open() must run before any other method, because db is set
 * only there.
 */
public class DownloadAPKThreadDBAdapter {
	// 文件下载成功
	public static final int FINISH = 2;
	// 文件未下载完成
	public static final int NOT_FINISH = 1;
	/**
	 * load_finish value of a freshly inserted row, the same as the column default of 0.
	 */
	public static final int DEFAULT = 0;

	/**
	 * Each value is stored in data_type and, together with news_id, picks the row, so the same id
	 * under "1" and under "2" has two separate rows.
	 */
	public static final String DATA_TYPE_APK = "1";
	public static final String DATA_TYPE_MPK = "2";
	private static final String DB_NAME = "mumayi_downlaod_jar_thread";
	private static final String DB_TABLE = "thread_downlaod_info";
	/**
	 * Changing this drops and recreates the table through DownloadDbHelper.onUpgrade, so all
	 * stored progress is lost.
	 */
	private static final int DB_VERSION = 34;

	// 数据表字段
	private static final String KEY_ID = "_id";
	private static final String KEY_NEWSID = "news_id";
	private static final String KEY_POSITION_ONE = "position_one";
	private static final String KEY_POSITION_TWO = "position_two";
	private static final String KEY_POSITION_THREED = "position_threed";
	private static final String KEY_POSITION_FOUR = "position_four";
	private static final String KEY_POSITION_FIVE = "position_five";
	private static final String KEY_POSITION_SIX = "position_six";
	private static final String KEY_POSITION_SEVEN = "position_seven";
	private static final String KEY_POSITION_EIGHT = "position_eight";
	private static final String KEY_POSITION_NINE = "position_nine";
	private static final String KEY_POSITION_TEN = "position_ten";
	private static final String KEY_FINISH = "load_finish";
	private static final String KEY_DATA_TYPE = "data_type";
	private static final String KEY_DATE = "operation_time";
	/**
	 * Indexed by thread number in resetThreadData and updateThreadData, so valid indexes are 0 to
	 * 9. Any other index throws inside the try, and the call returns false.
	 */
	private final String[] KEY = { KEY_POSITION_ONE, KEY_POSITION_TWO, KEY_POSITION_THREED, KEY_POSITION_FOUR,
			KEY_POSITION_FIVE, KEY_POSITION_SIX, KEY_POSITION_SEVEN, KEY_POSITION_EIGHT, KEY_POSITION_NINE,
			KEY_POSITION_TEN, };
	/**
	 * Null until open() succeeds and null again after close(); every query method uses it
	 * directly.
	 */
	private SQLiteDatabase db;
	private final Context context;

	/**
	 * Also serves as the "already opened" flag that open() checks.
	 */
	private DownloadDbHelper dbOpenHelper = null;

	public DownloadAPKThreadDBAdapter(Context _context) {
		this.context = _context;
	}

	void logInfo(String info) {
		// The tag is the runtime class's toString, which is "class " followed by the full class
		// name.
		MMYLog.i(getClass().toString(), info);
	}

	private void logError(Throwable e) {
		MMYLog.e(getClass().toString(), e);
	}

	// 移除指定的数据
	private long deleteOneData(String id_String, String datatype) {
		// Returns the count of deleted rows, widened to long; the clause can match more than one
		// row.
		return db.delete(DB_TABLE, getWhereClause(id_String, datatype), null);
	}

	// 按 news_id 与 data_type 筛选，值转义后再拼接
	private String getWhereClause(String id_String, String datatype) {
		// Values pass through escape, so quotes inside an id cannot break the clause. A null value
		// gives "news_id=null", which matches no row in SQL.
		return KEY_NEWSID + '=' + escape(id_String) + " and " + KEY_DATA_TYPE + '=' + escape(datatype);
	}

	private static String escape(String value) {
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it: a'b
		// becomes 'a''b'.
		return value == null ? "null" : DatabaseUtils.sqlEscapeString(value);
	}

	/**
	 * Setting db to null makes a second close do nothing; dropping the helper lets open() open the
	 * database again.
	 */
	public void close() {
		if (db != null) {
			db.close();
			db = null;
		}
		dbOpenHelper = null;
	}

	/**
	 * Returns the number of rows deleted, or -1 if the delete throws.
	 */
	public long deleteAllData() {
		long del = -1;
		try {
			// A null where clause deletes every row in the table.
			del = db.delete(DB_TABLE, null, null);
		} catch (Exception e) {
		}
		return del;
	}

	/**
	 * Returns eleven longs: slots 0-9 hold the positions of threads 0-9 and slot 10 holds
	 * load_finish. If no row exists, one is inserted and all zeros are returned. A query error
	 * also returns zeros.
	 */
	public long[] getDownloadPositionById(String id_String, String datatype) {
		// Eleven slots, one for each of the eleven selected columns; a slot stays 0 unless a row
		// is read.
		long[] position = new long[11];
		try {
			Cursor cursor = db.query(DB_TABLE, new String[] { KEY_POSITION_ONE, KEY_POSITION_TWO, KEY_POSITION_THREED,
					KEY_POSITION_FOUR, KEY_POSITION_FIVE, KEY_POSITION_SIX, KEY_POSITION_SEVEN, KEY_POSITION_EIGHT,
					KEY_POSITION_NINE, KEY_POSITION_TEN, KEY_FINISH }, getWhereClause(id_String, datatype), null, null,
					null, null);
			// When no row matches, one is inserted so that later updateThreadData calls have a row
			// to change; an UPDATE that matches no row changes nothing. The zeros returned then
			// mean "start from the beginning".
			if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
				cursor.close();
				insert(id_String, datatype);
			} else {
				// If several rows match, only the first one is read.
				position[0] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_ONE)));
				position[1] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_TWO)));
				position[2] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_THREED)));
				position[3] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_FOUR)));
				position[4] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_FIVE)));
				position[5] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_SIX)));
				position[6] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_SEVEN)));
				position[7] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_EIGHT)));
				position[8] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_NINE)));
				position[9] = (cursor.getLong(cursor.getColumnIndex(KEY_POSITION_TEN)));
				position[10] = (cursor.getLong(cursor.getColumnIndex(KEY_FINISH)));
				cursor.close();
			}
		} catch (Exception e) {
		}
		// Any exception, including a null db before open(), is swallowed here; an exception
		// partway through returns the slots filled so far, with the rest left at zero.
		return position;
	}

	public long insert(String id_String, String datatype) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_NEWSID, id_String);
		// Only news_id, operation_time and data_type are set; the other columns take the table's
		// defaults.
		contentValues.put(KEY_DATE, System.currentTimeMillis());
		contentValues.put(KEY_DATA_TYPE, datatype);

		// insert returns -1 on failure, for example when a null id hits the not-null news_id
		// column.
		long insert = db.insert(DB_TABLE, null, contentValues);
		logInfo("数据添加 " + insert);
		return insert;
	}

	/**
	 * 判断指定Id的数据在数据库中是否存在
	 * 
	 * @param id_String
	 * @return true：存在 false：未存在
	 */
	public boolean isExist(String id_String, String datatype) {
		// True for any matching row; the positions are selected, but only the row count is used.
		Cursor cursor = db.query(DB_TABLE, new String[] { KEY_POSITION_ONE, KEY_POSITION_TWO, KEY_POSITION_THREED,
				KEY_POSITION_FOUR, KEY_POSITION_FIVE, KEY_POSITION_SIX, KEY_POSITION_SEVEN, KEY_POSITION_EIGHT,
				KEY_POSITION_NINE, KEY_POSITION_TEN, KEY_FINISH }, getWhereClause(id_String, datatype), null, null,
				null, null);
		if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}

	/**
	 * Only the first call after construction or close() creates the helper; later calls do
	 * nothing. If the database cannot be opened for writing, it is opened read-only.
	 */
	public void open() {
		if (dbOpenHelper == null) {
			// 打开本地数据表
			dbOpenHelper = new DownloadDbHelper(this, context, DB_NAME, null, DB_VERSION);
			try {
				// Writable access is tried first. If the read-only fallback is taken, inserts
				// return -1 and the update methods catch the failure and return false.
				db = dbOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				try {
					db = dbOpenHelper.getReadableDatabase();
				} catch (Exception ex) {
					logError(ex);
					open();
				}
			}
		}
	}

	/**
	 * Deleting and then inserting zeroes every position and the finish state, and gives the row a
	 * new _id and timestamp.
	 */
	public void resetData(String id_String, String datatype) {
		// Deletes every row with this id and type, so any duplicates collapse into one fresh row.
		deleteOneData(id_String, datatype);
		insert(id_String, datatype);
	}

	/**
	 * Overwrites thread i's stored position with size. If the thread is already cancelled, it
	 * returns false and leaves the table untouched. Synchronized so that download threads never
	 * interleave transactions.
	 */
	public synchronized boolean resetThreadData(long size, String id_String, String datatype, int i,
			FileDownloadThread thread) {
		try {
			// The cancel check runs before beginTransaction, so a cancelled thread returns without
			// opening a transaction.
			if (thread.isCancelled()) {
				return false;
			}
			db.beginTransaction();
			String sql;
			// A column name cannot be a bound parameter, so KEY[i] is joined into the SQL text,
			// while size, id and type are bound as ? values.
			sql = "update thread_downlaod_info set " + KEY[i] + " =  ? where " + KEY_NEWSID + "=?" + " and " + KEY_DATA_TYPE + "=?";
			db.execSQL(sql, new Object[] { Long.valueOf(size), id_String, datatype });
			db.setTransactionSuccessful();
			// endTransaction commits because setTransactionSuccessful ran first; in the catch it
			// runs without that mark, so the update is rolled back.
			db.endTransaction();
			return true;
		} catch (Exception e) {
			logError(e);
			db.endTransaction();
			return false;
		}
	}

	/**
	 * Adds progress[0] to thread i's stored position, so callers pass only the bytes since the
	 * last call. Example: stored 4096 plus progress[0] 1024 gives 5120. progress[0] is always
	 * reset to 0, even on cancel or failure, so the same bytes are never added twice.
	 */
	public synchronized boolean updateThreadData(long[] progress, String id_String, String datatype, int i,
			FileDownloadThread thread) {
		boolean updated = false;
		try {
			if (thread.isCancelled()) {
				progress[0] = 0;
				return false;
			}
			db.beginTransaction();
			String sql;
			// The addition happens inside SQLite in one statement, so the stored value is never
			// read into Java and written back.
			sql = "update thread_downlaod_info set " + KEY[i] + " = " + KEY[i] + " + ? where " + KEY_NEWSID + "=?"
					+ " and " + KEY_DATA_TYPE + "=?";
			db.execSQL(sql, new Object[] { Long.valueOf(progress[0]), id_String, datatype });
			db.setTransactionSuccessful();
			db.endTransaction();
			updated = true;
		} catch (Exception e) {
			logError(e);
			db.endTransaction();
		}
		progress[0] = 0;
		return updated;
	}

	/**
	 * Writes a state such as FINISH or NOT_FINISH into load_finish for the matching row.
	 */
	public synchronized boolean updateThreadState(int state, String id_String, String datatype) {
		try {
			db.beginTransaction();
			// If no row matches, the table is left unchanged and the method still returns true.
			db.execSQL("update thread_downlaod_info set " + KEY_FINISH + " =? where " + KEY_NEWSID + "=?" + " and "
					+ KEY_DATA_TYPE + "=?", new Object[] { state, id_String, datatype });
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			logError(e);
			db.endTransaction();
			return false;
		}
		return true;
	}

}
