/*
 * Sends DEV_UPDATE_UI through the task's DevFuns; UiHandler answers that code by notifying the
 * adapter, if one exists.
 */
package cn.melvono.vip.feng.ui.scorewall;

/**
 * Redraws the wall's list after a load.
 */
final class ListRefreshRunnable implements Runnable {
	final ScoreListTask task;

	ListRefreshRunnable(ScoreListTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.sendOneMessage(DevFuns.DEV_UPDATE_UI);
	}
}
