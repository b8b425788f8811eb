/*
 * Static bridge between native game code and the Android side: the native methods are implemented
 * in native code, and the static methods turn calls into Messages with MSG_TYPE_ codes posted to
 * one registered Handler. register_context has to run before register_handler, because
 * register_handler builds the UpdateManager from whatever context is stored at that moment. Until
 * register_handler runs, getHandler returns null, so every message-sending method throws
 * NullPointerException and the update methods at the end have no UpdateManager.
 */
package com.welririx.fantasyTown;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.example.hellojni.ElfUtil;
import com.example.hellojni.SqliteDBUtil;
import com.example.hellojni.UpdateHelper;

public class FantasyTown {
	private static Handler host_handler = null;
	/**
	 * Values for Message.what. The receiving Handler tells requests apart only by these numbers,
	 * so each must stay distinct.
	 */
	public static final int MSG_TYPE_SDK_INIT = 1;
	public static final int MSG_TYPE_LOGIN_PAGE = 2;
	public static final int MSG_TYPE_LOGOUT = 3;
	public static final int MSG_TYPE_BUY_IGNOT = 4;
	public static final int MSG_TYPE_START_GAME = 5;
	public static final int MSG_TYPE_GET_UID = 6;
	public static final int MSG_TYPE_COPY_DONE = 7;
	public static final int MSG_TYPE_NOT_ENOUGH_SIZE = 8;
	public static final int MSG_TYPE_BEGIN_COPY = 9;
    public static final int MSG_TYPE_UMENG_EVENT = 10;
    public static final int MSG_TYPE_PLAYER_INFO = 11;
    public static final int MSG_TYPE_GET_CLIP_STR = 12;
    public static final int MSG_TYPE_BEGIN_UNZIP = 13;
    public static final int MSG_TYPE_ANTI_ADDI = 14;
    public static final int MSG_TYPE_CLICK_LOGINBTN = 15;
    public static final int MSG_TYPE_FULL_UPDATE_PROGRESS = 16;
    public static final int MSG_TYPE_FULL_UPDATE_DONE = 17;
    public static final int MSG_TYPE_NETWORK_CONNECTED = 18;
    public static final int MSG_TYPE_TX_LOGIN_BUYGOODS = 19;
    public static final int MSG_TYPE_RELOAD_AFTER_UPDATE_SO = 20;
    public static final int MSG_TYPE_FULL_UPDATE_SHOW_NOTICE = 21;
    public static final int MSG_TYPE_PLAYER_LEVEL_UP_INFO = 22;

	private static Context m_context = null;
	private static UpdateManager um = null;
	/**
	 * Replaces any earlier handler and UpdateManager. The new UpdateManager gets m_context as it
	 * is now, which is null if register_context has not yet run.
	 */
	public static void register_handler(Handler handler) {
		host_handler = handler;
		um = new UpdateManager(m_context, host_handler);
	}

	public static void register_context(Context context) {
		m_context = context;
	}

	public static native void nativeCopyFinish(int index);
	public static native void nativeInitFinish();
	public static native void nativeLoginSuccess(String uin, String token);
	public static native void nativeLogout();
	public static native void nativePayByBillNum(String billNum);
	public static native void nativePaySuccess();
	public static native void nativeGetUID(String uid);
	public static native void nativeSetLoginBtnState(boolean enable);
	public static native void nativeExitGame();
	public static native void nativeUnZipDataFinish();
	public static native void nativeGetClipStr(String clipStr);
	public static native int nativeGetGenId();
	public static native void nativeUpdateGenId(int genId);
	public static native void nativeGetVersion(String versionName, int versionCode, String packageName);

	private static Handler getHandler(){
		return host_handler;
	}

	/**
	 * A null path does nothing. Otherwise the path is recorded and copied through ElfUtil before
	 * the reload message is posted.
	 */
	public static void onSoUpdated(String soLocalPath)
    {
        if (soLocalPath != null)
        {
            ElfUtil.writeSoPath(soLocalPath);
            ElfUtil.copySoToLibs();
            getHandler().sendEmptyMessage(MSG_TYPE_RELOAD_AFTER_UPDATE_SO);

        }
    }

    /**
     * Passes the local path and an expected size in bytes, SDCardUtil.APK_SIZE_MB * 1024 * 1024,
     * to the UpdateManager, then posts the notice message. A null path does nothing.
     */
    public static void onFullPackageUpdated(String fullPackageLocalPath)
    {
    	if (fullPackageLocalPath != null){
    	    um.goByUrl(fullPackageLocalPath, SDCardUtil.APK_SIZE_MB * 1024 * 1024);
        	getHandler().sendEmptyMessage(MSG_TYPE_FULL_UPDATE_SHOW_NOTICE);
    	}


    }


