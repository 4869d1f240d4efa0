/*
 * down() queues a bean unless the same id and type is already waiting or running. startNext moves
 * the head of the queue into each free space and starts a DownTask there. A task probes the link
 * for its size, resumes or resets the stored thread positions, and runs THREAD_COUNT
 * FileDownloadThreads over equal byte ranges. It then calls end(), which records the result, frees
 * the space and starts the next bean. The queue and tasks are guarded by the service lock, and
 * end() ignores any task that no longer holds its space.
 */
package com.welrerio.ge.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welrerio.ge.adapter.DownloadAPKThreadDBAdapter;
import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.listener.DownLoadListener;
import com.welrerio.ge.util.FileDownloadThread;
import com.welrerio.ge.util.MMYLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Downloads DownBeans in a few download spaces; the rest wait in a queue. Each file is split among
 * several FileDownloadThreads, whose progress DownloadAPKThreadDBAdapter stores so that a later
 * download of the same id goes on where it stopped.
 */
public class DownService extends Service {
	// onDownError 的错误类型
	public static final int ERROR_HTTP = 1;
	/**
	 * ERROR_NO_SIZE is used when the server gives no positive length, and ERROR_IO for an
	 * IOException or an interrupted join. Error codes from the threads are passed through
	 * errorCode() unchanged.
	 */
	public static final int ERROR_NO_SIZE = 2;
	public static final int ERROR_IO = 3;

	/**
	 * The number of downloads that run at once; it also sizes spaces and tasks.
	 */
	private static final int SPACE_COUNT = 2;
	/**
	 * At most ten: the table has ten position columns.
	 */
	private static final int THREAD_COUNT = 3;

	/**
	 * A first-in, first-out list of waiting beans, used only under the service lock.
	 */
	private final Queue downLoadTaskQueue = new LinkedList();
	/**
	 * Filled in onCreate; index i holds space id i + 1 and is reused by every later download in
	 * that space.
	 */
	private final DownLoaderBean[] spaces = new DownLoaderBean[SPACE_COUNT];
	/**
	 * The task running in each space, or null when the space is free.
	 */
	private final DownTask[] tasks = new DownTask[SPACE_COUNT];
	/**
	 * Volatile because task threads read it. It is called without a null check, so
	 * setOnDownListener must run before down().
	 */
	private volatile DownLoadListener listener;
	private DownloadAPKThreadDBAdapter dbAdapter;

	public class DownServiceBinder extends Binder {
		public DownService getDownService() {
			return DownService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Opened before any download, because every task and its FileDownloadThreads are given
		// this one adapter.
		dbAdapter = new DownloadAPKThreadDBAdapter(this);
		dbAdapter.open();
		for (int i = 0; i < SPACE_COUNT; i++) {
			spaces[i] = new DownLoaderBean(i + 1);
		}
	}

	@Override
	public void onDestroy() {
		dbAdapter.close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new DownServiceBinder();
	}

