/*
 * Click listener that finishes the given DevFuns; it serves the title bar's back button.
 */
package cn.melvono.vip.feng.ui.scorewall;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    final DevFuns activity;

    FinishClickListener(DevFuns dfuns) {
        activity = dfuns;
    }

    @Override
	public final void onClick(View view) {
        activity.finish();
    }
}
