/*
 * Passes info lines and error traces to Android Log under the given tag.
 */
package com.welrerio.ge.util;

import android.util.Log;

public class MMYLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
