/*
 * Feeds an ExpandableListView by indexing groupData and childData, so childData must hold one List
 * per group title, in the same order. Row views are built fresh on every call and convertView is
 * never reused. Ids are plain positions, which is why hasStableIds returns false.
 */
package cn.melvono.vip.feng.ui.scorewall.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melvono.vip.feng.model.DevSoftModel;

import java.util.List;

/**
 * The wall's groups (their titles in groupData) and their apps (a list of DevSoftModel a group in
 * childData). The rows are built in code.
 */
public class DevWallExpandableAdapter extends BaseExpandableListAdapter {
	private final Context context;
	private final List groupData;
	private final List childData;

	public DevWallExpandableAdapter(Context context, List groupData, List childData) {
		this.context = context;
		this.groupData = groupData;
		this.childData = childData;
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((List) childData.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((List) childData.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups: the first child of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private TextView text(String text, int size, int color) {
		TextView view = new TextView(context);
		view.setText(text);
		// setTextSize with one argument takes scaled pixels, so the sizes follow the user's
		// font-size setting.
		view.setTextSize(size);
		view.setTextColor(color);
		return view;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// This cast requires groupData to hold Strings.
		TextView title = text((String) getGroup(groupPosition), 16, Color.WHITE);
		title.setBackgroundColor(Color.GRAY);
		title.setPadding(20, 12, 20, 12);
		return title;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		DevSoftModel model = (DevSoftModel) getChild(groupPosition, childPosition);
		LinearLayout row = new LinearLayout(context);
		row.setBackgroundColor(Color.WHITE);
		row.setPadding(20, 10, 20, 10);

		LinearLayout left = new LinearLayout(context);
		left.setOrientation(LinearLayout.VERTICAL);
		left.addView(text(model.getSoftName(), 16, Color.BLACK));
		left.addView(text(model.getSoftComm(), 13, Color.DKGRAY));
		// Width 0 with weight 1 lets the text column take all the room the right column leaves.
		row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout right = new LinearLayout(context);
		right.setOrientation(LinearLayout.VERTICAL);
		// For example, score "10" and unit "pts" give "+10pts". A null score or unit prints as the
		// text null.
		right.addView(text("+" + model.getSoftScore() + model.getSoftBtnUnit(), 14, Color.rgb(200, 120, 0)));
		right.addView(text(model.getSoftBtnActi(), 14, Color.rgb(0, 110, 60)));
		row.addView(right);
		return row;
	}
}
