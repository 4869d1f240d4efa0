/*
 * Handler for the cancel button: it calls cancelAll on the activity's bound service, and does
 * nothing while downService is still null.
 */
package com.welrerio.ge.down;

import android.view.View;

/**
 * Stops downloads through the bound service.
 */
final class CancelClickListener implements View.OnClickListener {
	final MainActivity activity;

	CancelClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		if (activity.downService != null) {
			activity.downService.cancelAll();
		}
	}
}
