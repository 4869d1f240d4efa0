/*
 * Shows a long toast with DevInstance.DEVUID when the view is long-pressed. The id is read at
 * press time, so a later change to it is shown.
 */
package cn.melvono.vip.feng.ui.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import cn.melvono.vip.feng.ui.DevInstance;

/**
 * A long press on the wall's title shows the developer id the wall runs under.
 */
public class DevLongClickListener implements View.OnLongClickListener {
	private final Context context;

	public DevLongClickListener(Context dfuns) {
		context = dfuns;
	}

	@Override
	public boolean onLongClick(View v) {
		Toast.makeText(context, "开发者ID：" + DevInstance.DEVUID, Toast.LENGTH_LONG).show();
		// Returning true marks the long press as consumed, so no click fires after it.
		return true;
	}
}
