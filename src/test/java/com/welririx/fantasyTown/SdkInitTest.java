/*
 * Checks what startSDKInitMSG and the unzip entry points do: the first-run unpack into the game's
 * folder on the SD card, the dialogs for no network, too little space, no card and a bad archive,
 * and small jobs the game asks the activity for. Dialogs are read as ShadowAlertDialog's latest
 * one, and the zip helper builds archives on the fly.
 */
package com.welririx.fantasyTown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SdkInitTest extends GameTestBase {
	private static File gameFolder() {
		// The game's folder on the SD card, where its data and unzipped archives land.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.brinorio.android");
	}

	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null until a dialog has been shown, so waits can poll it from the start.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static File zip(String... entries) throws Exception {
		File file = File.createTempFile("pack", ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (String entry : entries) {
			out.putNextEntry(new ZipEntry(entry));
			// Each entry holds its own name in UTF-8, so a test can check both where an entry went
			// and what it holds.
			out.write(entry.getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	@Test
	public void initUnpacksTheDataOnFirstRunOnlyAndInitsTheSdk() throws Exception {
		// On the first run the game shows a toast, is told the version line first, then the unpack
		// steps 0 and 1 and the gen id 51, and the data ends up in place.
		unpackData();
		assertEquals("第一次进入游戏需要对资源包进行解压，请您耐心等待！", ShadowToast.getTextOfLatestToast());
		assertEquals("nativeGetVersion(1.0, 1, com.brinorio.android)", nativeLog().get(0));
		assertTrue(nativeLog().containsAll(java.util.Arrays.asList("nativeCopyFinish(0)", "nativeCopyFinish(1)", "nativeUpdateGenId(51)")));
		assertTrue(new File(gameFolder(), "data/readme.txt").isFile());

		ShadowLog.clear();
		// A second init finds the data stored and skips steps 0 and 1, reporting only 100.
		FantasyTown.startSDKInitMSG();
		waitFor("nativeCopyFinish(100)");
		assertFalse(nativeLog().contains("nativeCopyFinish(0)"));
		assertFalse(nativeLog().contains("nativeCopyFinish(1)"));
	}

	@Test
	public void withoutNetworkOnlyThePromptShowsAndOkExits() {
		// Without a network only the prompt shows; nothing is told until OK, which exits the game.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		FantasyTown.startSDKInitMSG();
		idle();
		assertEquals("没有网络连接，请检查网络后再运行游戏", latestDialogMessage());
		assertTrue(nativeLog().isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[nativeExitGame()]", nativeLog().toString());
	}

	@Test
	public void storageProblemsStopTheUnpackWithADialog() throws Exception {
		// One MiB short of CopyFile.DATA_SIZE_IN_MIB is enough to refuse the unpack before any
		// data folder is made.
		setFreeMiB(CopyFile.DATA_SIZE_IN_MIB - 1);
		FantasyTown.startSDKInitMSG();
		waitUntil("the storage dialog shows", () -> "储存卡内没有足够的容量，请释放容量后再运行游戏".equals(latestDialogMessage()));
		assertFalse(new File(gameFolder(), "data").exists());

		// With the card removed, the no-card dialog shows after a plain idle.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FantasyTown.startSDKInitMSG();
		idle();
		assertEquals("没有SD卡，请安装SD卡后再运行游戏", latestDialogMessage());
	}

	@Test
	public void startGameRemovesTheSplash() {
		// MSG_TYPE_START_GAME takes the splash view off the screen.
		MainActivity.GetHandler().sendEmptyMessage(FantasyTown.MSG_TYPE_START_GAME);
		idle();
		assertNull(activity.bgView.getParent());
	}

	@Test
	public void theGameReadsTheClipboardOrNothing() {
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Text is passed through as it is; no clip, or a clip without text, gives the game an
		// empty string.
		cm.setPrimaryClip(ClipData.newPlainText("code", "邀请码 42"));
		FantasyTown.getClipStr();
		idle();
		cm.clearPrimaryClip();
		FantasyTown.getClipStr();
		idle();
		cm.setPrimaryClip(ClipData.newRawUri("photo", android.net.Uri.parse("content://media/1")));
		FantasyTown.getClipStr();
		idle();
		assertEquals("[nativeGetClipStr(邀请码 42), nativeGetClipStr(), nativeGetClipStr()]", nativeLog().toString());
	}

	@Test
	public void anArchiveOnTheSdCardIsUnpackedIntoTheGameFolder() throws Exception {
		initGame();
		// The archive is unpacked into the game folder with its paths kept, and the game is told
		// both the copy at 100 and the finish.
		FantasyTown.startToUnzip(zip("patch/a.txt").getPath());
		waitFor("nativeUnZipDataFinish()");
		assertTrue(nativeLog().contains("nativeCopyFinish(100)"));
		assertEquals("patch/a.txt", new String(java.nio.file.Files.readAllBytes(new File(gameFolder(), "patch/a.txt").toPath()), "UTF-8"));
	}

	@Test
	public void aMissingArchiveIsLoggedAndABadOneStopsTheUnpackWithADialog() throws Exception {
		initGame();
		// Neither an empty path nor a missing file reaches the game; the missing file is logged
		// under FantasyTown together with its path.
		FantasyTown.startToUnzip("");
		FantasyTown.startToUnzip("/no/such/pack.zip");
		idle();
		assertEquals("文件不存在:/no/such/pack.zip", ShadowLog.getLogsForTag("FantasyTown").get(ShadowLog.getLogsForTag("FantasyTown").size() - 1).msg);
		assertTrue(nativeLog().isEmpty());

		// An entry whose path leaves the game folder stops the unpack with the failure dialog.
		// Nothing is written outside the folder, the later entry inside.txt isn't written either,
		// and no finish is reported.
		FantasyTown.startToUnzip(zip("../escaped.txt", "inside.txt").getPath());
		waitUntil("the unzip dialog shows", () -> "资源解压失败，请检查储存卡后再运行游戏".equals(latestDialogMessage()));
		assertTrue(nativeLog().contains("nativeCopyFinish(1)"));
		assertFalse(new File(gameFolder().getParentFile(), "escaped.txt").exists());
		assertFalse(new File(gameFolder(), "inside.txt").exists());
		assertFalse(nativeLog().contains("nativeUnZipDataFinish()"));

		// an archive missing from the assets
		ShadowAlertDialog.reset();
		activity.getCopyFile().startToUnZip(CopyFile.OTHER_COPY);
		waitUntil("the unzip dialog shows", () -> "资源解压失败，请检查储存卡后再运行游戏".equals(latestDialogMessage()));
	}

	@Test
	public void anAnalyticsEventIsHandedToUmeng() {
		// Handing the event on logs nothing under FantasyTown.
		FantasyTown.onEventMSG("level_up", "5");
		idle();
		assertTrue(ShadowLog.getLogsForTag("FantasyTown").isEmpty());
	}
}
