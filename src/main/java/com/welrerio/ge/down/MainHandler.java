/*
 * For UPDATE_DOWN_MESS it replaces the status text with all of sb. Other codes go only to the base
 * Handler.
 */
package com.welrerio.ge.down;

import android.os.Handler;
import android.os.Message;

final class MainHandler extends Handler {
	final MainActivity activity;

	MainHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case MainActivity.UPDATE_DOWN_MESS:
			activity.tv_down_mess.setText(activity.sb.toString());
			break;
		}

		super.handleMessage(msg);
	}
}
