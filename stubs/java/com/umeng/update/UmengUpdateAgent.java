// Stand-in for Umeng's update SDK (not served). There is no update server here: it keeps the
// listeners it is given, and every check answers the update listener "no update" (status 1).
package com.umeng.update;

import android.content.Context;

import java.io.File;

public class UmengUpdateAgent {
	public static final int STATUS_NO_UPDATE = 1;
	static UmengUpdateListener updateListener;
	static UmengDialogButtonListener dialogListener;
	static UmengDownloadListener downloadListener;

	public static void update(Context context) {
		if (updateListener != null) {
			updateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
		}
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		// every check ends at once with no update, on any network
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		dialogListener = listener;
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	/** Nothing is ever downloaded without an update server. */
	public static File downloadedFile(Context context, UpdateResponse response) {
		return null;
	}
}
