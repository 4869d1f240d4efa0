/*
 * Handler for the start button: it builds a DownBean from the id and title fields, stores it on
 * the activity, registers a new listener and passes the bean to the bound service.
 */
package com.welrerio.ge.down;

import android.view.View;

import com.welrerio.ge.adapter.DownloadAPKThreadDBAdapter;
import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.util.Constants;

final class DownClickListener implements View.OnClickListener {
	final MainActivity activity;

	DownClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Clicks that come before ServiceConnectionImpl fills downService are ignored.
		if (activity.downService != null) {

			String id = activity.edit.getText().toString();
			activity.downBean = new DownBean();

			activity.downBean.setId(String.valueOf(id));

			activity.downBean.setPackageName("com.mumayi.market.ui");

			activity.downBean.setPostfix(".apk");
			activity.downBean.setSavePath(Constants.FILE_DOWNLOAD_PATH);
			activity.downBean.setTitle(activity.title.getText().toString() + id);
			activity.downBean.setLink("http://down.example/mpk/313750");
			activity.downBean.setDataType(DownloadAPKThreadDBAdapter.DATA_TYPE_MPK);

			// Example: an id of "7" and a title field of "app" give the title "app7" and the file
			// name "7_app7.apk".
			activity.downBean.setSaveFileName(activity.downBean.getId() + "_" + activity.downBean.getTitle()
					+ activity.downBean.getPostfix());

			// The listener is registered before down(), so one is in place for the callbacks that
			// this request triggers.
			activity.setDownListener();

			activity.downService.down(activity.downBean);
		}
	}
}
