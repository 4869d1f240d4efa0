/*
 * The callbacks DownService fires through its single listener field. down() calls onDownRefused
 * and onDownQueueChange on the caller's thread. Progress, finish and error come from DownTask
 * threads. The queue-change and start events raised by startNext run on whichever thread freed or
 * filled the space. For a bean that joins the queue, the id is 0.
 */
package com.welrerio.ge.listener;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;

import java.util.Queue;

/**
 * Callbacks of DownService. They come from the service's worker threads.
 */
public interface DownLoadListener {
	void onDownVerificationEggs(DownLoaderBean downLoaderBean);

	/**
	 * percent: how much of the file was fetched, 0 to 100.
	 */
	void onDownCancel(DownLoaderBean downLoaderBean, int percent);

	/**
	 * error_code: one of DownService's ERROR_ constants.
	 */
	void onDownError(DownBean downBean, int error_code);

	/**
	 * Also called without any fetching when the stored row is FINISH and the file already has the
	 * full length.
	 */
	void onDownFinish(DownBean downBean);

	/**
	 * speed in bytes per second; percent is the bytes fetched so far, fileSize the whole size.
	 */
	void onDownProgressChange(DownBean downBean, int speed, int percent, int fileSize);

	/**
	 * flag 1: the bean joined the queue; 2: it left the queue for download space id.
	 */
	void onDownQueueChange(Queue downLoadTaskQueue, int id, DownBean downBean, int flag);

	void onDownStart(Queue downLoadTaskQueue, DownLoaderBean downLoaderBean);

	/**
	 * flag 1: the same download is already waiting or running.
	 */
	void onDownRefused(Queue downLoadTaskQueue, DownBean downBean, int flag);

	void onVerifyMd5(DownBean downBean);
}
