/*
 * Runs the score-wall screen. It builds the title bar, the expandable list and the progress
 * spinner in code, then starts a ScoreListTask that fills three groups of app entries by sending
 * messages to uiHandler. groupData holds the three group titles and childData holds one list per
 * group at the same index; NORMAL_APP, SIGN_APP and NONE_EGG_APP name those indices.
 * onPackageInstalled is the install callback that createContentView registers; it moves or marks
 * entries, or clears everything and reloads. initUtil must run before createContentView, and
 * finish unregisters the callback and drops all cached data.
 */
package cn.melvono.vip.feng.ui.scorewall;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melvono.vip.feng.db.SoftDao;
import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.ui.scorewall.utils.DevWallExpandableAdapter;
import cn.melvono.vip.feng.ui.utils.DevLongClickListener;
import cn.melvono.vip.feng.ui.utils.DevPkgListListenerManager;
import cn.melvono.vip.feng.ui.utils.DevScoreWallListListener;
import cn.melvono.vip.feng.utils.DisplayUtil;
import cn.melvono.vip.feng.utils.ImageUtil;
import cn.melvono.vip.feng.utils.LogUtil;
import cn.melvono.vip.feng.utils.NotifyServiceUtil;
import cn.melvono.vip.feng.utils.ScoreUtil;
import cn.melvono.vip.feng.utils.WallCache;

import java.util.ArrayList;
import java.util.List;

public class DevFuns extends Activity implements DevScoreWallListListener {

	/**
	 * Reply text that parseResponse rejects like an empty reply, which sends it down its retry
	 * path.
	 */
	String GEERROR = "Null";
	Context context = null;
	UiHandler uiHandler = null;
	private LinearLayout la_error = null;
	ExpandableListView listView = null;
	List groupData = null; // 初始化数据
	List childData = null; // 展开后的子目录数据
	ProgressBar progress = null;
	/**
	 * Sent as the page query parameter of each list request.
	 */
	int page = 0; // 记录加载的页数

	/**
	 * Set to true by ScoreListTask.onPostExecute when a load ends, whether it succeeded or failed.
	 */
	boolean isLoadOver = false;

	DevWallExpandableAdapter baseAdapter = null;

	boolean addOnce = true;

	/**
	 * Message codes for UiHandler.
	 */
	static final int DEVUISHOWLIST = 0;
	/**
	 * ScoreListTask posts DEVUISHOWPROGRESS before a load and DEVUIGONEPROGRESS and DEVUISHOWLIST
	 * after it. It posts one of the two add codes for each parsed entry, with the entry as obj and
	 * its group index as arg1.
	 */
	static final int DEVUIGONEPROGRESS = 1;
	static final int DEVUISHOWPROGRESS = 2;
	static final int DEV_ADD_APP_LIST = 3;
	static final int DEV_ADD_APP_LIST_FIRST = 4;
	private static final int DEV_SET_APP_LIST_ICON = 5;
	private static final int DEV_NONE_APP = 6;
	/**
	 * Posted by onPackageInstalled after it changes entries or the score.
	 */
	static final int DEV_UPDATE_UI = 7;
	static final int DEV_UPDATE_SCORE = 8;

	/**
	 * Group indices into childData, in the same order as the titles that initDataList adds.
	 * ScoreListTask passes them as arg1, and onPackageInstalled receives them as state and
	 * moveDown.
	 */
	static final int NORMAL_APP = 0;
	static final int SIGN_APP = 1;
	static final int NONE_EGG_APP = 2;

	/**
	 * Package names the local database records as installed; ScoreListTask appends to this list,
	 * so it must be emptied before another load.
	 */
	List dbInstalledAppList = new ArrayList();
	/**
	 * Package names of the non-system apps on the device, filled by ScoreListTask.
	 */
	List phoneInstalledAppList = new ArrayList();
	TextView tv_egg;
	/**
	 * Read by createContentView: blue, red and black pick their title backgrounds, and any other
	 * value falls back to green. It must not be null, because equals is called on it.
	 */
	public static String listSkin = "";
	/**
	 * Title text; when it is null, the default title is shown instead.
	 */
	public static String titleName;
	private DisplayUtil displayUtil = null;
	/**
	 * Counts parseResponse calls on this activity and drives its retry limit; nothing in this
	 * class resets it.
	 */
	int requestTimes = 0;

