// Stand-in for Umeng's update SDK (not served). The update server is what serverHolds (a
// stand-in-only call) says: a check answers later on the main thread, with status 0 and its own
// update dialog when that version is above the app's versionCode, else status 1. "Update now"
// downloads the apk from its url into the app's files, unless it is there already.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmengUpdateAgent {
	public static final int STATUS_UPDATE = 0;
	public static final int STATUS_NO_UPDATE = 1;
	private static final int BUTTON_UPDATE = 5;
	private static final int BUTTON_EXIT = 6;
	private static final int BUTTON_IGNORE = 7;
	static UmengUpdateListener updateListener;
	static UmengDialogButtonListener dialogListener;
	static UmengDownloadListener downloadListener;
	private static int newestVersion;
	private static String newestUrl;

	/** Stand-in only: the newest version the update server holds and its apk's url (null: none). */
	public static void serverHolds(int versionCode, String apkUrl) {
		newestVersion = versionCode;
		newestUrl = apkUrl;
	}

	public static void update(final Context context) {
		onMain(() -> check(context));
	}

	private static void check(Context context) {
		int own;
		try {
			own = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			own = Integer.MAX_VALUE;
		}
		UpdateResponse response = newestUrl != null && newestVersion > own
				? new UpdateResponse(newestVersion, newestUrl) : null;
		if (updateListener != null) {
			updateListener.onUpdateReturned(response != null ? STATUS_UPDATE : STATUS_NO_UPDATE, response);
		}
		if (response == null) {
			return;
		}
		DialogInterface.OnClickListener click = (dialog, which) -> {
			int status = which == DialogInterface.BUTTON_POSITIVE ? BUTTON_UPDATE
					: which == DialogInterface.BUTTON_NEGATIVE ? BUTTON_EXIT : BUTTON_IGNORE;
			if (dialogListener != null) {
				dialogListener.onClick(status);
			}
			if (status == BUTTON_UPDATE && downloadedFile(context, response) == null) {
				download(apkFile(context, response), response.url);
			}
		};
		new AlertDialog.Builder(context).setTitle("发现新版本").setPositiveButton("立即更新", click)
				.setNegativeButton("退出", click).setNeutralButton("忽略", click).show();
	}

	private static void download(final File file, final String url) {
		onMain(() -> {
			if (downloadListener != null) {
				downloadListener.OnDownloadStart();
			}
		});
		new Thread(() -> {
			File part = new File(file.getPath() + ".part");
			boolean whole = false;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				long length = conn.getContentLength();
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buf = new byte[8192];
					long count = 0;
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						count += n;
						final int percent = length > 0 ? (int) (count * 100 / length) : 0;
						onMain(() -> {
							if (downloadListener != null) {
								downloadListener.OnDownloadUpdate(percent);
							}
						});
					}
				}
				whole = part.renameTo(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			final int result = whole ? 1 : 0;
			onMain(() -> {
				if (downloadListener != null) {
					downloadListener.OnDownloadEnd(result, file.getPath());
				}
			});
		}).start();
	}

	private static void onMain(Runnable run) {
		new Handler(Looper.getMainLooper()).post(run);
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		// the stand-in checks and downloads on any network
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

	/** The apk of that version once it is wholly downloaded, else null. */
	public static File downloadedFile(Context context, UpdateResponse response) {
		File file = apkFile(context, response);
		return file.isFile() ? file : null;
	}

	private static File apkFile(Context context, UpdateResponse response) {
		return new File(context.getFilesDir(), "update-" + response.versionCode + ".apk");
	}
}
