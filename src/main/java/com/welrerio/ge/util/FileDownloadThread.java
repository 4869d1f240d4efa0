/*
 * Fetches one byte range of a shared file on its own thread, and exposes its progress and error
 * code to other threads through volatile fields. The caller passes the part's bounds and its
 * stored offset. run checks that offset, requests only the remaining bytes, and copies the body
 * into the file at the matching position. After each buffer it hands the new byte count to the
 * adapter. cancel only sets a flag that the loop checks before each read, so a thread stops after
 * the buffer it is on.
 */
package com.welrerio.ge.util;

import com.welrerio.ge.adapter.DownloadAPKThreadDBAdapter;
import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.service.DownService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one part of a file, bytes start to end, with a Range request and writes it at its
 * offset. It goes on from start plus the position stored for it, and stores every read through
 * DownloadAPKThreadDBAdapter.updateThreadData, so the stored position never runs ahead of the file.
 */
public class FileDownloadThread extends Thread {
	private final DownloadAPKThreadDBAdapter adapter;
	private final DownBean downBean;
	private final File file;
	private final int index;
	private final long start;
	private final long end;
	/**
	 * Offset inside the part, counted from start, where this run begins; run sets it to 0 when it
	 * is out of range.
	 */
	private long position;

	private volatile boolean cancelled = false;
	/**
	 * Counts only the bytes written by this run, so getDownSize adds it to the offset the run
	 * began from.
	 */
	private volatile long downSize = 0;
	private volatile int errorCode = 0;

	public FileDownloadThread(DownloadAPKThreadDBAdapter adapter, DownBean downBean, File file, int index, long start,
			long end, long position) {
		this.adapter = adapter;
		this.downBean = downBean;
		this.file = file;
		this.index = index;
		this.start = start;
		this.end = end;
		this.position = position;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Bytes of this part that are in the file: the stored position plus what this run fetched.
	 */
	public long getDownSize() {
		return position + downSize;
	}

	/**
	 * 0, or the DownService error code that stopped this thread.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public void run() {
		String id = downBean.getId();
		String type = downBean.getDataType();
		// A position outside the part cannot be trusted: this part starts over.
		if (position < 0 || start + position > end + 1) {
			// The row is stored as 0 before the restart so it matches the file. For example, start
			// 0, end 99 and position 150 give 150 > 100, so the part resets.
			adapter.resetThreadData(0, id, type, index, this);
			position = 0;
		}
		long from = start + position;
		// from equals end + 1 when the part is already whole, e.g. start 0, end 99, position 100;
		// nothing is fetched and errorCode stays 0.
		if (from > end) {
			return;
		}
		HttpURLConnection conn = null;
		RandomAccessFile raf = null;
		try {
			conn = (HttpURLConnection) new URL(downBean.getLink()).openConnection();
			// HTTP range ends are inclusive, so bytes=100-199 asks for exactly 100 bytes.
			conn.setRequestProperty("Range", "bytes=" + from + "-" + end);
			int code = conn.getResponseCode();
			// Any other status stops the run with ERROR_HTTP before the file is opened.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				errorCode = DownService.ERROR_HTTP;
				return;
			}
			InputStream in = conn.getInputStream();
			raf = new RandomAccessFile(file, "rw");
			raf.seek(from);
			byte[] buffer = new byte[8192];
			long[] progress = new long[1];
			int len;
			// cancelled is checked before every read, so no further buffer is written or stored
			// once it is set.
			while (!cancelled && (len = in.read(buffer)) != -1) {
				raf.write(buffer, 0, len);
				downSize += len;
				// The adapter adds progress[0] to the stored offset and zeroes it, as its test
				// asserts; it refuses the update once this thread is cancelled.
				progress[0] = len;
				adapter.updateThreadData(progress, id, type, index, this);
			}
		} catch (IOException e) {
			// A connect, read or write failure ends the run with ERROR_IO; offsets already stored
			// stay, so a later run resumes from them.
			MMYLog.e(getClass().toString(), e);
			errorCode = DownService.ERROR_IO;
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
