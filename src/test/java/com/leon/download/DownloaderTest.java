/*
 * Runs Downloader end to end against a GameServer on this machine that serves 300 KiB of seeded
 * random bytes. Progress reaches the test as messages on the main looper, and the handler adds up
 * their arg1 values. Every wait must therefore idle that looper before the count can move. The
 * tests cover a whole download, a pause followed by a resume from the saved rows, and a start that
 * fails.
 */
package com.leon.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welririx.fantasyTown.GameTestBase;

import stubs.GameServer;

/** Downloads from the file host stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private GameServer server;
	/**
	 * GameTestBase.serve fills it in place, so afterwards it holds exactly the bytes the server
	 * hands out.
	 */
	private byte[] source = new byte[300 * 1024];
	private String url;
	private File local;
	private int received;
	/**
	 * Runs only when the main looper is idled, so received counts the messages processed so far,
	 * not everything the threads have sent.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			received += msg.arg1;
		}
	};

	@Before
	public void serve() throws Exception {
		server = GameTestBase.serve("big.bin", source);
		url = "http://127.0.0.1:" + server.port() + "/big.bin";
		local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "big.bin");
	}

	@After
	public void stop() {
		server.stop();
	}

	private Downloader downloader() {
		Context context = RuntimeEnvironment.getApplication();
		// Three threads share the download, which is saved as big.bin in the app's files
		// directory.
		return new Downloader(url, local.getName(), 3, context, handler);
	}

	private void waitUntilReceived(int bytes) throws InterruptedException {
		GameTestBase.waitUntil(bytes + " bytes are received", () -> received >= bytes);
		// The equality check follows the wait for at least that many bytes, so bytes reported
		// twice fail the test instead of passing.
		assertEquals(bytes, received);
	}

	@Test
	public void threeThreadsDownloadTheWholeFile() throws Exception {
		Downloader downloader = downloader();
		LoadInfo info = downloader.getDownloaderInfors();
		assertEquals(source.length, info.getFileSize());
		assertEquals(0, info.getCompleteSize());
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(DownloadDBHelper.DOWNLOAD_DATA_FILE_NAME).isFile());
		downloader.download();
		waitUntilReceived(source.length);
		assertArrayEquals(source, Files.readAllBytes(local.toPath()));
		downloader.delete(url);
	}

	@Test
	public void aPausedDownloadResumesWhereItStopped() throws Exception {
		Downloader first = downloader();
		first.getDownloaderInfors();
		first.download();
		first.pause();
		// Starts at -1 so the loop runs at least once. It ends when 300 ms of idling adds nothing,
		// that is once the paused threads have stopped reporting.
		int seen = -1;
		while (seen != received) {
			seen = received;
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Some bytes arrive before the pause takes hold, so the count must lie strictly between
		// zero and the whole file.
		assertTrue("paused at " + received, received > 0 && received < source.length);

		Downloader again = downloader();
		LoadInfo info = again.getDownloaderInfors();
		assertEquals(source.length, info.getFileSize());
		// The second Downloader reads the saved rows, so its completed size must equal what the
		// first one reported before it paused: every reported byte was also saved.
		assertEquals(received, info.getCompleteSize());
		again.download();
		waitUntilReceived(source.length);
		assertArrayEquals(source, Files.readAllBytes(local.toPath()));
		again.delete(url);
	}

	@Test
	public void aDownloadThatCannotStartSavesNothing() {
		// This url is not the one being served, and the test expects getDownloaderInfors to give
		// null.
		url = "http://127.0.0.1:9/big.bin";
		assertNull(downloader().getDownloaderInfors());
		// nothing was saved, so the next try starts afresh too
		assertNull(downloader().getDownloaderInfors());
	}
}
