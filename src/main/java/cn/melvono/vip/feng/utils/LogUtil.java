/*
 * Thin wrappers over android.util.Log. e logs the throwable together with its message, which
 * String.valueOf turns into "null" when the message is absent.
 */
package cn.melvono.vip.feng.utils;

import android.util.Log;

public class LogUtil {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
