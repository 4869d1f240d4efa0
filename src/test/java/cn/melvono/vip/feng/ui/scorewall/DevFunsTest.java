/*
 * Each test sets the static fields that DevFuns reads, builds the activity through Robolectric and
 * waits in awaitLoad for the fetched page to fill childData. serve chooses the page: either the
 * stubs folder or a single JSON string written to a temp folder as scorewall.json. The After hook
 * stops whichever server ran. installOnPhone and a soft_info row mark apps as present, and the
 * tests show that such apps land in the third group. The server's request log exposes retries and
 * refetches.
 */
package cn.melvono.vip.feng.ui.scorewall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melvono.vip.feng.db.SoftDao;
import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.ui.utils.DevPkgListListenerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * The score wall as a host app starts it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DevFunsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by serve and stopped after every test, so only one server is live per test.
	 */
	private StubServer server;

	/**
	 * Serves the folder (null: stubs/ with its scorewall.json) at most rate bytes a second.
	 */
	private void serve(File root, long rate) throws Exception {
		server = new StubServer(root == null ? new File("stubs") : root, rate).proxy();
	}

	/**
	 * Serves one page as scorewall.json.
	 */
	private void serve(String page) throws Exception {
		File root = folder.newFolder();
		// The page is written as UTF-8 and served with no rate cap.
		Files.write(new File(root, "scorewall.json").toPath(), page.getBytes("UTF-8"));
		serve(root, 0);
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private static void installOnPhone(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Robolectric's package manager then reports the package as installed; the tests show the
		// wall sorts such apps into group 2.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private DevFuns open(String skin, String title, boolean score) {
		// All four are static, so every open sets each of them rather than inheriting values from
		// an earlier open.
		DevInstance.DEVUID = "8866";
		DevInstance.isDevOpenIntegralWallScore = score;
		DevFuns.listSkin = skin;
		DevFuns.titleName = title;
		return Robolectric.buildActivity(DevFuns.class,
				new Intent(RuntimeEnvironment.getApplication(), DevFuns.class)).setup().get();
	}

	/**
	 * Idles until the progress hides after a load.
	 */
	private static void awaitLoad(DevFuns wall) throws InterruptedException {
		// Twenty-second ceiling; the assert fails the test instead of looping forever if the
		// progress never hides.
		long deadline = System.currentTimeMillis() + 20000;
		// The first idle runs what setup posted, which may already hide the progress before the
		// loop starts.
		shadowOf(getMainLooper()).idle();
		while (wall.progress.getVisibility() == View.VISIBLE) {
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
	}

	/**
	 * Collects package names of one group in childData order, so tests can compare toString output
	 * such as [a, b].
	 */
	private static List names(DevFuns wall, int group) {
		List names = new ArrayList();
		for (Object soft : (List) wall.childData.get(group)) {
			names.add(((DevSoftModel) soft).getSoftPack());
		}
		return names;
	}

	private static ViewGroup titleBar(DevFuns wall) {
		return wall.findViewById(90900);
	}

	@Test
	public void opensWithItsTitleBar() throws Exception {
		// At 1000 bytes a second the page arrives slowly, so the progress is still VISIBLE when
		// checked right after open.
		serve(null, 1000);
		DevFuns wall = open("", null, false);
		// Child 2 of the title bar holds the title; a null titleName shows the default text.
		assertEquals("热门应用推荐", ((TextView) titleBar(wall).getChildAt(2)).getText().toString());
		assertEquals(View.GONE, wall.tv_egg.getVisibility());
		assertEquals(View.GONE, titleBar(wall).getChildAt(4).getVisibility());
		assertEquals(View.VISIBLE, wall.progress.getVisibility());
		awaitLoad(wall);

		// Score 40 is stored before the second open; with score true, tv_egg shows it.
		RuntimeEnvironment.getApplication().getSharedPreferences("spname", 0).edit().putInt("score", 40).commit();
		DevFuns blue = open("blue", "应用推荐", true);
		assertEquals("应用推荐", ((TextView) titleBar(blue).getChildAt(2)).getText().toString());
		assertEquals(View.VISIBLE, blue.tv_egg.getVisibility());
		assertEquals("40", blue.tv_egg.getText().toString());
		// OR-ing 0xff000000 forces full alpha so only the RGB of the first pixel is compared; the
		// blue skin gives rgb(30, 90, 180).
		assertEquals(Color.rgb(30, 90, 180),
				((BitmapDrawable) titleBar(blue).getBackground()).getBitmap().getPixel(0, 0) | 0xff000000);
		awaitLoad(blue);
	}

	@Test
	public void loadsThePageIntoItsGroups() throws Exception {
		serve(null, 0);
		installOnPhone("com.example.weather");
		DevFuns wall = open("", null, false);
		awaitLoad(wall);
		// From the stubs page, runner goes to group 0 and sign to group 1; notes and the installed
		// weather go to group 2.
		assertEquals("[com.example.runner]", names(wall, 0).toString());
		assertEquals("[com.example.sign]", names(wall, 1).toString());
		assertEquals("[com.example.notes, com.example.weather]", names(wall, 2).toString());
		assertEquals(3, wall.listView.getExpandableListAdapter().getGroupCount());
		assertEquals("安装试玩获取金币", wall.listView.getExpandableListAdapter().getGroup(0));
		assertEquals(2, wall.listView.getExpandableListAdapter().getChildrenCount(2));
	}

	@Test
	public void aPageThatLoadsOnTheRetryIsShownWithTheInstalledApps() throws Exception {
		serve(null, 0);
		// One request is refused, yet the page still loads: the log holds two requests, showing
		// the wall asked again.
		server.refuse.set(1);
		installOnPhone("com.example.weather");
		DevFuns wall = open("", null, false);
		awaitLoad(wall);
		assertEquals(2, server.requests.size());
		assertEquals("[com.example.notes, com.example.weather]", names(wall, 2).toString());
		assertEquals(3, wall.listView.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aFailedPageIsAskedThreeTimesAndShowsNoList() throws Exception {
		// With status 0 the wall asks three times in all and leaves the list adapter null.
		serve("{\"status\": 0}");
		DevFuns wall = open("", null, false);
		awaitLoad(wall);
		assertEquals(3, server.requests.size());
		assertTrue(server.requests.get(0).startsWith("GET /scorewall.json"));
		assertNull(wall.listView.getExpandableListAdapter());
	}

	@Test
	public void anInstalledAppMovesOrTheSignGroupIsFetchedAgain() throws Exception {
		serve(null, 0);
		DevFuns closed = open("", null, false);
		awaitLoad(closed);
		// The first wall finishes before the second opens; the check on its childData at the end
		// shows it is cleared even while another wall is live.
		closed.finish();
		DevFuns wall = open("", null, true);
		awaitLoad(wall);
		RuntimeEnvironment.getApplication().getSharedPreferences("spname", 0).edit().putInt("score", 70).commit();

		// With group arguments 0 and 2, runner moves from group 0 to group 2 once the looper runs,
		// and tv_egg rereads the stored score 70.
		DevPkgListListenerManager.geListListenerManager.notifyPackageInstalled("com.example.runner", 0, 2);
		shadowOf(getMainLooper()).idle();
		assertFalse(names(wall, 0).contains("com.example.runner"));
		assertTrue(names(wall, 2).contains("com.example.runner"));
		assertEquals("70", wall.tv_egg.getText().toString());

		int requests = server.requests.size();
		// A target of -1 empties the sign group at once without idling; the refetch that follows
		// shows up as new requests and restores it.
		DevPkgListListenerManager.geListListenerManager.notifyPackageInstalled("com.example.sign", 1, -1);
		assertEquals("[]", names(wall, 1).toString());
		awaitLoad(wall);
		assertTrue(server.requests.size() > requests);
		assertEquals("[com.example.sign]", names(wall, 1).toString());
		assertNull(closed.childData);
	}

	@Test
	public void backFinishesAndClearsTheLists() throws Exception {
		serve(null, 0);
		DevFuns wall = open("", null, false);
		awaitLoad(wall);
		// The first event has repeat count 1 and does not finish; only the second, with repeat 0,
		// finishes and clears childData.
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		assertFalse(wall.isFinishing());
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wall.isFinishing());
		assertNull(wall.childData);

		DevFuns other = open("", null, false);
		awaitLoad(other);
		// Clicking child 0 of the title bar finishes the wall too.
		titleBar(other).getChildAt(0).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void aLongPressOnTheTitleShowsTheDeveloperId() throws Exception {
		serve(null, 0);
		DevFuns wall = open("", null, false);
		// The long press is consumed, and the toast it raises contains DEVUID.
		assertTrue(titleBar(wall).getChildAt(2).performLongClick());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("8866"));
		awaitLoad(wall);
	}

	@Test
	public void groupingRules() throws Exception {
		// Fields shared by every entry; only appid, packagename, onlinestatus, install and
		// signcontrol vary between the four.
		String app = "\"download\": \"d\", \"logo\": \"l\", \"title\": \"t\", \"recommend\": \"r\", \"sendtype\": \"s\", \"egg\": 1, ";
		serve("{\"status\": 1, \"data\": {"
				+ "\"1\": {" + app + "\"appid\": 1, \"packagename\": \"off.sign\", \"onlinestatus\": 0, \"install\": 1, \"signcontrol\": 1},"
				+ "\"2\": {" + app + "\"appid\": 2, \"packagename\": \"off.plain\", \"onlinestatus\": 0, \"install\": 1},"
				+ "\"3\": {" + app + "\"appid\": 3, \"packagename\": \"on.control2\", \"install\": 1, \"signcontrol\": 2},"
				+ "\"4\": {" + app + "\"appid\": 4, \"packagename\": \"in.db\", \"install\": 0}}}");
		SoftDao dao = SoftDao.getInstance(RuntimeEnvironment.getApplication());
		// This row marks in.db installed even though the page says install 0 and the phone lacks
		// it, so it lands in group 2.
		dao.getWritableDatabase().execSQL("insert into soft_info (appid, packagename, installed) values (?, ?, 1)",
				new Object[] { 4, "in.db" });
		dao.close();
		DevFuns wall = open("", null, false);
		awaitLoad(wall);
		// off.sign, offline with signcontrol 1, goes to group 1, while off.plain and on.control2
		// land in no group; the adapter is set even though group 0 is empty.
		assertEquals("[]", names(wall, 0).toString());
		assertEquals("[off.sign]", names(wall, 1).toString());
		assertEquals("[in.db]", names(wall, 2).toString());
		assertTrue(wall.listView.getExpandableListAdapter() != null);
	}
}
