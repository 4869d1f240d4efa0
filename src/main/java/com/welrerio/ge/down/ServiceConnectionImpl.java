/*
 * Binding callbacks that give the service to the activity. On connect, the binder is cast to
 * DownServiceBinder and its service is stored. On disconnect the field is cleared, so the click
 * handlers skip the service.
 */
package com.welrerio.ge.down;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrerio.ge.service.DownService;

final class ServiceConnectionImpl implements ServiceConnection {
	final MainActivity activity;

	ServiceConnectionImpl(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		activity.logInfo("服务绑定成功");
		activity.downService = ((DownService.DownServiceBinder) iBinder).getDownService();
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		activity.logInfo("下载服务绑定失败");
		activity.downService = null;
	}
}
