package cn.melvono.vip.feng.ui;

/**
 * Set by the host app before it starts the score wall.
 */
public class DevInstance {
	/**
	 * The developer id that the wall runs under.
	 */
	public static String DEVUID = null;
	/**
	 * Whether the wall shows the score and its icon.
	 */
	public static boolean isDevOpenIntegralWallScore = false;
}
