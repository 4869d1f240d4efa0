/*
 * Exercises the per-id rows of DownloadAPKThreadDBAdapter. Each row holds eleven longs: positions
 * by part index and, at index 10, a state. A FileDownloadThread that is never started serves as
 * the thread whose cancel state the adapter consults.
 */
package com.welrerio.ge.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrerio.ge.bean.DownBean;
import com.welrerio.ge.util.FileDownloadThread;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadAPKThreadDBAdapterTest {
	private static final String TYPE = DownloadAPKThreadDBAdapter.DATA_TYPE_MPK;
	private DownloadAPKThreadDBAdapter adapter;
	private FileDownloadThread thread;

	@Before
	public void open() {
		adapter = new DownloadAPKThreadDBAdapter(RuntimeEnvironment.getApplication());
		adapter.open();
		thread = new FileDownloadThread(adapter, new DownBean(), new File("unused"), 0, 0, 0, 0);
	}

	@After
	public void close() {
		adapter.close();
	}

	@Test
	public void aMissingRowIsInsertedWithNoProgress() {
		assertFalse(adapter.isExist("7", TYPE));
		// Reading a missing id inserts a zeroed row, and that row survives close and reopen.
		assertArrayEquals(new long[11], adapter.getDownloadPositionById("7", TYPE));
		assertTrue(adapter.isExist("7", TYPE));
		adapter.close();
		adapter.open();
		assertTrue(adapter.isExist("7", TYPE));
	}

	@Test
	public void updateAddsTheNewBytesAndZeroesThemUnlessCancelled() {
		adapter.getDownloadPositionById("7", TYPE);
		long[] progress = { 4096 };
		// 4096 then 1024 on part 1 add up to 5120; each call zeroes progress[0] so the caller's
		// bytes are not counted twice.
		assertTrue(adapter.updateThreadData(progress, "7", TYPE, 1, thread));
		assertEquals(0, progress[0]);
		progress[0] = 1024;
		adapter.updateThreadData(progress, "7", TYPE, 1, thread);
		assertEquals(5120, adapter.getDownloadPositionById("7", TYPE)[1]);

		// resetThreadData sets part 1 to exactly 100 instead of adding to it.
		assertTrue(adapter.resetThreadData(100, "7", TYPE, 1, thread));
		assertEquals(100, adapter.getDownloadPositionById("7", TYPE)[1]);

		// Once the thread is cancelled, update and reset both return false and store nothing,
		// though update still zeroes progress.
		thread.cancel();
		progress[0] = 512;
		assertFalse(adapter.updateThreadData(progress, "7", TYPE, 1, thread));
		assertEquals(0, progress[0]);
		assertFalse(adapter.resetThreadData(0, "7", TYPE, 1, thread));
		assertEquals(100, adapter.getDownloadPositionById("7", TYPE)[1]);
	}

	@Test
	public void resetDataZeroesPositionsAndState() {
		adapter.getDownloadPositionById("8", TYPE);
		adapter.updateThreadData(new long[] { 300 }, "8", TYPE, 0, thread);
		// resetData clears the state at index 10 together with every position.
		adapter.updateThreadState(DownloadAPKThreadDBAdapter.FINISH, "8", TYPE);
		assertEquals(DownloadAPKThreadDBAdapter.FINISH, adapter.getDownloadPositionById("8", TYPE)[10]);
		adapter.resetData("8", TYPE);
		assertArrayEquals(new long[11], adapter.getDownloadPositionById("8", TYPE));
	}
}