	/**
	 * 应用安装后回调此接口
	 */
	@Override
	public void onPackageInstalled(String pkgName, int state, int moveDown) {
		// The score update is posted for every callback, even when the lists are gone and nothing
		// else changes.
		sendOneMessage(DEV_UPDATE_SCORE);

		// A sign-in app makes the screen drop all entries and ask the server again, instead of
		// editing the lists locally.
		if (state == SIGN_APP) {
			LogUtil.d("DevFuns", "如果是签到分类的应用签到成功，重新请求一次服务器");
			clearAppData();
			new ScoreListTask(this).execute();
			return;
		}
		// An entry already in the NONE_EGG_APP group does not move: each entry in that group with
		// the same package gets signmark 3 in place.
		if (state == NONE_EGG_APP && groupData != null && groupData.size() > 0
				&& childData != null) {
			LogUtil.d("DevFuns", "应用安装之后回调此接口 包名：" + pkgName
					+ ",此应用重新获取积分成功");
			for (int j = 0; j < ((List) childData.get(state)).size(); j++) {
				if (((DevSoftModel) ((List) childData.get(state)).get(j))
						.getSoftPack().equals(pkgName)) {
					((DevSoftModel) ((List) childData.get(state)).get(j))
							.setSignmark(3);
				}
			}
			sendOneMessage(DEV_UPDATE_UI);
			return;
		}

		// A moveDown of -1 means there is no target group, so the entry stays where it is.
		if (groupData == null || groupData.size() <= 0 || childData == null
				|| moveDown == -1) {
			return;
		}
		LogUtil.d("DevFuns", "应用安装之后回调此接口 包名：" + pkgName + ",原先是哪个分类："
				+ state + ",要被转移到：" + moveDown + "分类");
		// 把此条目从原分类移到目标分类
		for (int index = 0; index < ((List) childData.get(state))
				.size(); index++) {
			DevSoftModel qmodel = ((DevSoftModel) ((List) childData
					.get(state)).get(index));
			if (qmodel.getSoftPack().equals(pkgName)) {

				// Moving into SIGN_APP resets signmark to 0, and moving into NONE_EGG_APP clears
				// signType and sets signmark 3. Moving into NORMAL_APP changes neither.
				switch (moveDown) {
				case SIGN_APP:
					qmodel.setSignmark(0);
					break;
				case NONE_EGG_APP:
					qmodel.setSignType(0);
					qmodel.setSignmark(3);
					break;

				}

				qmodel.setInstalled(1);

				// 目标分类的首条目ID为-1时先清空
				List moveList = (List) childData.get(moveDown);
				if (!moveList.isEmpty()
						&& ((DevSoftModel) moveList.get(0)).getSoftID() == -1) {
					moveList.clear();
				}
				((List) childData.get(moveDown)).add(qmodel);
				((List) childData.get(state)).remove(qmodel);

				// Example: with state 0, moveDown 2 and a match at index 3, that model is added to
				// group 2, removed from group 0, and one UI update is posted for the match.
				sendOneMessage(DEV_UPDATE_UI);
			}

		}
	}

	/**
	 * Replaces groupData and childData with fresh lists: three titles, the first two ending in the
	 * score text from ScoreUtil, and three empty child lists at matching indices. It also replaces
	 * both package lists, so a caller that wants to keep them, as ScoreListTask does on failure,
	 * must save them first.
	 */
	final void initDataList() {

		String scoreText = scoreUtil.getScoreText(context);

		// 对外体验分组标题
		groupData = new ArrayList();
		groupData.add("安装试玩获取" + scoreText);
		groupData.add("再次体验获取" + scoreText);
		groupData.add("曾下载过的");

		// 对外体验分组下的各条实体数据，每个分组一个列表
		childData = new ArrayList();
		childData.add(new ArrayList());
		childData.add(new ArrayList());
		childData.add(new ArrayList());

		phoneInstalledAppList = new ArrayList();
		dbInstalledAppList = new ArrayList();

	}

