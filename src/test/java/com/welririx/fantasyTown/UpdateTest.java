/*
 * Robolectric tests of the game's update paths. They cover the URL check that decides whether a
 * downloaded libgame.so must be installed, the copy and reload of that library, the full-apk
 * download from a local GameServer behind a progress dialog, the SD-card space check, and the
 * helpers for assets, CRC-32 and the reload alert. The activity, serve, idle and setFreeMiB come
 * from GameTestBase, and the libgame.so on java.library.path plays the updated library.
 */
package com.welririx.fantasyTown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.example.hellojni.Crc32Util;
import com.example.hellojni.ElfUtil;
import com.example.hellojni.SoCrc32AsyncTask;
import com.example.hellojni.UpdateHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

public class UpdateTest extends GameTestBase {
	/**
	 * Assumes java.library.path names one directory that holds libgame.so; the file is resolved
	 * directly under that property's value.
	 */
	private static File nativeStandIn() {
		return new File(System.getProperty("java.library.path"), "libgame.so");
	}

	@Test
	public void onlyAGameLibraryUrlAsksForAnUpdate() {
		// A library URL answers true and, as a side effect, caches the writable path and the CRC
		// taken from the file name: "1a2b_libgame.so" gives "1a2b".
		assertTrue(FantasyTown.isSoOrDbNeedUpdated("http://cdn/so/1a2b_libgame.so", "/data/w/"));
		assertEquals("/data/w/", UpdateHelper.getWriteablePath());
		assertEquals("1a2b", ElfUtil.getCrc32FromUrl());
		// A database URL, any other file, a null URL and a null path all answer false.
		assertFalse(FantasyTown.isSoOrDbNeedUpdated("http://cdn/db/mhzc.db", "/data/w/"));
		assertFalse(FantasyTown.isSoOrDbNeedUpdated("http://cdn/res/ui.png", "/data/w/"));
		assertFalse(FantasyTown.isSoOrDbNeedUpdated(null, "/data/w/"));
		assertFalse(FantasyTown.isSoOrDbNeedUpdated("http://cdn/so/libgame.so", null));
	}

	@Test
	public void anUpdatedGameLibraryIsCopiedAndLoadedOnTheNextStart() throws Exception {
		File dir = Files.createTempDirectory("so").toFile();
		Files.copy(nativeStandIn().toPath(), new File(dir, "libgame.so").toPath());
		// The directory is passed with a trailing slash, in the same form as the writable paths in
		// the first test.
		FantasyTown.onSoUpdated(dir.getPath() + "/");

		// Expects a byte-for-byte copy, its absolute path recorded as the library to load, and a
		// reload message queued on the main handler.
		File copy = ElfUtil.getDestSoFile();
		assertArrayEquals(Files.readAllBytes(nativeStandIn().toPath()), Files.readAllBytes(copy.toPath()));
		assertEquals(copy.getAbsolutePath(), ElfUtil.readSoPathToLoad());
		Handler handler = MainActivity.GetHandler();
		assertTrue(handler.hasMessages(FantasyTown.MSG_TYPE_RELOAD_AFTER_UPDATE_SO));
		// reload() ends the process: the restart is taken as the next start below
		handler.removeMessages(FantasyTown.MSG_TYPE_RELOAD_AFTER_UPDATE_SO);

		// Plays the next start: init is expected to load the recorded copy, and its last
		// UpdateHelper log line names that path.
		UpdateHelper.init(activity);
		assertEquals("loadDynamic updated " + copy.getAbsolutePath(),
				ShadowLog.getLogsForTag("UpdateHelper").get(ShadowLog.getLogsForTag("UpdateHelper").size() - 1).msg);
	}

	@Test
	public void aFullPackageDownloadsWithTheBarFollowing() throws Exception {
		// 200 KiB of zero bytes, served as game.apk by the local server.
		byte[] apk = new byte[200 * 1024];
		GameServer server = serve("game.apk", apk);
		try {
			FantasyTown.onFullPackageUpdated("http://127.0.0.1:" + server.port() + "/game.apk");
			idle();
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("版本更新", shadowOf(notice).getTitle().toString());
			notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// the click alone: idling on could reach the end of the download before the test does
			shadowOf(Looper.getMainLooper()).runOneTask();
			AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
			Handler handler = MainActivity.GetHandler();
			// The download runs off the main thread, so this polls up to 500 × 20 ms (10 s) for
			// the done message, then idles to deliver it.
			for (int i = 0; i < 500 && !handler.hasMessages(FantasyTown.MSG_TYPE_FULL_UPDATE_DONE); i++) {
				Thread.sleep(20);
			}
			idle();
			// The whole body must be saved as UpdateDemoRelease.apk under the SD-card path, and
			// the bar must end at 100.
			assertArrayEquals(apk, Files.readAllBytes(new File(SDCardUtil.getSDCardPath(), "UpdateDemoRelease.apk").toPath()));
			ProgressBar bar = (ProgressBar) download.findViewById(com.example.libxmh.R.id.progress);
			assertEquals(100, bar.getProgress());
			// DOWN_OVER's install: bytes that are not this game signed as it are not installed (nor is the game quit)
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertTrue(download.isShowing());
		} finally {
			// Stops the server even when an assertion fails, so its port is freed.
			server.stop();
		}
	}

	@Test
	public void aFullPackageNeedsItsSpace() {
		// Free space exactly equal to APK_SIZE_MB is still refused, so the check needs strictly
		// more than that. No server is started, because the refusal is expected before any
		// download.
		setFreeMiB(SDCardUtil.APK_SIZE_MB);
		FantasyTown.onFullPackageUpdated("http://127.0.0.1:9/game.apk");
		assertEquals("请务必保证SD卡上有230MB以上空间，以供下载！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theUpdateHelpersWorkAsWritten() throws Exception {
		assertTrue(UpdateHelper.hasAssetsFile("data.zip"));
		assertFalse(UpdateHelper.hasAssetsFile("none.zip"));

		File sample = File.createTempFile("crc", ".bin");
		Files.write(sample.toPath(), "123456789".getBytes("UTF-8"));
		// "123456789" is the standard CRC-32 check input, and its value is written as eight
		// lowercase hex digits. A missing file gives null, and the async task's get() blocks until
		// it returns the same string.
		assertEquals("cbf43926", Crc32Util.checksum(sample.getPath()));
		assertNull(Crc32Util.checksum("/no/such/file"));
		assertEquals("cbf43926", new SoCrc32AsyncTask().execute(sample.getPath()).get());

		// Points the writable path at the directory of libgame.so; crc32() is then expected to log
		// this line as the first ElfUtil entry.
		UpdateHelper.cacheWriteablePath(nativeStandIn().getParent() + "/");
		UpdateHelper.crc32();
		assertEquals("assets so exists and crc32 ", ShadowLog.getLogsForTag("ElfUtil").get(0).msg);

		UpdateHelper.getInstance().showReloadAlert();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("游戏核心文件已更新完毕，需要重启生效！", shadowOf(alert).getMessage().toString());
		// The reload alert cannot be cancelled, so the only way out of it is its own buttons.
		assertFalse(shadowOf(alert).isCancelable());
	}
}
