/*
 * down and wall print results instead of asserting. down writes random bytes for StubServer to
 * serve and binds a DownService by hand. It then queues each id through the download screen and
 * polls until the service reports it is idle. wall sets the static fields DevFuns reads and opens
 * the wall. It polls until one view hides, then prints the title bar and the list groups. Both
 * move the main looper only through idle, so UI updates posted from other threads appear only at
 * those points.
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;


import cn.melvono.vip.feng.model.DevSoftModel;
import cn.melvono.vip.feng.ui.DevInstance;
import cn.melvono.vip.feng.ui.scorewall.DevFuns;

import com.welrerio.ge.down.MainActivity;
import com.welrerio.ge.down.R;
import com.welrerio.ge.service.DownService;
import com.welrerio.ge.util.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The starts: each opens one screen under Robolectric as Android would, against the stand-in
 * server of stubs/, plays the host's and the user's part and prints what the screen shows.
 * mvn test -Dtest=Start#down -Dids=12,13 -Dtitle=game [-Dsize=bytes] [-Drate=bytes a second]
 * mvn test -Dtest=Start#wall -Duid=8866 [-Dskin=blue] [-Dtitle=...] [-Dscore=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * The sleep gives background threads time to post; idle then runs everything queued on the
	 * main looper.
	 */
	private static void idle() throws InterruptedException {
		Thread.sleep(100);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void down() throws Exception {
		File root = Files.createTempDirectory("down").toFile();
		// The bytes must sit at mpk/313750 under the root, because that is the path the app's
		// download requests ask for.
		File served = new File(root, "mpk/313750");
		served.getParentFile().mkdirs();
		// Integer.getInteger reads -Dsize as a system property and falls back to 1 MiB when it is
		// absent.
		byte[] payload = new byte[Integer.getInteger("size", 1024 * 1024)];
		new Random().nextBytes(payload);
		Files.write(served.toPath(), payload);
		// rate caps each response in bytes a second; the default is 256 KiB.
		StubServer server = new StubServer(root, Long.getLong("rate", 256 * 1024)).proxy();

		// Android's part: it creates the service and answers the activity's bind with its binder.
		Application app = RuntimeEnvironment.getApplication();
		DownService service = Robolectric.buildService(DownService.class).create().get();
		// Robolectric does not bind services by itself. This hands MainActivity's bindService the
		// binder of this same instance, so the loop below can poll it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownService.class),
				service.onBind(null));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();

		// Every id gets the same title, so saved files differ only by id: ids 12,13 with title
		// game give 12_game12.apk and 13_game13.apk.
		for (String id : System.getProperty("ids", "12").split(",")) {
			((EditText) activity.findViewById(R.id.title)).setText(System.getProperty("title", "game"));
			((EditText) activity.findViewById(R.id.url)).setText(id);
			activity.findViewById(R.id.button1).performClick();
		}
		// Waits at most ten minutes for isDownServiceDowning to turn false; the idle after the
		// loop flushes the last posted updates.
		long deadline = System.currentTimeMillis() + 600000;
		while (service.isDownServiceDowning() && System.currentTimeMillis() < deadline) {
			idle();
		}
		idle();

		ProgressBar bar = activity.findViewById(R.id.pb_downloadbar);
		System.out.println("---- log ----\n" + ((TextView) activity.findViewById(R.id.mess)).getText());
		System.out.println("---- speed: " + ((TextView) activity.findViewById(R.id.down_speed)).getText());
		System.out.println("---- bar: " + bar.getProgress() + " / " + bar.getMax());
		System.out.println("---- files in " + Constants.FILE_DOWNLOAD_PATH + " (served " + payload.length + " bytes)");
		// Lists everything in the shared folder, including files left by earlier runs.
		for (File file : new File(Constants.FILE_DOWNLOAD_PATH).listFiles()) {
			System.out.println(file.getName() + "  " + file.length() + " bytes");
		}
		// Nothing else tears these down, so the server and the service are stopped here.
		server.stop();
		service.onDestroy();
	}

	@Test
	public void wall() throws Exception {
		// Serves the stubs folder unchanged, including its scorewall.json.
		StubServer server = new StubServer(new File("stubs"), 0).proxy();
		// The host app's part: it sets the wall's fields, then starts it.
		DevInstance.DEVUID = System.getProperty("uid", "8866");
		// Boolean.getBoolean is true only for -Dscore=true; skin defaults to empty and title to
		// null.
		DevInstance.isDevOpenIntegralWallScore = Boolean.getBoolean("score");
		DevFuns.listSkin = System.getProperty("skin", "");
		DevFuns.titleName = System.getProperty("title");
		Application app = RuntimeEnvironment.getApplication();
		DevFuns wall = Robolectric.buildActivity(DevFuns.class, new Intent(app, DevFuns.class)).setup().get();

		long deadline = System.currentTimeMillis() + 60000;
		// Polls until view 90904 is no longer VISIBLE or a minute has passed.
		while (wall.findViewById(90904).getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
			idle();
		}
		idle();

		ViewGroup titleBar = wall.findViewById(90900);
		for (int i = 0; i < titleBar.getChildCount(); i++) {
			View view = titleBar.getChildAt(i);
			// Only visible TextViews are printed, so children of the bar that are GONE are
			// skipped.
			if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
				System.out.println("---- title bar: " + ((TextView) view).getText());
			}
		}
		// The adapter stays null when the page failed, as DevFunsTest asserts, hence the null
		// check in the loop condition.
		ExpandableListAdapter list = ((ExpandableListView) wall.findViewById(90903)).getExpandableListAdapter();
		System.out.println(list == null ? "---- no list" : "---- list");
		for (int g = 0; list != null && g < list.getGroupCount(); g++) {
			System.out.println(list.getGroup(g));
			for (int c = 0; c < list.getChildrenCount(g); c++) {
				// Each child is printed as name, comment and +score with its unit, followed by
				// getSoftBtnActi in brackets.
				DevSoftModel soft = (DevSoftModel) list.getChild(g, c);
				System.out.println("    " + soft.getSoftName() + "  " + soft.getSoftComm() + "  +" + soft.getSoftScore()
						+ soft.getSoftBtnUnit() + "  [" + soft.getSoftBtnActi() + "]");
			}
		}
		server.stop();
	}
}
