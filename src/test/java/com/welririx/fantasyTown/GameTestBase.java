/*
 * Base class of the game's Robolectric tests. Before each test it resets the static state that
 * SFOnlineHelper and UmengUpdateAgent keep, lets a subclass prepare through beforeStart, then
 * takes MainActivity through its whole start; afterwards it destroys the activity. The static
 * helpers drive the paused main looper by hand, since posted work runs only when idle is called.
 * nativeLog reads the lines logged under the tag "game" as what the game was told. waitUntil polls
 * a condition while idling, and the other waits are built on it.
 */
package com.welririx.fantasyTown;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.GameServer;

/**
 * Starts MainActivity as the launcher does, on a mounted SD card with 1 GiB free, and reads what
 * the native stand-in was told (its log tag "game").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startGame() throws Exception {
		// Set before start so the activity finds a mounted card with room to spare; tests that
		// want less change it themselves.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setFreeMiB(1024);
		// This static state survives between tests, so it is reset each time: no signed-in user,
		// payments failing, no stored role data and no newer version on the update server.
		SFOnlineHelper.signInAs(null);
		SFOnlineHelper.setPays(false);
		SFOnlineHelper.data.clear();
		UmengUpdateAgent.serverHolds(0, null);
		// Runs after the resets and before start, so a subclass can change what MainActivity finds
		// when it starts, as UmengUpdateTest does with the update server.
		beforeStart();
		start();
	}

	/** What a test sets up before MainActivity starts. */
	protected void beforeStart() throws Exception {
	}

	protected void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopGame() {
		// Takes the activity through the rest of its lifecycle so its teardown finishes before the
		// next test builds a new one.
		controller.pause().stop().destroy();
	}

	/** The game's opening call: unpacks the data, makes the game's CopyFile and inits the SDK. */
	protected static void initGame() throws InterruptedException {
		unpackData();
		// Clears the log so a test's assertions see only lines from after the game was
		// initialized.
		ShadowLog.clear();
	}

	/** Inits and waits past the 100, as the unpack thread reports it before it stores that the data is in place. */
	protected static void unpackData() throws InterruptedException {
		FantasyTown.startSDKInitMSG();
		waitFor("nativeCopyFinish(100)");
		waitUntil("the unpack is stored", () -> !CopyFile.isNeedToCopy(CopyFile.DATA_COPY, RuntimeEnvironment.getApplication()));
	}

	protected static void setFreeMiB(int mib) {
		// With 4096-byte blocks, 256 blocks make one MiB, so 1024 MiB gives 262144 blocks; the
		// total, free and available counts are all set to that value.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mib * 256, mib * 256, mib * 256);
	}

	protected static void idle() {
		// Runs every task on the main looper, including those that other threads have posted up to
		// this point.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static List<String> nativeLog() {
		// Keeps only the messages, in the order they were logged.
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Fills bytes at random and starts the file host on this machine with them as name. */
	public static GameServer serve(String name, byte[] bytes) throws IOException {
		File www = Files.createTempDirectory("www").toFile();
		// The fixed seed gives the same bytes on every run. They are written into the caller's
		// array, so the caller can compare what arrives with what was served.
		new Random(7).nextBytes(bytes);
		Files.write(new File(www, name).toPath(), bytes);
		// Serves the temporary folder; callers read the port back from port() to build their urls.
		return new GameServer(0, www);
	}

	/** Runs the UI thread's messages until the game has been told line, for up to 10 s. */
	protected static void waitFor(final String line) throws InterruptedException {
		waitUntil("the game is told " + line, () -> nativeLog().contains(line));
	}

	/** Runs the UI thread's messages until done, for up to 10 s. */
	public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
		// 500 rounds of at least 20 ms give the 10 s bound. The condition is checked after each
		// idle, so a condition that is already true returns without sleeping.
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// The failure message lists everything the game was told, which shows how far it got.
		fail("timed out waiting until " + what + "; the game was told " + nativeLog());
	}
}
