// Stand-in for the channel SDK (a sign-in and billing service, not served). No account is signed
// in and nothing is paid unless a caller's own stand-in-only call (signInAs, setPays) says so:
// login reports the account handed in beforehand, or a failure; pay answers unpaid. It has no
// exit screen and no float button; role data and extra data are kept for reading.
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SFOnlineHelper {
	private static SFOnlineLoginListener loginListener;
	private static SFOnlineUser account;
	private static boolean pays;
	/** roleId, roleName, roleLevel, zoneId, zoneName of the last setRoleData. */
	public static String[] roleData;
	public static final Map<String, String> data = new HashMap<String, String>();

	/** Stand-in only: the account the next login signs in (null: the next login fails). */
	public static void signInAs(SFOnlineUser user) {
		account = user;
	}

	/** Stand-in only: whether a payment goes through; a test's own call alone sets it. */
	public static void setPays(boolean paid) {
		pays = paid;
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
		loginListener = listener;
	}

	public static void login(Activity activity, String customParams) {
		if (account != null) {
			loginListener.onLoginSuccess(account, customParams);
		} else {
			loginListener.onLoginFailed("no account", customParams);
		}
	}

	public static void logout(Activity activity, String customParams) {
		loginListener.onLogout(customParams);
	}

	public static void pay(Context context, int unitPrice, String itemName, int count,
			String callBackInfo, String callBackUrl, SFOnlinePayResultListener listener) {
		if (!pays) {
			listener.onFailed("unpaid");
			return;
		}
		String orderNo = "order-" + System.currentTimeMillis();
		listener.onOderNo(orderNo);
		listener.onSuccess(orderNo);
	}

	public static void exit(Activity activity, SFOnlineExitListener listener) {
		listener.onNoExiterProvide();
	}

	public static void setRoleData(Context context, String roleId, String roleName,
			String roleLevel, String zoneId, String zoneName) {
		roleData = new String[] { roleId, roleName, roleLevel, zoneId, zoneName };
	}

	public static void setData(Context context, String key, String value) {
		data.put(key, value);
	}

	public static void onCreate(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onRestart(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}
}
