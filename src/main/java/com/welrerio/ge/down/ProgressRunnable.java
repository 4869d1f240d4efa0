/*
 * Carries one progress sample to the handler's thread and writes the speed label and the progress
 * bar there.
 */
package com.welrerio.ge.down;

final class ProgressRunnable implements Runnable {
	final DownLoadListenerImpl listener;

	private final int speed;
	private final int progress;
	private final int total;

	ProgressRunnable(DownLoadListenerImpl listener, int speed, int progress, int total) {
		this.listener = listener;
		this.speed = speed;
		this.progress = progress;
		this.total = total;
	}

	@Override
	public final void run() {
		// This is integer division, so a speed of 2560 shows as "2KB/S".
		String s = speed / 1024 + "KB/S";
		String t = MainActivity.round(progress) + "/" + MainActivity.round(total);

		listener.activity.tv_downSpeed.setText(s + "      " + t);
		// The maximum is set again on each run, so the bar scales to the latest total before the
		// progress is applied.
		listener.activity.pb_downloadbar.setMax(total);
		listener.activity.pb_downloadbar.setProgress(progress);
	}
}
