/*
 * Drives the game's channel SDK jobs through FantasyTown's static entry points and checks what the
 * game and SFOnlineHelper were told. JVM-wide proxy settings send every HTTP request, including
 * the login check, to one GameServer on this machine for the whole class. Each test starts from an
 * initialized game with the log cleared. signIn reaches a signed-in player the same way and clears
 * the log again, so later assertions see only their own lines.
 */
package com.welririx.fantasyTown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/** The channel SDK's jobs; the login server is the stand-in, reached as a proxy on this machine. */
public class SdkApiTest extends GameTestBase {
	private static GameServer server;
	/**
	 * Carries a non-empty token. aRefusedTokenOrAFailedSdkSignInLeavesTheGameSignedOut shows that
	 * an empty token is refused.
	 */
	private static final SFOnlineUser PLAYER = new SFOnlineUser("fantasy", "51", "Player42", "token-1");

	@BeforeClass
	public static void startLoginServer() throws Exception {
		// Serves an empty temporary folder; the answer to the login check comes from GameServer.
		server = new GameServer(0, Files.createTempDirectory("www").toFile());
		// HttpURLConnection reads these properties, so requests to any host go through this server
		// until the class ends.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopLoginServer() {
		// Cleared so that later test classes reach hosts directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	@Before
	public void init() throws Exception {
		initGame();
	}

	private void signIn() throws Exception {
		SFOnlineHelper.signInAs(PLAYER);
		FantasyTown.startLoginViewMSG();
		// The game gets the uid lowercased first, then the name as given.
		waitFor("nativeLoginSuccess(player42, Player42)");
		ShadowLog.clear();
	}

	@Test
	public void signInIsCheckedWithTheLoginServer() throws Exception {
		SFOnlineHelper.signInAs(PLAYER);
		FantasyTown.startLoginViewMSG();
		waitFor("nativeLoginSuccess(player42, Player42)");
		// The login button is disabled while the check runs and enabled again before success is
		// reported.
		assertEquals("[nativeSetLoginBtnState(false), nativeSetLoginBtnState(true), nativeLoginSuccess(player42, Player42)]",
				nativeLog().toString());
	}

	@Test
	public void theLoginButtonAndANewConnectionOpenTheSignIn() throws Exception {
		SFOnlineHelper.signInAs(PLAYER);
		// The click and a new connection each start the sign-in again. The log is cleared in
		// between, so the second wait needs a second success.
		FantasyTown.clickLoginBtn(51);
		waitFor("nativeLoginSuccess(player42, Player42)");
		ShadowLog.clear();
		FantasyTown.onNetworkConnected();
		waitFor("nativeLoginSuccess(player42, Player42)");
	}

	@Test
	public void aRefusedTokenOrAFailedSdkSignInLeavesTheGameSignedOut() throws Exception {
		// With an empty token the check is refused: the game is logged out, the button ends
		// enabled and no success is reported.
		SFOnlineHelper.signInAs(new SFOnlineUser("fantasy", "51", "Player42", ""));
		FantasyTown.startLoginViewMSG();
		waitFor("nativeLogout()");
		assertEquals("nativeSetLoginBtnState(true)", nativeLog().get(nativeLog().size() - 1));
		assertFalse(nativeLog().toString().contains("nativeLoginSuccess"));

		ShadowLog.clear();
		// With no SDK user the sign-in fails; the button is enabled twice and nothing else is
		// told.
		SFOnlineHelper.signInAs(null);
		FantasyTown.startLoginViewMSG();
		idle();
		assertEquals("[nativeSetLoginBtnState(true), nativeSetLoginBtnState(true)]", nativeLog().toString());
	}

	@Test
	public void theGameUidSignsInOnlyWhenGiven() {
		// The uid's lowercased form comes first. An empty or null uid shows a toast and tells the
		// game nothing, so the log keeps its one line.
		FantasyTown.getSDKUID("AbC");
		idle();
		assertEquals("[nativeLoginSuccess(abc, AbC)]", nativeLog().toString());
		FantasyTown.getSDKUID("");
		idle();
		assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		FantasyTown.getSDKUID(null);
		idle();
		assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, nativeLog().size());
	}