	/**
	 * Puts the package of each app in the database score list into WallCache.installedMap, with
	 * the package name as both key and value; parseResponse later gives these apps signmark 4. It
	 * runs in ScoreListTask's background work. Database errors and other errors are only logged,
	 * and nothing is added while the map is null.
	 */
	final void checkLocalAppScoreState() {
		try {
			List array = SoftDao.getInstance(context)
					.getScoreSoftList();
			if (array != null && array.size() > 0) {
				for (int i = 0; i < array.size(); i++) {
					String packageName = ((DevSoftModel) array.get(i))
							.getSoftPack();
					LogUtil.d("DevFuns",
							"未能成功获取积分的应用是：" + packageName + " appid:"
									+ ((DevSoftModel) array.get(i)).getSoftID());
					if (WallCache.installedMap != null) {
						WallCache.installedMap.put(packageName, packageName);
					}
				}
			}
		} catch (SQLiteException e) {
			LogUtil.e("DevFuns", e);
		} catch (Exception e) {
			LogUtil.e("DevFuns", e);
		}
	}

	/**
	 * Empties each group's child list in place, so any holder of childData sees the change, then
	 * notifies the adapter. It then swaps in new package lists and clears installedMap before a
	 * reload. It indexes childData by each group index, so childData needs at least as many lists
	 * as groupData has titles, which initDataList provides.
	 */
	private void clearAppData() {
		if (groupData != null && childData != null) {
			for (int i = 0; i < groupData.size(); i++) {
				if (childData.get(i) != null) {
					((List) childData.get(i)).clear();
				}

			}
		}
		if (baseAdapter != null) {
			baseAdapter.notifyDataSetChanged();
		}

		// Both branches end with a new empty list; clearing first also empties the old list for
		// any other holder of it.
		if (dbInstalledAppList != null && dbInstalledAppList.size() > 0) {
			dbInstalledAppList.clear();
			dbInstalledAppList = new ArrayList();
		} else {
			dbInstalledAppList = new ArrayList();
		}

		if (phoneInstalledAppList != null && phoneInstalledAppList.size() > 0) {
			phoneInstalledAppList.clear();
			phoneInstalledAppList = new ArrayList();
		} else {
			phoneInstalledAppList = new ArrayList();
		}

		if (WallCache.installedMap != null) {
			WallCache.installedMap.clear();
		}

	}

