/*
 * getInstance ignores its context and keeps a single object. Each read opens the private "spname"
 * preferences, giving a score of 0, or the default unit word, when the key is missing.
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;

/**
 * Reads the score and its unit word from the "spname" preferences.
 */
public class ScoreUtil {
	private static ScoreUtil instance = null;

	public static synchronized ScoreUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ScoreUtil();
		}
		return instance;
	}

	public int getScore(Context context) {
		return context.getSharedPreferences("spname", 0).getInt("score", 0);
	}

	public String getScoreText(Context context) {
		return context.getSharedPreferences("spname", 0).getString("buttonunit", "金币");
	}
}
