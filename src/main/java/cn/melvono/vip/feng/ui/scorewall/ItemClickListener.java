/*
 * A click listener for an AdapterView whose handler does nothing; it keeps the DevFuns it was made
 * with.
 */
package cn.melvono.vip.feng.ui.scorewall;

import android.view.View;
import android.widget.AdapterView;

/**
 * ExpandableListView hands group and child clicks to its own listeners, so only header and footer
 * rows would come here, and the wall has none.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {
	final DevFuns activity;

	ItemClickListener(DevFuns dfuns) {
		activity = dfuns;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
	}
}