	/**
	 * Empties and then nulls every list, drops the adapter and clears installedMap. Afterwards
	 * onPackageInstalled returns early on its null checks.
	 */
	private void clearCache() {
		if (childData != null) {
			childData.clear();
			childData = null;
		}
		if (groupData != null) {
			groupData.clear();
			groupData = null;
		}
		if (baseAdapter != null) {
			baseAdapter = null;
		}
		if (dbInstalledAppList != null) {
			dbInstalledAppList.clear();
			dbInstalledAppList = null;
		}
		if (phoneInstalledAppList != null) {
			phoneInstalledAppList.clear();
			phoneInstalledAppList = null;
		}
		if (WallCache.installedMap != null
				&& WallCache.installedMap.size() > 0) {
			WallCache.installedMap.clear();
		}

	}

	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}

	/**
	 * Builds the whole screen in code. As its last steps it registers this activity for install
	 * callbacks and starts the first ScoreListTask, so it must run after initUtil. The views are
	 * tied together by the fixed IDs 90900 to 90904 through RelativeLayout rules, so each ID given
	 * to setId must match the one used in addRule.
	 */
	private RelativeLayout createContentView() {
		// 原始布局
		RelativeLayout la = new RelativeLayout(context);
		la.setBackgroundColor(Color.rgb(214, 214, 214));
		la.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// The title bar's 55 dip height, converted to pixels.
		int scoreWallTitleHeight = displayUtil.dipToPx(context, 55);

		// =========================形成标题
		RelativeLayout titleLay = new RelativeLayout(context);
		titleLay.setId(90900);
		Drawable dbg = null;
		if (listSkin.equals("blue")) {
			dbg = imageUtil.getDrawable(context, "ge_blue.9.png", null);
		} else if (listSkin.equals("red")) {
			dbg = imageUtil.getDrawable(context, "ge_red.9.png", null);
		} else if (listSkin.equals("black")) {
			dbg = imageUtil.getDrawable(context, "ge_black.9.png", null);
		} else {
			// 默认绿色皮肤
			dbg = imageUtil.getDrawable(context, "ge_green.9.png", null);
		}

		titleLay.setBackgroundDrawable(dbg);
		// 添加标题布局
		titleLay.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, scoreWallTitleHeight));
		la.addView(titleLay);

		// Title部分
		// 创建返回ImageView
		ImageView back = new ImageView(context);
		Drawable backUp = imageUtil.getDrawable(context, "ge_ret.png",
				null);
		Drawable backDown = imageUtil.getDrawable(context,
				"ge_ret_pressed.png", null);
		Drawable stateDra = imageUtil.stateDrawable(backDown, backUp);

		back.setImageDrawable(stateDra); // 背景图
		back.setId(90901);
		// The back button's 52 by 52 size and its padding of 20 are pixel values and are not
		// converted with dipToPx.
		back.setPadding(20, 20, 20, 20);
		RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(
				52, 52);
		bp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		back.setLayoutParams(bp);
		titleLay.addView(back);

		back.setOnClickListener(new FinishClickListener(this));

		// 创建线
		ImageView line = new ImageView(context);
		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Places the divider line just to the right of the back button, ID 90901.
		lineParams.addRule(RelativeLayout.RIGHT_OF, 90901);
		lineParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		line.setLayoutParams(lineParams);
		titleLay.addView(line);
		Drawable lineBg = imageUtil.getDrawable(context, "ge_line.png",
				null);
		line.setImageDrawable(lineBg);

		// 标题
		TextView title = new TextView(context);
		if (titleName != null) {
			title.setText(titleName);
		} else {
			title.setText("热门应用推荐");
		}

		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		title.setLayoutParams(titleParams);
		titleLay.addView(title);

		title.setOnLongClickListener(new DevLongClickListener(this));

		// 积分数值
		tv_egg = new TextView(context);
		tv_egg.setId(90902);
		// The score is read once, when the view is built.
		int score = scoreUtil.getScore(context);
		tv_egg.setText(String.valueOf(score));
		tv_egg.setTextColor(Color.WHITE);
		tv_egg.setTextSize(14);
		RelativeLayout.LayoutParams eggParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		eggParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		eggParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		eggParams.rightMargin = displayUtil.dipToPx(context, 20);// 距离右部20个dip
		tv_egg.setLayoutParams(eggParams);
		titleLay.addView(tv_egg);

		// 积分图标
		ImageView money = new ImageView(context);
		Bitmap moneyImg = imageUtil.getBitmap(context, "ge_money.png",
				null);
		money.setImageBitmap(moneyImg);
		RelativeLayout.LayoutParams moneyParams = new RelativeLayout.LayoutParams(
				moneyImg.getWidth(), moneyImg.getHeight());
		moneyParams.rightMargin = displayUtil.dipToPx(context, 5);// 距离右部5个dip
		moneyParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		moneyParams
				.addRule(RelativeLayout.LEFT_OF, 90902);
		money.setLayoutParams(moneyParams);
		titleLay.addView(money);

		// 创建列表
		listView = new ExpandableListView(context);
		listView.setVisibility(View.VISIBLE);

		listView.setId(90903);
		listView.setCacheColorHint(Color.WHITE);
		listView.setDivider(null);
		listView.setChildDivider(null);
		listView.setGroupIndicator(null);

		listView.setFadingEdgeLength(displayUtil.dipToPx(context, 15));
		listView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE
				| ViewGroup.PERSISTENT_SCROLLING_CACHE);
		listView.setVerticalScrollBarEnabled(false);

		RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// The list starts below the title bar, ID 90900, and fills the rest of the screen.
		listViewParams.addRule(RelativeLayout.BELOW, 90900);
		la.addView(listView, listViewParams);
		listView.setOnItemClickListener(new ItemClickListener(this));
		// Builds a new adapter on the current groupData and childData, replacing the one made in
		// initUtil.
		baseAdapter = new DevWallExpandableAdapter(context,
				groupData, childData);

		progress = new ProgressBar(context);
		progress.setId(90904);

		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		// The spinner is added after the list, so it draws centered on top of it.
		la.addView(progress, progressParams);
		// With the integral-wall score flag off, the score text and its icon are hidden.
		if (!DevInstance.isDevOpenIntegralWallScore) {
			tv_egg.setVisibility(View.GONE);
			money.setVisibility(View.GONE);
		}
		// 注册应用安装回调
		if (DevPkgListListenerManager.geListListenerManager != null) {
			// The listener is registered only when the manager exists; finish removes it again.
			DevPkgListListenerManager.geListListenerManager
					.addListener(this);
		}

		// The first load starts after every view exists, because its messages target the views
		// built above.
		new ScoreListTask(this).execute();

		return la;
	}

	ScoreUtil scoreUtil = null;
	ImageUtil imageUtil = null;

	/**
	 * Sets context, the utility singletons, uiHandler and empty data lists. createContentView
	 * depends on all of them, so onCreate calls this first.
	 */
	private void initUtil() {
		context = this;
		imageUtil = ImageUtil.getInstance();
		displayUtil = DisplayUtil.getInstance();
		scoreUtil = ScoreUtil.getInstance(context);

		uiHandler = new UiHandler(this);
		initDataList();
		baseAdapter = new DevWallExpandableAdapter(context,
				groupData, childData);

	}

	/**
	 * Unbinds the notification service connection and clears the field, so a second call only logs
	 * that the connection is null. If unbinding throws, the failure is logged and the field keeps
	 * its value.
	 */
	private void unbind() {

		if (NotifyServiceUtil.connection != null) {
			try {
				LogUtil.d("GENotifiDownLoader", "unbindService");
				unbindService(NotifyServiceUtil.connection);
				NotifyServiceUtil.connection = null;
			} catch (Exception e) {
				LogUtil.w("DevFuns", "unbind >" + e.getMessage());
			}
		} else {
			LogUtil.d("GENotifiDownLoader", "conn is null >>"
					+ NotifyServiceUtil.connection);
		}
	}

	@Override
	public void finish() {
		// Unbinding, leaving the package-installed listeners and cache clearing run before
		// super.finish(). They check for null, so a repeat call from onDestroy only logs.
		unbind();
		if (DevPkgListListenerManager.geListListenerManager != null) {
			DevPkgListListenerManager.geListListenerManager.removeListener(this);
		}
		clearCache();
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUtil();

		setContentView(createContentView());
	}

	/**
	 * Back with no repeat finishes the screen. Every key returns false, so no key is reported as
	 * consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Does nothing while uiHandler is null, so any message sent before initUtil is dropped.
	 */
	final void sendOneMessage(int what) {
		if (uiHandler != null) {
			Message msg = uiHandler.obtainMessage();
			msg.what = what;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Used by ScoreListTask, with a DevSoftModel as obj and the target group index as arg1.
	 */
	final void sendOneMessage(int what, Object message, int arg1) {
		if (uiHandler != null) {
			Message msg = uiHandler.obtainMessage();
			msg.what = what;
			msg.obj = message;
			msg.arg1 = arg1;
			uiHandler.sendMessage(msg);
		}
	}
}
