/*
 * Holds a process-wide list of walls, reached through geListListenerManager, and sends each
 * install event to them in the order they registered.
 */
package cn.melvono.vip.feng.ui.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands package-installed events to every score wall that registered.
 */
public class DevPkgListListenerManager {
	public static DevPkgListListenerManager geListListenerManager = new DevPkgListListenerManager();

	/**
	 * Duplicates are kept: a wall added twice is told twice, and one remove call drops only one
	 * copy.
	 */
	private final List listeners = new ArrayList();

	public synchronized void addListener(DevScoreWallListListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(DevScoreWallListListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Call on the UI thread: the walls change their lists directly.
	 */
	public synchronized void notifyPackageInstalled(String pkgName, int state, int moveDown) {
		// The lock stays held while the callbacks run, so another thread that tries to add or
		// remove a listener waits until the loop ends.
		for (int i = 0; i < listeners.size(); i++) {
			((DevScoreWallListListener) listeners.get(i)).onPackageInstalled(pkgName, state, moveDown);
		}
	}
}