	public void setOnDownListener(DownLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * Refuses a bean whose id and data type are already waiting or downloading; else queues it.
	 */
	public synchronized void down(DownBean downBean) {
		if (isAdded(downBean)) {
			listener.onDownRefused(downLoadTaskQueue, downBean, 1);
			return;
		}
		downLoadTaskQueue.add(downBean);
		// Space id 0 here: the bean has no space yet.
		listener.onDownQueueChange(downLoadTaskQueue, 0, downBean, 1);
		startNext();
	}

	/**
	 * Empties the queue and stops every space; the threads keep what they stored.
	 */
	public synchronized void cancelAll() {
		// The queue is cleared first, so no waiting bean starts later; cancelAll itself never
		// calls startNext.
		downLoadTaskQueue.clear();
		int[] percents = new int[SPACE_COUNT];
		boolean[] cancelled = new boolean[SPACE_COUNT];
		for (int i = 0; i < SPACE_COUNT; i++) {
			if (tasks[i] != null) {
				tasks[i].cancel();
				// Read after cancel, from the bytes the threads report so far; it is 0 if the file
				// size was not yet known.
				percents[i] = tasks[i].percent();
				cancelled[i] = true;
				// Clearing the slot makes end() ignore this task when its thread finishes, so no
				// finish or error follows the cancel.
				tasks[i] = null;
			}
		}
		// Every space is free before the first callback, so each one sees the service idle.
		for (int i = 0; i < SPACE_COUNT; i++) {
			if (cancelled[i]) {
				listener.onDownCancel(spaces[i], percents[i]);
			}
		}
	}

	public synchronized boolean isDownServiceDowning() {
		for (int i = 0; i < SPACE_COUNT; i++) {
			if (tasks[i] != null) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSame(DownBean a, DownBean b) {
		return a.getId().equals(b.getId()) && a.getDataType().equals(b.getDataType());
	}

	private boolean isAdded(DownBean downBean) {
		for (Object waiting : downLoadTaskQueue) {
			if (isSame((DownBean) waiting, downBean)) {
				return true;
			}
		}
		for (int i = 0; i < SPACE_COUNT; i++) {
			// A free space still holds its last bean, so only spaces with a running task count.
			if (tasks[i] != null && isSame(spaces[i].getDownBean(), downBean)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives each free space the head of the queue.
	 */
	private synchronized void startNext() {
		// Lower spaces fill first, and the loop stops once the queue is empty. For example, with
		// space 1 busy, space 2 free and a queue of A then B, A goes to space 2 and B waits.
		for (int i = 0; i < SPACE_COUNT && !downLoadTaskQueue.isEmpty(); i++) {
			if (tasks[i] == null) {
				DownBean downBean = (DownBean) downLoadTaskQueue.poll();
				spaces[i].setDownBean(downBean);
				listener.onDownQueueChange(downLoadTaskQueue, spaces[i].getId(), downBean, 2);
				listener.onDownStart(downLoadTaskQueue, spaces[i]);
				tasks[i] = new DownTask(spaces[i]);
				tasks[i].start();
			}
		}
	}

	/**
	 * A task ends with 0 when its file is whole, else with an error code. A cancelled task has
	 * left its space already and reports nothing.
	 */
	synchronized void end(DownTask task, int errorCode) {
		int i = task.space.getId() - 1;
		// A task that cancelAll removed ends here without any report.
		if (tasks[i] != task) {
			return;
		}
		DownBean downBean = task.space.getDownBean();
		if (errorCode == 0) {
			// FINISH is stored before the callback, so a repeat download of the same id sees it
			// and skips fetching while the file length still matches.
			dbAdapter.updateThreadState(DownloadAPKThreadDBAdapter.FINISH, downBean.getId(), downBean.getDataType());
			listener.onDownFinish(downBean);
		} else {
			listener.onDownError(downBean, errorCode);
		}
		tasks[i] = null;
		// The space is freed and refilled in one locked call, so the next bean starts from this
		// task's thread.
		startNext();
	}

	/**
	 * Downloads the bean of one space with THREAD_COUNT FileDownloadThreads and reports the
	 * progress about once a second.
	 */
	final class DownTask extends Thread {
		final DownLoaderBean space;
		private final DownBean downBean;
		/**
		 * Empty until startThreads runs, so an early cancel() or fetched() loops over nothing.
		 */
		private FileDownloadThread[] threads = new FileDownloadThread[0];
		/**
		 * Written under the task lock but read in run() without it, which is why it is volatile.
		 */
		private volatile boolean cancelled = false;
		private int fileSize = 0;

		DownTask(DownLoaderBean space) {
			this.space = space;
			this.downBean = space.getDownBean();
		}

		synchronized void cancel() {
			cancelled = true;
			for (FileDownloadThread thread : threads) {
				thread.cancel();
			}
		}

		private synchronized boolean startThreads(FileDownloadThread[] started) {
			// Checked under the same lock that cancel() takes. Either cancel sees the started
			// threads and cancels them, or the threads are never started.
			if (cancelled) {
				return false;
			}
			threads = started;
			for (FileDownloadThread thread : threads) {
				thread.start();
			}
			return true;
		}

		private synchronized long fetched() {
			long fetched = 0;
			for (FileDownloadThread thread : threads) {
				fetched += thread.getDownSize();
			}
			return fetched;
		}

		synchronized int percent() {
			// The multiplication is done in long before dividing: 512000 of 1024000 bytes gives
			// 51200000 / 1024000 = 50.
			return fileSize <= 0 ? 0 : (int) (fetched() * 100 / fileSize);
		}

		private int errorCode() {
			// The first nonzero code, in thread order, wins.
			for (FileDownloadThread thread : threads) {
				if (thread.getErrorCode() != 0) {
					return thread.getErrorCode();
				}
			}
			return 0;
		}

		/**
		 * Reports the bytes a second since the last report and the bytes so far; returns the latter.
		 */
		private long progress(long before, long since, int size) {
			long now = fetched();
			// At least 1 ms, so the division never divides by zero. For example, 150000 bytes now,
			// 100000 before and 500 ms elapsed give 50000 * 1000 / 500 = 100000 bytes a second.
			long millis = Math.max(1, System.currentTimeMillis() - since);
			listener.onDownProgressChange(downBean, (int) ((now - before) * 1000 / millis), (int) now, size);
			return now;
		}

		@Override
		public void run() {
			String id = downBean.getId();
			String type = downBean.getDataType();
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(downBean.getLink()).openConnection();
				int code = conn.getResponseCode();
				int size = conn.getContentLength();
				// This connection only supplies the status and length, and it is closed before
				// this method fetches any byte.
				conn.disconnect();
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
					end(this, ERROR_HTTP);
					return;
				}
				// getContentLength returns -1 when the server sends no length.
				if (size <= 0) {
					end(this, ERROR_NO_SIZE);
					return;
				}
				synchronized (this) {
					// Written under the task lock because percent() reads it from cancelAll's
					// thread.
					fileSize = size;
				}

				File dir = new File(downBean.getSavePath());
				// If the folder cannot be created, the failure shows up as an IOException when the
				// file is opened below.
				dir.mkdirs();
				File file = new File(dir, downBean.getSaveFileName());
				// Inserts a zeroed row when this id and type have none.
				long[] positions = dbAdapter.getDownloadPositionById(id, type);
				if (positions[10] == DownloadAPKThreadDBAdapter.FINISH && file.length() == size) {
					end(this, 0);
					return;
				}
				// A finished row whose file is not whole, or stored positions whose file is gone,
				// start over.
				if (positions[10] == DownloadAPKThreadDBAdapter.FINISH || !file.exists()) {
					dbAdapter.resetData(id, type);
					positions = new long[11];
				}
				// The file is sized to its full length up front so each thread can write into its
				// own range; a longer leftover file is cut back.
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.setLength(size);
				raf.close();

				// Ceiling division. For example, size 10 with 3 threads gives block 4 and the
				// ranges 0-3, 4-7 and 8-9.
				long block = (size + THREAD_COUNT - 1) / THREAD_COUNT;
				FileDownloadThread[] parts = new FileDownloadThread[THREAD_COUNT];
				for (int i = 0; i < THREAD_COUNT; i++) {
					long start = i * block;
					// Each thread gets its range with the end inclusive, plus its stored position
					// from positions[i].
					parts[i] = new FileDownloadThread(dbAdapter, downBean, file, i, start, Math.min(size, start + block) - 1,
							positions[i]);
				}
				if (!startThreads(parts)) {
					// Cancelled before starting: cancelAll has already freed the space, so nothing
					// is reported.
					return;
				}

				long before = fetched();
				long since = System.currentTimeMillis();
				for (FileDownloadThread thread : parts) {
					while (thread.isAlive()) {
						// The threads are joined in order, waking once a second to check for
						// errors and report progress.
						thread.join(1000);
						if (errorCode() != 0) {
							// One failed thread stops the others. The loop keeps joining until all
							// of them exit, and the task then reports that thread's code.
							cancel();
						} else if (thread.isAlive() && !cancelled) {
							before = progress(before, since, size);
							since = System.currentTimeMillis();
						}
					}
				}
				int error = errorCode();
				if (error == 0 && !cancelled) {
					// One last progress report after all threads have finished.
					progress(before, since, size);
				}
				// After cancelAll this call is ignored. After a cancel caused by an error, the
				// task still holds its space, so the error is reported.
				end(this, error);
			} catch (IOException e) {
				MMYLog.e(getClass().toString(), e);
				end(this, ERROR_IO);
			} catch (InterruptedException e) {
				// An interrupted join is also reported as ERROR_IO.
				end(this, ERROR_IO);
			}
		}
	}
}