	@Test
	public void onlyALogoutTheSdkReportsOnItsOwnTellsTheGame() throws Exception {
		signIn();
		// A logout the game asks for only enables the button. nativeLogout comes only when
		// SFOnlineHelper reports a logout on its own, and it arrives without any idling of the
		// looper.
		FantasyTown.logoutMSG();
		idle();
		assertEquals("[nativeSetLoginBtnState(true)]", nativeLog().toString());
		SFOnlineHelper.logout(activity, "LoginOut");
		assertTrue(nativeLog().contains("nativeLogout()"));
	}

	@Test
	public void buyingNeedsASignedInPlayerAndAPayment() throws Exception {
		// Before sign-in, buying shows a toast and logs the game out.
		FantasyTown.buyIgnotMSG("gold", "order-7", "60 gold", 6f, 6f, 6);
		idle();
		assertEquals("数据异常，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("[nativeLogout(), nativeSetLoginBtnState(true)]", nativeLog().toString());

		signIn();
		FantasyTown.buyIgnotMSG("gold", "order-7", "60 gold", 6f, 6f, 6);
		idle();
		// Signed in but with payments failing: a failure toast and nothing told to the game. The
		// order id and the lowercased uid, joined by "|", are logged under "login success".
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals("order-7|player42", ShadowLog.getLogsForTag("login success").get(0).msg);
		assertTrue(nativeLog().isEmpty());

		SFOnlineHelper.setPays(true);
		// Once payments succeed, the game is told nativePaySuccess.
		FantasyTown.buyIgnotMSG("gold", "order-7", "60 gold", 6f, 6f, 6);
		idle();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals("[nativePaySuccess()]", nativeLog().toString());
	}

	@Test
	public void roleDataReachesTheSdk() {
		FantasyTown.sendPlayerMSG(new String[] { "s1", "r9", "12", "英雄", "一区" });
		idle();
		// The game's five strings reach the SDK in the order input[1], [3], [2], [0], [4]. This
		// channel fills roleData only and leaves data empty.
		assertArrayEquals(new String[] { "r9", "英雄", "12", "s1", "一区" }, SFOnlineHelper.roleData);
		assertTrue(SFOnlineHelper.data.isEmpty());
		FantasyTown.sendPlayerMSG(new String[] { "s1", "r9", "twelve", "英雄", "一区" });
		FantasyTown.sendPlayerLevelUpMSG(new String[] { "s1", "r9", "twelve", "英雄", "一区" });
		idle();
		// A level that is not a number reaches the SDK neither on create nor on level up, so
		// roleData keeps 12.
		assertEquals("12", SFOnlineHelper.roleData[2]);
	}

	@Test
	public void aChannelThatTakesJsonGetsTheRoleAsJson() throws Exception {
		// Setting the channel id in the app's meta-data and initializing again moves the game to a
		// channel that takes JSON, whose gen id is 1481.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString("com.snowfish.channelid", "{05c9}");
		initGame();
		assertEquals(1481, FantasyTown.nativeGetGenId());
		FantasyTown.sendPlayerMSG(new String[] { "s1", "r9", "12", "英雄", "一区" });
		FantasyTown.sendPlayerLevelUpMSG(new String[] { "s1", "r9", "13", "英雄", "一区" });
		idle();
		// A created role and a level-up are stored under createrole and updatelevel as JSON, with
		// roleLevel and zoneName among the keys.
		assertEquals("12", new JSONObject(SFOnlineHelper.data.get("createrole")).getString("roleLevel"));
		JSONObject levelUp = new JSONObject(SFOnlineHelper.data.get("updatelevel"));
		assertEquals("13", levelUp.getString("roleLevel"));
		assertEquals("一区", levelUp.getString("zoneName"));
	}

	@Test
	public void backAsksBeforeTheGameExits() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
		// The negative button only closes the dialog; the positive one tells the game to exit.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(nativeLog().isEmpty());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[nativeExitGame()]", nativeLog().toString());
	}
}
