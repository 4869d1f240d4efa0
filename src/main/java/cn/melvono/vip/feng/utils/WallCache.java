/*
 * Static state for the whole process: the package map, and extra request text that stays empty
 * until it is set.
 */
package cn.melvono.vip.feng.utils;

import java.util.HashMap;

public class WallCache {
	/**
	 * Installed packages whose score was not obtained, the package name as key and value.
	 */
	public static HashMap installedMap = new HashMap();
	/**
	 * Query parameters that the host app adds to the wall's request, each ending in "&".
	 */
	public static String extraParams = "";
}
