/*
 * Static bridge between the game and SFOnlineHelper for login, logout, payment, exit and role
 * reporting. init must run first because every call goes through instance(). Login runs from login
 * to the SDK's onLoginSuccess and then to check_login, which checks the token with the server and,
 * on the reply "0", sends the user ID to MainActivity's handler. Shared static state drives the
 * flow: a null mSdkUserInfo means no user is held, channelId (parsed in initSdk) picks the
 * per-channel branches, and shouldChangeScene tells gameLogout whether to call nativeLogout.
 */
package com.welririx.fantasyTown.sdk;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.snowfish.cn.ganga.base.IUtils;
import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;
import com.welririx.fantasyTown.FantasyTown;
import com.welririx.fantasyTown.MainActivity;
import com.welririx.fantasyTown.SwitchUrl;
import com.welririx.fantasyTown.utils.SdkUrlInfoListener;
import com.welririx.fantasyTown.utils.SdkUserInfoTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkApi {
	private final static String TAG = SdkApi.class.getSimpleName();
	/**
	 * Used until initSdk parses the channel metadata, and kept as is if that metadata is missing.
	 */
	private static int channelId = 51;
	private static SFOnlineUser mSdkUserInfo = null;
	/**
	 * Set by sdkLogout and sdkLoginFailed, read and then reset to true by gameLogout.
	 */
	private static boolean shouldChangeScene = true;

	/**
	 * Read only by the channel 2201 branch of login.
	 */
	private static boolean isTheFirst = true;
	private static MainActivity m_instance = null;

	public static void antiAddictionHandler() {
	}

	/**
	 * Needs mSdkUserInfo stored by onLoginSuccess; without it the user only sees a toast and
	 * nothing is sent.
	 */
	private static void check_login() throws UnsupportedEncodingException {

		if (mSdkUserInfo == null) {
			Toast.makeText(instance(), "数据异常，请重新登录", Toast.LENGTH_LONG).show();
			return;
		}
		SdkUserInfoTask task = SdkUserInfoTask.newInstance();
		String app = URLEncoder.encode(mSdkUserInfo.getProductCode(), "utf-8");
		String sdk = URLEncoder.encode(mSdkUserInfo.getChannelId(), "utf-8");
		String uin = URLEncoder.encode(mSdkUserInfo.getChannelUserId(), "utf-8");
		String sess = URLEncoder.encode(mSdkUserInfo.getToken(), "utf-8");

		String url = SdkConfig.VALID_TOKEN_ADDR;
		// Each field is URL-encoded as UTF-8 so that tokens with reserved characters survive in
		// the query, giving VALID_TOKEN_ADDR?app=…&sdk=…&uin=…&sess=….
		String get = "?app=" + app + "&sdk=" + sdk + "&uin=" + uin + "&sess="
				+ sess;

		url = url + get;

		task.doUrlRequest(instance(), url, new SdkUrlInfoListener() {
			@Override
			public void onGotUrlInfo(String urlInfo) {
				// Any reply other than exactly "0" logs out with changeScene set to true.
				if (urlInfo.equals("0"))// 登录成功
				{
					SdkApi.createFloatBtn();
					// The channel user ID goes as a string payload under MSG_TYPE_GET_UID.
					SdkApi.send_to_handler(
							FantasyTown.MSG_TYPE_GET_UID,
							String.valueOf(SdkApi.mSdkUserInfo
									.getChannelUserId()));
					Log.i("login success", "CP服务器登录成功");
				} else {
					SdkApi.sdkLogout(true);
					Log.i("login fail", "从CP应用服务器获取用户信息失败");
				}
			}
		});
	}

	// 响应登录按钮
	public static void clickLoginBtn(int desflag) {
		// desflag is ignored, and every click goes through login.
		login();
	}

	public static void createFloatBtn() {
		SFOnlineHelper.onResume(instance());
	}

	public static void destroyFloatBtn() {
		SFOnlineHelper.onPause(instance());
	}

	public static void exit() {
		resetData();
		SFOnlineHelper.onDestroy(instance());
	}

	private static void gameLogout() {
		resetData();
		// A logout started by the game through sdkLogout(false) skips the native logout once;
		// resetting to true restores the default for the next one.
		if (shouldChangeScene) {
			FantasyTown.nativeLogout();
		}
		shouldChangeScene = true;
	}

	public static void init(MainActivity activity) {
		m_instance = activity;
	}

	public static void initSdk() {
		SwitchUrl.getIntance().setIsDebug(SdkConfig.DEBUG);

		SFOnlineHelper.onCreate(instance());
		SFOnlineHelper.setLoginListener(instance(),
				new SFOnlineLoginListener() {
					@Override
					public void onLoginFailed(String reason, Object customParams) {
						if (3223 == channelId
								|| 508 == channelId) {
							Log.i("login fail", "登陆失败直接返回");
							SdkApi.sdkLoginFailed(true);
						} else {
							Log.i("login fail", "sdk登录失败");
							SdkApi.sdkLoginFailed(true);
						}
					}

					@Override
					public void onLoginSuccess(SFOnlineUser user, Object customParams) {
						Log.i("login success", "回调onLoginSuccess");
						Log.i("login success", user.getChannelId());
						Log.i("login success", user.getChannelUserId());
						if (mSdkUserInfo != null) {
							Log.i("login success", mSdkUserInfo.getChannelId());
							Log.i("login success",
									mSdkUserInfo.getChannelUserId());
						}

						// 重复回调（登录或切换账号）
						if (mSdkUserInfo != null) {
							if (170 == channelId) {
								Log.i("login success", "kugou切换账号");
								SdkApi.reloadGame();
							}

							if (3252 == channelId) {
								Log.i("login success", "4399切换账号");
								SdkApi.reloadGame();
							}
							if (3262 == channelId) {
								Log.i("login success", "搜狗切换账号");
								SdkApi.reloadGame();
							}

							if (2592 == channelId) {// 暂不处理
							}

						} else {
							// Stored before check_login, which reads this field.
							mSdkUserInfo = user;
							FantasyTown.nativeSetLoginBtnState(false);
							try {
								Log.i("login success", "sdk登录成功");
								check_login();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onLogout(Object customParams) {
						// If a user is held, the listed channels treat the logout as an account
						// switch and restart, and the others ignore it. If no user is held, as
						// after sdkLogout has cleared it, the game-side logout runs.
						if (mSdkUserInfo != null) {
							switch (channelId) {
							case 1481:
							case 722:
							case 2592:
							case 2904:
							case 430:
							case 768:
							case 3998:
							case 3223:
							case 1860:
							case 99: 
								Log.i("login success genid", channelId + " 切换账号");
								SdkApi.reloadGame();
								break;
							default:
								break;
							}
						} else {
							SdkApi.gameLogout();
						}
					}
				});

		
		// 渠道号取自元数据第3到5位字符的十六进制值
		String id = IUtils.getMetaDataString(instance(), "com.snowfish.channelid");
		if(id == null)
		{
			 Log.i("initSdk fail", "sdk初始化失败");
			return;
		}

		// Takes the three characters at indexes 2 to 4; for example "300" parses to 768. A shorter
		// string, or non-hex characters there, throw an exception out of initSdk.
		String idstr = id.substring(2, 5);		
		channelId = Integer.parseInt(idstr, 16);	
		FantasyTown.nativeUpdateGenId(channelId);
		// Only this channel gets the extra "updategame" setData call at startup.
		if (768 == channelId) {
			SFOnlineHelper.setData(instance(), "updategame", "");
		}
	}

	public static MainActivity instance() {
		return m_instance;
	}

	public static void login() {
		// Channel 2201 clears the user and updates the button only on the first call; later calls
		// reopen SDK login and keep the held user.
		if (2201 == channelId) {
			if (isTheFirst) {
				resetData();
				SFOnlineHelper.login(instance(), "Login");
				FantasyTown.nativeSetLoginBtnState(true);
				isTheFirst = false;
			} else {
				SFOnlineHelper.login(instance(), "Login");
			}
		} else {
			resetData();
			SFOnlineHelper.login(instance(), "Login");
			FantasyTown.nativeSetLoginBtnState(true);
		}
	}

	public static void logout() {
		sdkLogout(false);
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	public static void onNetworkConnected() {
		Log.e(TAG, "onNetworkConnected, show login ui...");
		FantasyTown.startLoginViewMSG();
	}

	public static void onNewIntent(Intent intent) {
	}

	public static void onRestart() {
		SFOnlineHelper.onRestart(SdkApi.instance());
	}

	public static void onStop() {
		SFOnlineHelper.onStop(SdkApi.instance());
	}

	public static void pay(String productCode, final String productName,
			final String itemName, final float localPrice, float realPrice,
			final int discountPrice) {

		// Paying needs a held user; otherwise the player is told to log in again and is logged out
		// with changeScene set to true.
		if (mSdkUserInfo == null) {
			Toast.makeText(instance(), "数据异常，请重新登录", Toast.LENGTH_LONG).show();
			sdkLogout(true);
			return;
		}

		// Custom order data: the product name, "|", and then the game ID that MainActivity derives
		// from the channel user ID.
		final String sign = productName + "|"
				+ instance().getUserGameID(mSdkUserInfo.getChannelUserId());
		Log.i("login success", sign);
		// The amount is discountPrice times 100 with a count of 1, so 6 becomes 600.
		SFOnlineHelper.pay(instance(), discountPrice * 100, itemName, 1, sign,
				SdkConfig.URL_PAY_CALLBACK, new SFOnlinePayResultListener() {
					@Override
					public void onFailed(String msg) {
						Toast.makeText(instance(), "支付失败", Toast.LENGTH_LONG)
								.show();
						Log.i("login success", " pay onFailed : " + msg);
					}

					@Override
					public void onOderNo(String orderNo) {
						Log.i("login success", " pay onOderNo : " + orderNo);
					}

					@Override
					public void onSuccess(String msg) {
						Toast.makeText(instance(), "支付成功", Toast.LENGTH_LONG)
								.show();
						FantasyTown.nativePaySuccess();
					}
				});

	}

	/**
	 * Returns true at once; the actual exit decision comes later through the listener.
	 */
	public static boolean quit() {
		SFOnlineHelper.exit(instance(), new SFOnlineExitListener() {
			@Override
			public void onNoExiterProvide() {
				Log.i("arg0", "物理返回退出 arg0 3");
				instance().showExitGameDialog();
			}

			@Override
			public void onSDKExit(boolean exit) {
				Log.i("arg0", "物理返回退出 arg0 1");
				if (exit) // 回调结果为true时游戏退出，为false时游戏不需做任何处理
				{
					Log.i("arg0", "物理返回退出 arg0 2");
					// Exit order: clear the user and destroy the SDK, then shut down the native
					// side.
					SdkApi.exit();
					FantasyTown.nativeExitGame();
				}
			}
		});
		return true;
	}

	@SuppressLint("InlinedApi")
	private static void reloadGame() {
		Intent intent = new Intent(SdkApi.instance(), MainActivity.class);
		// NEW_TASK with CLEAR_TASK makes MainActivity the root of a new task; the SuppressLint
		// covers this constant's newer API level.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent restartIntent = PendingIntent
				.getActivity(YourApplication.getInstance().getBaseContext(), 0,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) YourApplication.getInstance()
				.getBaseContext().getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 25,
				restartIntent);
		instance().finish();
		System.exit(0);
	}

	private static void resetData() {
		mSdkUserInfo = null;
	}

	private static void sdkLoginFailed(boolean changeScene) {
		resetData();
		shouldChangeScene = changeScene;
		FantasyTown.nativeSetLoginBtnState(true);
	}

	/**
	 * The user is cleared before SFOnlineHelper.logout, so an onLogout callback that follows sees
	 * no user and runs gameLogout with the changeScene value set here.
	 */
	private static void sdkLogout(boolean changeScene) {
		resetData();
		shouldChangeScene = changeScene;
		SFOnlineHelper.logout(instance(), "LoginOut");
		FantasyTown.nativeSetLoginBtnState(true);
	}

	/**
	 * Both overloads post through MainActivity.GetHandler(); the second one attaches obj, such as
	 * the user ID string sent from check_login.
	 */
	public static void send_to_handler(int		what) {
		MainActivity.GetHandler().sendMessage(MainActivity.GetHandler().obtainMessage(what) );
	}
	
	public static void send_to_handler(int what, Object obj) {
		MainActivity.GetHandler().sendMessage(MainActivity.GetHandler().obtainMessage(what, obj) );
	}

	public static void submitExtendData(Map<String, String> params) {
	}

	public static void submitGameRoleInfo(String areaId, String areaName,
			String roleId, String roleName, int roleLevel) throws JSONException {
		// Every channel gets setRoleData; the JSON below is sent in addition, only for certain
		// channels.
		SFOnlineHelper.setRoleData(instance(), roleId, roleName,
				String.valueOf(roleLevel), areaId, areaName);

		// Channels 1881, 2566, 1481 and 768 all send the same role JSON under "createrole".
		if (1881 == channelId || 2566 == channelId || 1481 == channelId) {
			JSONObject json = new JSONObject();
			json.put("roleId", roleId);
			json.put("roleName", roleName);
			json.put("roleLevel", String.valueOf(roleLevel)); // 角色等级
			json.put("zoneId", areaId);
			json.put("zoneName", areaName);
			String strjosn = json.toString(); // 将JOSN对象转换为String型
			SFOnlineHelper.setData(instance(), "createrole", strjosn);
		}

		if (768 == channelId) {
			JSONObject json = new JSONObject();

			json.put("roleId", roleId);
			json.put("roleName", roleName);
			json.put("roleLevel", String.valueOf(roleLevel)); // 角色等级
			json.put("zoneId", areaId);
			json.put("zoneName", areaName);

			String strjosn = json.toString(); // 将JOSN对象转换为String型
			SFOnlineHelper.setData(instance(), "createrole", strjosn);
		}
		Log.i("rola data", "设置角色数据成功");
	}

	public static void submitGameRoleLevelUpInfo(String areaId,
			String areaName, String roleId, String roleName, int roleLevel)
			throws JSONException {
		// The key depends on the channel: 768 and 170 use "levelup", 1481 uses "updatelevel", and
		// other channels send nothing.
		if (768 == channelId) {
			JSONObject json = new JSONObject();

			json.put("roleId", roleId);
			json.put("roleName", roleName);
			json.put("roleLevel", String.valueOf(roleLevel)); // 角色等级
			json.put("zoneId", areaId);
			json.put("zoneName", areaName);

			String strjosn = json.toString(); // 将JOSN对象转换为String型
			SFOnlineHelper.setData(instance(), "levelup", strjosn);
		}
		if (170 == channelId) {
			JSONObject json = new JSONObject();
			json.put("roleId", roleId);
			json.put("roleName", roleName);
			json.put("roleLevel", String.valueOf(roleLevel)); // 角色等级
			json.put("zoneId", areaId);
			json.put("zoneName", areaName);

			String strjosn = json.toString(); // 将JOSN对象转换为String型
			SFOnlineHelper.setData(instance(), "levelup", strjosn);
		}
		if (1481 == channelId) {
			JSONObject json = new JSONObject();
			json.put("roleId", roleId);
			json.put("roleName", roleName);
			json.put("roleLevel", String.valueOf(roleLevel)); // 角色等级
			json.put("zoneId", areaId);
			json.put("zoneName", areaName);

			String strjosn = json.toString(); // 将JOSN对象转换为String型
			SFOnlineHelper.setData(instance(), "updatelevel", strjosn);
		}
		Log.i("rola data", "设置角色升級数据成功");
	}

}
