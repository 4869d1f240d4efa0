/*
 * Turns download events from the service into lines of text. Each line is appended to the
 * activity's shared sb, then UPDATE_DOWN_MESS is sent so MainHandler redraws the status view.
 * Progress events take another path: they post a ProgressRunnable to the activity's handler, which
 * updates the speed label and the bar.
 */
package com.welrerio.ge.down;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.bean.DownLoaderBean;
import com.welrerio.ge.listener.DownLoadListener;

import java.util.Queue;

final class DownLoadListenerImpl implements DownLoadListener {
	final MainActivity activity;

	DownLoadListenerImpl(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDownVerificationEggs(DownLoaderBean downLoaderBean) {
	}

	@Override
	public final void onDownCancel(DownLoaderBean downLoaderBean, int percent) {

		// isDownServiceDowning is read at the moment of cancelling, so the line records whether
		// the service still had work then.
		activity.sb.append(downLoaderBean.getId() + " 号下载空间，暂停下载元素：" + downLoaderBean.getDownBean().getTitle()
				+ "\n   下载服务还有下载任务：" + activity.downService.isDownServiceDowning() + "\n");

		activity.sendMessage(MainActivity.UPDATE_DOWN_MESS);
	}

	@Override
	public final void onDownError(DownBean downBean, int error_code) {

		activity.sb.append(downBean.getTitle() + " 下失败，错误类型为: " + error_code + "\n");

		activity.sendMessage(MainActivity.UPDATE_DOWN_MESS);
	}

	@Override
	public final void onDownFinish(DownBean downBean) {

		activity.sb.append(downBean.getTitle() + " 下载完成\n");

		activity.sendMessage(MainActivity.UPDATE_DOWN_MESS);

	}

	@Override
	public final void onDownProgressChange(DownBean downBean, int speed, int percent, int fileSize) {

		// The work is wrapped in a Runnable, so the views change on the handler's thread and not
		// on the thread that calls back.
		activity.handler.post(new ProgressRunnable(this, speed, percent, fileSize));
	}

	@Override
	public final void onDownQueueChange(Queue downLoadTaskQueue, int id, DownBean downBean, int flag) {

		// Flag 1 logs that the bean joined the queue, and flag 2 logs the slot id it was given.
		// Any other flag appends nothing and sends no redraw.
		switch (flag) {
		case 1:
			activity.sb.append(downBean.getTitle() + " 成功加入下载队列\n");
			activity.sendMessage(MainActivity.UPDATE_DOWN_MESS);
			break;

		case 2:
			activity.sb.append(downBean.getTitle() + " 被分配到到 " + id + " 下载空间\n");
			activity.sendMessage(MainActivity.UPDATE_DOWN_MESS);
			break;

		}
	}

	@Override
	public final void onDownStart(Queue downLoadTaskQueue, DownLoaderBean downLoaderBean) {

		DownBean downBean = downLoaderBean.getDownBean();

		activity.sb.append(downLoaderBean.getId() + " 号下载空间，下载元素 : " + downBean.getTitle() + " 开始！\n");

		activity.sendMessage(MainActivity.UPDATE_DOWN_MESS);

	}

	@Override
	public final void onDownRefused(Queue downLoadTaskQueue, DownBean downBean, int flag) {

		// Only flag 1 is handled; it logs that the bean is already downloading. Other flags give
		// no output.
		switch (flag) {
		case 1:
			activity.sb.append(downBean.getTitle() + "  正在下载，无须添加\n");
			activity.sendMessage(MainActivity.UPDATE_DOWN_MESS);
			break;

		}
	}

	@Override
	public final void onVerifyMd5(DownBean downBean) {

	}
}
