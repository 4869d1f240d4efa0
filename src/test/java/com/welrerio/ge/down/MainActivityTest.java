/*
 * Runs MainActivity together with a DownService bound by hand. open writes a seeded random payload
 * under mpk/313750 and starts StubServer with a cap on each response. It then registers the
 * service's binder, so the activity's bind returns this same instance. Tests queue downloads by
 * typing an id and title and clicking, then idle until the log or speed view shows the expected
 * text. Results are checked against the saved file and against stored positions: indices 0 to 2
 * hold the three parts and index 10 holds the state.
 */
package com.welrerio.ge.down;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Process;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrerio.ge.adapter.DownloadAPKThreadDBAdapter;
import com.welrerio.ge.service.DownService;
import com.welrerio.ge.util.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;

import stubs.StubServer;

/**
 * The download screen with its bound DownService, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private byte[] payload;
	private StubServer server;
	private DownService service;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * Serves size random bytes at the app's link (none: nothing there), at most rate bytes a
	 * second a response, and opens the screen bound to its service as Android would.
	 */
	private void open(int size, long rate) throws Exception {
		File root = folder.newFolder();
		if (size > 0) {
			payload = new byte[size];
			// Seeding with size makes the same size give the same bytes on every run.
			new Random(size).nextBytes(payload);
			File served = new File(root, "mpk/313750");
			served.getParentFile().mkdirs();
			Files.write(served.toPath(), payload);
		}
		server = new StubServer(root, rate).proxy();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(DownService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownService.class),
				service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// This idle lets the service connection run, so activity.downService is already set when a
		// test clicks.
		shadowOf(getMainLooper()).idle();
	}

	@After
	public void close() {
		// server is null when open never ran, as in cancelBeforeTheServiceConnectsDoesNothing, so
		// there is no service to destroy.
		if (server != null) {
			server.stop();
			service.onDestroy();
		}
	}

	private void download(String id, String title) {
		((EditText) activity.findViewById(R.id.title)).setText(title);
		((EditText) activity.findViewById(R.id.url)).setText(id);
		activity.findViewById(R.id.button1).performClick();
	}

	private String log() {
		return ((TextView) activity.findViewById(R.id.mess)).getText().toString();
	}

	private void await(String text) throws InterruptedException {
		awaitShown(R.id.mess, text);
	}

	/**
	 * Idles until the view's text holds text ("": any text), or fails after 30 s.
	 */
	private void awaitShown(int id, String text) throws InterruptedException {
		TextView view = activity.findViewById(id);
		long deadline = System.currentTimeMillis() + 30000;
		// The empty-text check comes first because every string contains "", so awaiting "" waits
		// until the view shows anything.
		while (view.getText().length() == 0 || !view.getText().toString().contains(text)) {
			// The failure message includes the log, so a timeout shows how far the downloads got.
			assertTrue("waited for " + text + " in\n" + log(), System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
	}

	private byte[] saved(String id, String title) throws Exception {
		// For example, id 12 with title game reads 12_game12.apk.
		return Files.readAllBytes(new File(Constants.FILE_DOWNLOAD_PATH, id + "_" + title + id + ".apk").toPath());
	}

	private long[] stored(String id) {
		// A separate adapter reads the rows the service stored; the adapter test shows that
		// reading a missing id inserts a zeroed row.
		DownloadAPKThreadDBAdapter adapter = new DownloadAPKThreadDBAdapter(activity);
		adapter.open();
		long[] position = adapter.getDownloadPositionById(id, DownloadAPKThreadDBAdapter.DATA_TYPE_MPK);
		adapter.close();
		return position;
	}

	@Test
	public void opensBoundWithMenuAndClosesTheProcess() throws Exception {
		open(0, 0);
		assertNotNull(activity.findViewById(R.id.title));
		assertNotNull(activity.findViewById(R.id.cancel));
		assertNotNull(activity.findViewById(R.id.down_speed));
		assertEquals(DownService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(activity.downService == service);
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));

		// recreate must keep the process alive and rebind to the same service; only destroy kills
		// it, as ShadowProcess records.
		controller.recreate();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		activity = controller.get();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.downService == service);
		controller.destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void cancelBeforeTheServiceConnectsDoesNothing() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownService.class));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.cancel).performClick();
		assertNull(activity.downService);
	}

	@Test
	public void downloadsTheServedBytes() throws Exception {
		// With no cap, 96 KiB finishes in one space, and the log must match line for line.
		open(96 * 1024, 0);
		download("12", "game");
		await("game12 下载完成");
		assertEquals("game12 成功加入下载队列\ngame12 被分配到到 1 下载空间\n1 号下载空间，下载元素 : game12 开始！\ngame12 下载完成\n", log());
		assertArrayEquals(payload, saved("12", "game"));
		ProgressBar bar = activity.findViewById(R.id.pb_downloadbar);
		assertEquals(payload.length, bar.getMax());
		assertEquals(payload.length, bar.getProgress());
		// round(98304) gives 96.0K for both the fetched and the total bytes.
		assertTrue(((TextView) activity.findViewById(R.id.down_speed)).getText().toString().endsWith("96.0K/96.0K"));
	}

	@Test
	public void aDownloadBeyondTheSpacesWaitsForOneToFree() throws Exception {
		// At 64 KiB a second per response, the first two downloads stay busy, so w23 is logged as
		// queued but has no assignment line yet.
		open(64 * 1024, 64 * 1024);
		download("21", "w");
		download("22", "w");
		download("23", "w");
		shadowOf(getMainLooper()).idle();
		assertTrue(log().contains("w23 成功加入下载队列"));
		assertFalse(log().contains("w23 被分配到到"));

		await("w23 下载完成");
		String log = log();
		// w23 is assigned only after some earlier download's completion line has appeared.
		assertTrue(log, log.indexOf("w23 被分配到到") > log.indexOf(" 下载完成"));
		assertArrayEquals(payload, saved("23", "w"));
	}

	@Test
	public void refusesAnIdThatIsDownloadingOrWaiting() throws Exception {
		// Repeats of 31 and 33 are refused while 31 is downloading and 33 is waiting, but 32's
		// first request is not.
		open(64 * 1024, 64 * 1024);
		download("31", "r");
		download("31", "r");
		download("32", "r");
		download("33", "r");
		download("33", "r");
		shadowOf(getMainLooper()).idle();
		assertTrue(log().contains("r31  正在下载，无须添加"));
		assertTrue(log().contains("r33  正在下载，无须添加"));
		assertFalse(log().contains("r32  正在下载"));
		await("r33 下载完成");
	}

	@Test
	public void cancelStopsEveryDownloadAndKeepsItsProgress() throws Exception {
		// At 32 KiB a second per response, each 64 KiB part takes about two seconds, so a cancel
		// after the first speed text lands mid-download.
		open(192 * 1024, 32 * 1024);
		download("41", "c");
		download("42", "c");
		awaitShown(R.id.down_speed, "");
		activity.findViewById(R.id.cancel).performClick();
		shadowOf(getMainLooper()).idle();

		assertTrue(log().contains("1 号下载空间，暂停下载元素：c41\n   下载服务还有下载任务：false\n"));
		assertTrue(log().contains("2 号下载空间，暂停下载元素：c42\n   下载服务还有下载任务：false\n"));
		assertFalse(service.isDownServiceDowning());
		long[] position = stored("41");
		// The three parts' positions add up to strictly more than 0 and less than the payload, and
		// the state is not FINISH.
		long fetched = position[0] + position[1] + position[2];
		assertTrue(fetched > 0 && fetched < payload.length);
		assertTrue(position[10] != DownloadAPKThreadDBAdapter.FINISH);
	}

	@Test
	public void theSameIdAfterACancelGoesOnFromTheStoredPositions() throws Exception {
		open(192 * 1024, 32 * 1024);
		download("51", "s");
		awaitShown(R.id.down_speed, "");
		activity.findViewById(R.id.cancel).performClick();
		// The sleep gives the threads time to see the cancel and store their last reads before the
		// positions are read.
		Thread.sleep(300);
		long[] position = stored("51");
		assertTrue(position[0] > 0);

		// Cleared so the asserts below see only the Range headers of the resumed run.
		server.requests.clear();
		download("51", "s");
		await("s51 下载完成");
		// For example, 196608 bytes give part 65536; with position[1] at 20000, the second part
		// resumes at bytes=85536-131071.
		int part = payload.length / 3;
		assertTrue(server.requests.toString(), server.requests.contains("GET /mpk/313750 bytes=" + position[0] + "-" + (part - 1)));
		assertTrue(server.requests.contains("GET /mpk/313750 bytes=" + (part + position[1]) + "-" + (2 * part - 1)));
		assertArrayEquals(payload, saved("51", "s"));
	}

	@Test
	public void aFailingLinkLogsItsErrorCode() throws Exception {
		// Size 0 serves nothing at the link, so the fetch gets a failing status and the log shows
		// ERROR_HTTP.
		open(0, 0);
		download("61", "e");
		await("e61 下失败，错误类型为: " + DownService.ERROR_HTTP + "\n");
		assertFalse(service.isDownServiceDowning());
	}

	@Test
	public void roundFormatsBytesAsKOrM() {
		// 2048 gives 2.0K; 3145728 is 3 × 1048576 and gives 3.00M; 512 gives .5K with no leading
		// zero; 0 gives an empty string.
		assertEquals("2.0K", MainActivity.round(2048));
		assertEquals("3.00M", MainActivity.round(3145728));
		assertEquals(".5K", MainActivity.round(512));
		assertEquals("", MainActivity.round(0));
	}
}
