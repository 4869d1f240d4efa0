/*
 * Converts density-independent pixels to whole pixels for the current screen, rounding to the
 * nearest: 3 dip at density 1.5 gives 4.5 + 0.5 = 5 px.
 */
package cn.melvono.vip.feng.utils;

import android.content.Context;

public class DisplayUtil {
	private static DisplayUtil instance = null;

	public static synchronized DisplayUtil getInstance() {
		if (instance == null) {
			instance = new DisplayUtil();
		}
		return instance;
	}

	public int dipToPx(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
