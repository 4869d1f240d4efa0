package cn.melvono.vip.feng.ui.utils;

/**
 * A score wall that follows app installs.
 */
public interface DevScoreWallListListener {
	/**
	 * state: the group the app stands in; moveDown: the group it moves to, or -1 for none.
	 */
	void onPackageInstalled(String pkgName, int state, int moveDown);
}