    public static void onNetworkConnected()
    {
        Message msg = new Message();
        msg.what = FantasyTown.MSG_TYPE_NETWORK_CONNECTED;
        getHandler().sendMessage(msg);
    }

	public static void startSDKInitMSG() {
		Message message = new Message();
		message.what = MSG_TYPE_SDK_INIT;
		getHandler().sendMessage(message);
	}

	/**
	 * Null arguments return false before anything is cached. Otherwise the writable path is cached
	 * first and the URL is tested with ElfUtil, then SqliteDBUtil; the first match decides, and a
	 * URL matching neither returns false.
	 */
	public static boolean isSoOrDbNeedUpdated(String url, String writablePath) {
	    if (url == null || writablePath == null) return false;
	    UpdateHelper.cacheWriteablePath(writablePath);
	    if (ElfUtil.isSoByUrl(url)){
	        return ElfUtil.needUpdated();
	    }
	    else if (SqliteDBUtil.isDbByUrl(url)){
	        return SqliteDBUtil.needUpdated();
	    }
	    return false;
	}

	public static void startLoginViewMSG() {
		Message message = new Message();
		message.what = MSG_TYPE_LOGIN_PAGE;
		getHandler().sendMessage(message);
	}


	/**
	 * Packs six strings in a fixed order: product, num, point, localPrice, realPrice, taoId. For
	 * example, 6.0f becomes "6.0" and taoId 3 becomes "3", so the handler must read indices 0 to 5
	 * in that order.
	 */
	public static void buyIgnotMSG(String product, String num, String point,
			float localPrice, float realPrice, int taoId) {
		Message message = new Message();
		message.what = MSG_TYPE_BUY_IGNOT;
		String[] aObj = { product, num, point, String.valueOf(localPrice),
				String.valueOf(realPrice), String.valueOf(taoId) };
		message.obj = aObj;
		getHandler().sendMessage(message);
	}

	public static void logoutMSG() {
		Message message = new Message();
		message.what = MSG_TYPE_LOGOUT;
		getHandler().sendMessage(message);
	}

	public static void getSDKUID(String pf) {
		Message message = new Message();
		message.what = MSG_TYPE_GET_UID;
		message.obj = pf;
		getHandler().sendMessage(message);
	}

	public static void onEventMSG(String msg1, String msg2) {
		Message message = new Message();
		message.what = MSG_TYPE_UMENG_EVENT;
		String[] aObj = { msg1, msg2 };
		message.obj = aObj;
		getHandler().sendMessage(message);
	}

	/**
	 * The array is stored in obj as is, so changing it after the call changes what the handler
	 * reads.
	 */
	public static void sendPlayerMSG(String[] jsonStr) {
		Message message = new Message();
		message.what = MSG_TYPE_PLAYER_INFO;
		message.obj = jsonStr;
		getHandler().sendMessage(message);
	}

	public static void sendPlayerLevelUpMSG(String[] jsonStr) {
		Message message = new Message();
		message.what = MSG_TYPE_PLAYER_LEVEL_UP_INFO;
		message.obj = jsonStr;
		getHandler().sendMessage(message);
	}


    /**
     * The path travels in obj as a plain String, unlike the String[] payloads of the purchase and
     * event messages.
     */
    public static void startToUnzip(String sdpath) {
        Message msg = new Message();
        msg.what = MSG_TYPE_BEGIN_UNZIP;
        msg.obj = sdpath;
        getHandler().sendMessage(msg);
	}

    public static void getClipStr() {
        Message msg = new Message();
        msg.what = MSG_TYPE_GET_CLIP_STR;
        getHandler().sendMessage(msg);
	}


    /**
     * Wraps the single string in a one-element array, so this message carries a String[] like the
     * purchase and event messages.
     */
    public static void txPayLoginSyn(String str) {
        Message msg = new Message();
        msg.what = MSG_TYPE_TX_LOGIN_BUYGOODS;
        msg.obj = new String[]{str};
        getHandler().sendMessage(msg);
	}

    public static void antiAddictionMSG(){
        Message message = new Message();
        message.what = MSG_TYPE_ANTI_ADDI;
        getHandler().sendMessage(message);
    }

    /**
     * genId travels in arg1 rather than obj, so the handler reads it as an int.
     */
    public static void clickLoginBtn(int genId){
        Message message = new Message();
        message.what = MSG_TYPE_CLICK_LOGINBTN;
        message.arg1 = genId;
        getHandler().sendMessage(message);
    }


    /**
     * This method and the two after it call the UpdateManager directly on the calling thread, not
     * through the Handler, and need register_handler to have run first.
     */
    public static void show_update_progress() {
        um.showNoticeDialog();
    }

    public static void install_apk() {
        um.install_apk();
    }

    public static void update_download_progress() {
        um.update_progress();
    }
}
