/*
 * Holds one service connection in a static field shared by the whole process.
 */
package cn.melvono.vip.feng.utils;

import android.content.ServiceConnection;

public class NotifyServiceUtil {
	/**
	 * The connection of the download notification service while the wall is bound to it.
	 */
	public static ServiceConnection connection = null;
}
