package com.welrerio.ge.down;

import android.view.View;

/**
 * Stops downloads through the bound service, so downService must be set before a click.
 */
final class CancelClickListener implements View.OnClickListener {
	final MainActivity activity;

	CancelClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.downService.cancelAll();
	}
}
