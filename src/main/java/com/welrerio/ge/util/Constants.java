/*
 * Holds the external-storage folder path that downloads are written to and later read from.
 */
package com.welrerio.ge.util;

import android.os.Environment;

public class Constants {
	/**
	 * Downloaded files go here; DownService makes the folder when it is missing.
	 */
	public static final String FILE_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath()
			+ "/download/";
}
