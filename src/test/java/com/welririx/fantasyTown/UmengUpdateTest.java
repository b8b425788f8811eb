/*
 * Drives the update dialog that MainActivity shows on start through its three buttons. beforeStart
 * serves a 200 KiB file as game.apk and tells UmengUpdateAgent that the server holds version 2 at
 * that url, so the dialog is up once the activity has started. restart builds a new activity to
 * see what a second start finds. Update now downloads the file behind a progress dialog and then
 * asks to install.
 */
package com.welririx.fantasyTown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** MainActivity's start asks the update server, which holds version 2 (the app is version 1). */
public class UmengUpdateTest extends GameTestBase {
	private static final String INSTALL = "请安装新版本之后再运行游戏";
	private final byte[] apk = new byte[200 * 1024];
	private GameServer server;
	private String url;

	@Override
	protected void beforeStart() throws Exception {
		server = serve("game.apk", apk);
		url = "http://127.0.0.1:" + server.port() + "/game.apk";
		// Has to happen here, before start, because MainActivity asks about the update while it
		// starts.
		UmengUpdateAgent.serverHolds(2, url);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void restart() {
		// The old activity is destroyed first; the file downloaded so far stays for the new one.
		controller.pause().stop().destroy();
		start();
	}

	/** Hits a button of the update dialog; gives the dialog shown next. */
	private static AlertDialog click(int button) {
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(update).getTitle().toString());
		update.getButton(button).performClick();
		// Runs only the next task on the main looper, unlike idle, before reading which dialog is
		// shown.
		shadowOf(Looper.getMainLooper()).runOneTask();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void updateNowToTheEnd() throws InterruptedException {
		AlertDialog progress = click(AlertDialog.BUTTON_POSITIVE);
		// The dialog shown after Update now is the activity's progress dialog; waitUntil idles
		// until the latest message is the install prompt.
		assertSame(activity.mypDialog, progress);
		waitUntil("the install prompt", () -> INSTALL.equals(message()));
	}

	@Test
	public void updateNowDownloadsTheNewVersionWithTheDialogFollowingThenAsksToInstall() throws Exception {
		updateNowToTheEnd();
		// The progress dialog ends at 100, and the downloaded file matches the served bytes.
		assertEquals(100, activity.mypDialog.getProgress());
		File downloaded = UmengUpdateAgent.downloadedFile(activity, MainActivity.updateInfo);
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void aDownloadedVersionAsksToInstallAtOnceOnTheNextStart() throws Exception {
		updateNowToTheEnd();
		restart();
		// With version 2 already downloaded, Update now asks to install at once and makes no
		// progress dialog.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(INSTALL, message());
		assertNull(activity.mypDialog);
	}

	@Test
	public void exitEndsTheGame() {
		// Exit shows a toast, tells the game to exit, finishes the activity and kills the process.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("退出", ShadowToast.getTextOfLatestToast());
		assertTrue(nativeLog().contains("nativeExitGame()"));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void ignoreOnlySaysSo() {
		// Ignore only shows a toast, and no progress dialog is made.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("忽略更新", ShadowToast.getTextOfLatestToast());
		assertNull(activity.mypDialog);
	}

	@Test
	public void noVersionAboveTheAppsOwnShowsNoDialog() {
		// Version 1 equals the app's own version, so the new start shows no dialog; counting the
		// shown dialogs around restart checks that.
		UmengUpdateAgent.serverHolds(1, url);
		int shown = ShadowDialog.getShownDialogs().size();
		restart();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
