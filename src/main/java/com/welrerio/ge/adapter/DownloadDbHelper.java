/*
 * Schema setup for the download table: Android calls onCreate when the database has no tables yet,
 * and onUpgrade when the version passed to the constructor is higher than the stored one. Each
 * step is logged through the held adapter.
 */
package com.welrerio.ge.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and upgrades the table that DownloadAPKThreadDBAdapter uses. The adapter is kept here
 * only for logging.
 */
class DownloadDbHelper extends SQLiteOpenHelper {
	final DownloadAPKThreadDBAdapter adapter;

	public DownloadDbHelper(DownloadAPKThreadDBAdapter adapter, Context _context, String _name,
			SQLiteDatabase.CursorFactory _factory, int _version) {
		super(_context, _name, _factory, _version);
		this.adapter = adapter;
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
		// Each download gets one row. news_id and data_type identify the item and may not be null.
		// The ten position columns and load_finish all start at 0 unless a value is given.
		_db.execSQL("create table thread_downlaod_info ("
				+ "_id integer primary key autoincrement, news_id text not null, "
				+ "data_type text not null, position_one integer default 0,"
				+ "position_two integer default 0,position_threed integer default 0,"
				+ "position_four integer default 0,position_five integer default 0,"
				+ "position_six integer default 0,position_seven integer default 0,"
				+ "position_eight integer default 0,position_nine integer default 0,"
				+ "position_ten integer default 0,load_finish integer default 0,"
				+ "operation_time DataTime  );");
		adapter.logInfo("创建数据库表 thread_downlaod_info");
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
		// Any upgrade throws away every stored row, because the table is dropped before onCreate
		// rebuilds it empty.
		_db.execSQL("DROP TABLE IF EXISTS thread_downlaod_info");
		adapter.logInfo("删除旧版数据库，重新创建 thread_downlaod_info");
		onCreate(_db);
	}
}
