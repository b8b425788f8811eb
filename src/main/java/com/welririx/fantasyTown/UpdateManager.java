/*
 * Runs an in-app package update. showNoticeDialog leads to showDownloadDialog, which starts a
 * worker thread running mdownApkRunnable to stream apkUrl into saveFileName on external storage.
 * The worker reports through the supplied Handler with UpdateProgressStep and DOWN_OVER messages,
 * and update_progress copies the shared progress field into the dialog's bar. install_apk installs
 * the file only if it has this app's package name and signatures, then ends the process. The
 * constructor must run before downloading or installing because it sets the static save paths.
 */
package com.welririx.fantasyTown;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.libxmh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager {

	private Context mContext;
	private Handler mHandler;
	// 提示语
	private String updateMsg = "有最新的游戏包哦，亲快下载吧~";

	/**
	 * Static, so every instance shares the paths set by the most recent constructor.
	 */
	private static String savePath = null;
	private static String saveFileName = null;

	// 下载包地址
	private String apkUrl = "http://softfile.3g.qq.com:8080/msoft/179/24659/43549/qq_hd_mini_1.4.apk";

	private Dialog noticeDialog;

	private Dialog downloadDialog;

	/* 进度条 */
	private ProgressBar mProgress;

	/* 是否取消更新 */
	private boolean interceptFlag = false;

	public UpdateManager(Context context, Handler msgHandler) {
		this.mContext = context;
		this.mHandler = msgHandler;

		savePath = SDCardUtil.getSDCardPath();
		saveFileName = savePath + "/" + "UpdateDemoRelease.apk";
	}

	// 网络连接整个下载过程，要放到一个新的线程中进行
	private int progress;

	/**
	 * Runs on the worker thread: it writes progress and sends messages but never touches views.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// Total size from the response, used as the denominator of the percentage.
				int length = conn.getContentLength();

				InputStream is = conn.getInputStream();
				File file = new File(savePath);

				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(saveFileName);
				FileOutputStream fos = new FileOutputStream(apkFile);

				long count = 0;
				int numread = 0;
				byte buf[] = new byte[1024];

				do {
					numread = is.read(buf);
					// read returns -1 at end of stream, and max keeps the count from shrinking;
					// for example 512000 of 1024000 bytes gives a progress of 50.
					count += Math.max(numread, 0);
					// 算出所占百分比
					progress = (int) (((float) count / length) * 100);
					
					sendEmptyMessage(UpdateProgressStep);
					
					// At end of stream the last progress message is followed by DOWN_OVER. The
					// loop also ends after a write once interceptFlag has been set by the cancel
					// button.
					if (numread <= 0) {
						sendEmptyMessage(DOWN_OVER);
						break;
					}
					//写入文件
					fos.write(buf, 0, numread);
					
				} while (!interceptFlag); // 点击取消就停止下载
					
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The message carries only the what code, with no payload.
	 */
	private void sendEmptyMessage(int what) {
		mHandler.obtainMessage(what).sendToTarget();
	}

	// 安装apk文件
	private void installApk() {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		// 只安装本游戏、且与本游戏签名相同的包
		PackageManager pm = mContext.getPackageManager();
		// getPackageArchiveInfo returns null for a file that is not a parsable package, which also
		// stops the install.
		PackageInfo apk = pm.getPackageArchiveInfo(saveFileName, PackageManager.GET_SIGNATURES);
		try {
			// Arrays.equals compares the signature arrays element by element in order, so the
			// downloaded package must be signed exactly like the running app.
			if (apk == null || !mContext.getPackageName().equals(apk.packageName)
					|| !Arrays.equals(apk.signatures, pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures)) {
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

		// 通过Intrent安装APK文件
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Hands the file to the system package installer through a file URI, then exits the game
		// at once.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(i);
		quit();
	}

	private void quit()
	{
		// Native shutdown runs first, then the JVM exit ends the process.
		FantasyTown.nativeExitGame();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
		
	//检查更新版本
	public void checkUpdateInfo() {
		showNoticeDialog();
	}

	public void goByUrl(String url, int fileSize) {
		if (url == null)
			return;

		// Bytes to whole MiB, rounded: 52428800 bytes gives 50.
		int mb = Math.round(fileSize / 1024f / 1024);
		// When space is short a toast is shown and apkUrl keeps its previous value.
		if (!SDCardUtil.isAvaiableSpace(mb)) {
			Toast.makeText(mContext, "请务必保证SD卡上有" + mb + "MB以上空间，以供下载！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		apkUrl = url;
	}
	
	public void install_apk() {
		installApk();
	}

	// 显示更新界面
	public void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("版本更新");
		builder.setMessage(updateMsg);

		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});

		builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				quit();
			}
		});

		noticeDialog = builder.create();
		// Neither back nor a tap outside dismisses it, so the only choices are to update or to
		// quit.
		noticeDialog.setCancelable(false);
		noticeDialog.setCanceledOnTouchOutside(false);
		noticeDialog.show();
	}

	// 显示下载进度界面
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("版本更新");

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);

		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The worker checks the flag after each chunk it writes; quit then ends the
				// process either way.
				interceptFlag = true; // 最好这里，把文件和连接释放一下
				quit();
			}
		});

		downloadDialog = builder.create();
		downloadDialog.setCancelable(false);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show();
		// 下载
		downloadApk();
	}

	/* 下载完成处理消息 */
	public static final int DOWN_OVER = FantasyTown.MSG_TYPE_FULL_UPDATE_DONE;
	/* 更新进度条进度的tep */
	public static final int UpdateProgressStep = FantasyTown.MSG_TYPE_FULL_UPDATE_PROGRESS;

	private Thread downLoadThread;

	// 启动下载线程下载安装包
	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Touches the ProgressBar, so it must run on the UI thread, and only after showDownloadDialog
	 * has created mProgress.
	 */
	public void update_progress() {
		mProgress.setProgress(progress);
	}
}
