/*
 * Maps DevFuns message codes to view changes: build and expand the list, show or hide progress,
 * add an app to a group, refresh the adapter, and show the stored score. It reads and writes
 * DevFuns' fields directly, so the messages must be handled on the thread that owns those views.
 */
package cn.melvono.vip.feng.ui.scorewall;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.melvono.vip.feng.ui.scorewall.utils.DevWallExpandableAdapter;

import java.util.List;

/**
 * Carries out DevFuns' message codes on the UI thread.
 */
final class UiHandler extends Handler {
	final DevFuns activity;

	UiHandler(DevFuns dfuns) {
		activity = dfuns;
	}

	@Override
	public void handleMessage(Message msg) {
		// After finish the lists are null, and a late message is dropped.
		if (activity.groupData == null || activity.childData == null) {
			return;
		}
		switch (msg.what) {
		case DevFuns.DEVUISHOWLIST:
			// initDataList may have replaced the lists since the last adapter was made.
			activity.baseAdapter = new DevWallExpandableAdapter(activity.context, activity.groupData, activity.childData);
			activity.listView.setAdapter(activity.baseAdapter);
			for (int i = 0; i < activity.groupData.size(); i++) {
				// Every group starts expanded, not just the first.
				activity.listView.expandGroup(i);
			}
			break;
		case DevFuns.DEVUIGONEPROGRESS:
			activity.progress.setVisibility(View.GONE);
			break;
		case DevFuns.DEVUISHOWPROGRESS:
			activity.progress.setVisibility(View.VISIBLE);
			break;
		case DevFuns.DEV_ADD_APP_LIST:
		case DevFuns.DEV_ADD_APP_LIST_FIRST:
			((List) activity.childData.get(msg.arg1)).add(msg.obj);
			break;
		case DevFuns.DEV_UPDATE_UI:
			if (activity.baseAdapter != null) {
				activity.baseAdapter.notifyDataSetChanged();
			}
			break;
		case DevFuns.DEV_UPDATE_SCORE:
			activity.tv_egg.setText(String.valueOf(activity.scoreUtil.getScore(activity.context)));
			break;
		}
	}
}
