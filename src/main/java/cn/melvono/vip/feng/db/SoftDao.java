/*
 * Keeps a local SQLite table, soft_info, with one row per wall app keyed by appid and holding
 * installed and scored flags, and reads rows back as DevSoftModel lists. getInstance hands out one
 * helper per application context. Both list methods go through query, which fills only softID and
 * softPack. query closes the database after every read, so each call opens it again.
 */
package cn.melvono.vip.feng.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.melvono.vip.feng.model.DevSoftModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The wall's apps on this device: one row an app, whether it is installed and whether its score
 * was obtained.
 */
public class SoftDao extends SQLiteOpenHelper {
	private static final String DB_NAME = "ge_wall_soft";
	private static final int DB_VERSION = 1;
	private static SoftDao instance = null;
	private final Context context;

	private SoftDao(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * One DAO for the application; a new application context gets a new one.
	 */
	public static synchronized SoftDao getInstance(Context context) {
		Context app = context.getApplicationContext();
		// The check compares by identity, so any different application context builds a new
		// helper, and the old one is dropped without being closed.
		if (instance == null || instance.context != app) {
			instance = new SoftDao(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table soft_info (appid integer primary key, packagename text not null, "
				+ "installed integer default 0, scored integer default 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change throws away every row, including the installed and scored flags.
		db.execSQL("drop table if exists soft_info");
		onCreate(db);
	}

	/**
	 * 已安装但未能成功获取积分的应用
	 */
	public List getScoreSoftList() {
		return query("installed = 1 and scored = 0");
	}

	/**
	 * 已安装的应用
	 */
	public List getInstalledSoftList() {
		return query("installed = 1");
	}

	private synchronized List query(String where) {
		List list = new ArrayList();
		try {
			// Only appid and packagename are read, at column indexes 0 and 1 in that order; the
			// flags only filter rows.
			Cursor cursor = getReadableDatabase().query("soft_info", new String[] { "appid", "packagename" }, where,
					null, null, null, null);
			while (cursor.moveToNext()) {
				DevSoftModel model = new DevSoftModel();
				model.setSoftID(cursor.getInt(0));
				model.setSoftPack(cursor.getString(1));
				list.add(model);
			}
			cursor.close();
		} finally {
			// This closes the helper's database even when the read throws, so the next query opens
			// it afresh.
			close();
		}
		return list;
	}
}
