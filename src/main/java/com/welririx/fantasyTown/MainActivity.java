/*
 * Hosts the Cocos2d-x game activity and bridges its native code to Android services and the
 * platform SDK. onCreate shows a background image, starts the notification service, sets up crash
 * reporting and the update agent, then builds sHandler and registers it with native code. After
 * that, native code drives the activity by posting message codes to sHandler, which handles them
 * on the main thread. In a typical start, MSG_TYPE_SDK_INIT runs init, which checks the network,
 * passes version data to native code, starts unzipping resources and initializes the SDK. CopyFile
 * reports back through the listener methods, which post to the same handler, and
 * MSG_TYPE_START_GAME removes the background image.
 */
package com.welririx.fantasyTown;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.hellojni.UpdateHelper;
import com.brinorio.android.R;
import com.welririx.fantasyTown.sdk.SdkApi;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;

public class MainActivity extends Cocos2dxActivity implements CopyFile.CopyFileFinishListener{
	/**
	 * Holds the response from the last update check that returned status 0; the dialog listener
	 * reads it when the user's choice arrives as status 5.
	 */
	static UpdateResponse updateInfo = null;
	/**
	 * Set at the start of onCreate and used as the context by the handler, the update listeners
	 * and the service intent.
	 */
	public static MainActivity activity = null;
	public static Handler GetHandler()
	{
		return sHandler;
	}
	PowerManager.WakeLock mWakeLock;
	/**
	 * Null until onCreate builds it, so GetHandler returns null before then.
	 */
	private static Handler sHandler = null;
	private CopyFile copyFile = null;
	ImageView bgView = null;
	ProgressDialog mypDialog = null;
	
	/**
	 * Always true, so copyResource always starts the data unzip.
	 */
	private static final boolean IsFullPackage = true;
	
	/**
	 * With no connected network, a dialog whose OK button exits the game is shown, and the
	 * version, copy and SDK steps are skipped.
	 */
	private void init() {
		// 下面是联网判断
		if (!GameUtil.getInstance().isConnectingToInternet(this)) {
			Resources res = getResources();
			showDialog(res.getString(R.string.PROMPT), "没有网络连接，请检查网络后再运行游戏", res.getString(R.string.OK), "", true);
			return;
		}
		// A failed package lookup is only logged; init still goes on to copy resources and set up
		// the SDK.
		try {
			initGameInfo();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 下面是解压游戏资源
		copyResource();
		// 下面是融合SDK相关初始化操作
		SdkApi.initSdk();
	}
	/**
	 * Removes the background image added in onCreate once native code reports that the game has
	 * started.
	 */
	private void initGame() {
		if(bgView != null) {
			mFrameLayout.removeView(bgView);
		}
	}
	private void initGameInfo() throws PackageManager.NameNotFoundException {
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
		FantasyTown.nativeGetVersion(packageInfo.versionName, packageInfo.versionCode, getPackageName());
	}
	private void copyResource() {
		copyFile = new CopyFile(MainActivity.this, this);
		// Native code is told with index 0 before the unzip begins, but only when CopyFile reports
		// that a copy is needed.
		if (IsFullPackage &&CopyFile.isNeedToCopy(CopyFile.DATA_COPY, MainActivity.this)){
			Log.d("FantasyTown", "第一次解压");
			Toast.makeText(this, "第一次进入游戏需要对资源包进行解压，请您耐心等待！", Toast.LENGTH_SHORT).show();
			FantasyTown.nativeCopyFinish(0);
		}
		if (IsFullPackage) {
			copyFile.startToUnZip(CopyFile.DATA_COPY);
		}
	}
	
	/**
	 * Starts an update check, which is also allowed over mobile data, then registers listeners for
	 * its result, the dialog buttons and the download.
	 */
	private void createAutoUpdate() {
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse response) {
				switch (updateStatus) {
					case 0:
						updateInfo = response;
						break;
					default:
						break;
				}
			}
		});
		UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
			@Override
			public void onClick(int status) {
				switch (status) {
					// If the new version is already downloaded, only the install prompt is shown.
					// Otherwise a progress dialog that cannot be cancelled appears, and
					// OnDownloadUpdate fills it.
					case 5:
						if (updateInfo != null) {
							// 新版本已下载完成，提示安装
							if (UmengUpdateAgent.downloadedFile(activity.getApplicationContext(), updateInfo) != null) {
								Resources res = getResources();
								showDialog(res.getString(R.string.PROMPT), "请安装新版本之后再运行游戏", res.getString(R.string.OK), "", false);
								break;
							}
							mypDialog = new ProgressDialog(activity);
							mypDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mypDialog.setTitle(getResources().getString(com.example.libxmh.R.string.app_name));
							mypDialog.setMessage("努力更新中。。。请稍候^_^");
							mypDialog.setIcon(R.drawable.icon);
							mypDialog.setIndeterminate(false);
							mypDialog.setCancelable(false);
							mypDialog.show();
						}
						break;
					// Tells native code to exit, finishes the activity and then kills the process.
					case 6:
						Toast.makeText(activity, "退出", Toast.LENGTH_SHORT).show();
						FantasyTown.nativeExitGame();
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
						break;
					case 7:
						Toast.makeText(activity, "忽略更新", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
			}
		});
		UmengUpdateAgent.setDownloadListener(new UmengDownloadListener() {
			@Override
			public void OnDownloadEnd(int result, String file) {
				// Shows the install prompt; with finish set to false it cannot be cancelled and
				// the back key is blocked.
				if (new File(file) != null) {
					Resources res = getResources();
					showDialog(res.getString(R.string.PROMPT), "请安装新版本之后再运行游戏", res.getString(R.string.OK), "", false);
				}
			}

			@Override
			public void OnDownloadStart() {
			}

			@Override
			public void OnDownloadUpdate(int progress) {
				if (mypDialog != null) {
					mypDialog.setProgress(progress);
				}
			}
		});
	}
	
	/**
	 * Free space in bytes is the number of available blocks times the block size, cast to int.
	 */
	private int leftSizeInSDCard(){
		File path = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(path.getPath());
		long blockSize = sf.getBlockSize();
		long validBlockCount = sf.getAvailableBlocks();
		return (int) (validBlockCount * blockSize);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Set before anything else, because the service intent and the handlers read
		// MainActivity.activity.
		activity = this;
		
		UpdateHelper.init(activity);
		// bgView is added only after this call, since Cocos2dxActivity sets up mFrameLayout in its
		// onCreate.
		super.onCreate(savedInstanceState);
		bgView = new ImageView(this);
		bgView.setImageResource(R.drawable.bg_9game);
		bgView.setScaleType(ImageView.ScaleType.FIT_XY);
		mFrameLayout.addView(bgView);
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// Keeps the screen on but dim. It is acquired in onResume and released in onPause, so it
		// is held only while the activity is in the foreground.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "FantasyTown");
		Intent service=new Intent(MainActivity.activity, FantasyTownService.class); //初始化intent
		// Starts FantasyTownService, which checks the push list once a second and posts
		// notifications.
		startService(service);
		
		SdkApi.init(this);
		
		BuglyStrategy strategy = new BuglyStrategy(); 
		strategy.setAppChannel(this.getPackageName());
		strategy.setAppPackageName("com.welririx.fantasyTown");
		CrashReport.initCrashReport(activity, "YOUR_BUGLY_APP_ID", false);
		createAutoUpdate();
		sHandler = new Handler() {
			@SuppressLint("NewApi")
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
					// arg1 is the index that copyFileFinish received from CopyFile, passed
					// straight on to native code.
					case FantasyTown.MSG_TYPE_COPY_DONE:
						FantasyTown.nativeCopyFinish(msg.arg1);
						break;
					case FantasyTown.MSG_TYPE_NOT_ENOUGH_SIZE:
						Resources res = getResources();
						showDialog(res.getString(R.string.PROMPT), "储存卡内没有足够的容量，请释放容量后再运行游戏", res.getString(R.string.OK), "", true);
						break;
					case FantasyTown.MSG_TYPE_BEGIN_COPY:
						Toast.makeText(MainActivity.activity, "请确保在wifi环境下下载资源,避免造成大量流量损失", Toast.LENGTH_LONG).show();
						break;
					case FantasyTown.MSG_TYPE_START_GAME:
						initGame();
						break;
					case FantasyTown.MSG_TYPE_GET_CLIP_STR:
						ClipboardManager cmb = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);                               
						// Falls back to "" when the clipboard has no primary clip or its item holds no text.
						CharSequence clip = cmb.hasPrimaryClip() ? cmb.getPrimaryClip().getItemAt(0).getText() : null;
						String cliptext = clip != null ? clip.toString() : "";
						FantasyTown.nativeGetClipStr(cliptext);
						break;
					case FantasyTown.MSG_TYPE_SDK_INIT:
						init();
						break;
					// obj is the file name to unzip. This relies on copyFile, which copyResource
					// or setCopyFile sets.
					case FantasyTown.MSG_TYPE_BEGIN_UNZIP:
						String fileName = (String) msg.obj;
						getCopyFile().unZipBySDCard(fileName);
						break;
					case FantasyTown.MSG_TYPE_NETWORK_CONNECTED:
						SdkApi.onNetworkConnected();
						break;
					case FantasyTown.MSG_TYPE_CLICK_LOGINBTN:
						int loginType = msg.arg1;
						SdkApi.clickLoginBtn(loginType);
						break;
					case FantasyTown.MSG_TYPE_BUY_IGNOT:
						// obj must be a String array of at least six entries: product code, product
						// name, item name, local price, real price and discount price. A parse
						// failure here is not caught.
						String [] info1 = (String[]) msg.obj;
						float localPrice = Float.parseFloat(info1[3]);
						float realPrice = Float.parseFloat(info1[4]);
						int discountPrice = Integer.parseInt(info1[5]);
						buyUCIgnot(info1[0], info1[1],info1[2], localPrice, realPrice, discountPrice);
						break;
					case FantasyTown.MSG_TYPE_UMENG_EVENT:
						// obj is a String array whose first entry is the event id and whose second
						// is its label.
						String[] mStrArr = (String[]) msg.obj;
						String id = mStrArr[0];
						String label = mStrArr[1];
						MobclickAgent.onEvent(MainActivity.activity, id,label);
						break;
					case FantasyTown.MSG_TYPE_PLAYER_INFO:
						// obj holds the server id, role id, level, role name and zone name in that
						// order. A level that is not an integer is caught and logged here.
						String[] infos = (String[]) msg.obj;
						try {
							sendPlayerInfo(infos);
						} catch (JSONException e1) {
							e1.printStackTrace();
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						}
						break;
					case FantasyTown.MSG_TYPE_PLAYER_LEVEL_UP_INFO:
						Log.i("login success", "FantasyTown.MSG_TYPE_PLAYER_LEVEL_UP_INFO");
						String[] infoLevelUp = (String[]) msg.obj;
						try {
							sendPlayerLevelUpInfo(infoLevelUp);
						} catch (JSONException e1) {
							e1.printStackTrace();
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						}
						break;
					case FantasyTown.MSG_TYPE_ANTI_ADDI:
						SdkApi.antiAddictionHandler();
						break;
					case FantasyTown.MSG_TYPE_GET_UID:
						String uid = (String) msg.obj;
						loginByUid(uid);
						break;
					case FantasyTown.MSG_TYPE_LOGIN_PAGE:
						loginUCPage();
						break;
					case FantasyTown.MSG_TYPE_LOGOUT:
						logoutUCSDK();
						break;
					case FantasyTown.MSG_TYPE_FULL_UPDATE_SHOW_NOTICE:
						FantasyTown.show_update_progress();
						break;
					case FantasyTown.MSG_TYPE_FULL_UPDATE_PROGRESS:
						FantasyTown.update_download_progress();
						break;
					case FantasyTown.MSG_TYPE_FULL_UPDATE_DONE:
						FantasyTown.install_apk();
						break;
					case FantasyTown.MSG_TYPE_RELOAD_AFTER_UPDATE_SO:
						MainActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								UpdateHelper.reload();
							}
						});
						break;
					default:
						// Codes with no case are only logged.
						Log.d("FantasyTown", "Handler unknow type : " + msg.what);
						break;
				}
			}
		};
		// Native code can only post after this call, so any message it sends earlier has no
		// handler to go to. UpdateManager takes the context registered before it.
		FantasyTown.register_context(this);
		FantasyTown.register_handler(sHandler);
		
	}
	
	
	/**
	 * Lowercases with the default locale, so "AbC" becomes "abc"; the original uid is passed to
	 * native code alongside it.
	 */
	public String getUserGameID(String userID) {
		// 游戏中统一使用小写的userid
		return userID.toLowerCase();
	}
	
	private void loginByUid(String uid) {
		Log.d("FantasyTown", "uid = "+uid);
		// A null or empty uid shows a failure toast, and native code is not told about the login.
		if (uid != null && !uid.isEmpty()) {
			FantasyTown.nativeLoginSuccess(getUserGameID(uid), uid);
		}
		else {
			Toast.makeText(MainActivity.this, "登陆失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void loginUCPage() {
		SdkApi.login();
	}
	
	public void setCopyFile(CopyFile copyFile) {
		this.copyFile = copyFile;
	}
	
	public CopyFile getCopyFile() {
		return copyFile;
	}

	@Override
	public void copyFileFinish(int assetFileFinishIndex) {
		// CopyFile callbacks post to sHandler rather than calling native code directly, so the
		// work runs on the handler's thread.
		Message msg = new Message();
		msg.what = FantasyTown.MSG_TYPE_COPY_DONE;
		msg.arg1 = assetFileFinishIndex;
		sHandler.sendMessage(msg);	
	}
	
	public void unZipSDCardFileFinish() {
		FantasyTown.nativeUnZipDataFinish();	
	}
	@Override
	public void beginToCopy() {
		Message msg = new Message();
		msg.what = FantasyTown.MSG_TYPE_BEGIN_COPY;
		sHandler.sendMessage(msg);
	}

	@Override
	public void noSDCard() {
		Resources res = getResources();
		showDialog(res.getString(R.string.PROMPT), "没有SD卡，请安装SD卡后再运行游戏", res.getString(R.string.OK), "", true);
	}

	@Override
	public void notEnoughSize() {
		Message msg = new Message();
		msg.what = FantasyTown.MSG_TYPE_NOT_ENOUGH_SIZE;
		sHandler.sendMessage(msg);
	}

	@Override
	public void copyFileFailed() {
		// CopyFile calls this from its own thread, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Resources res = getResources();
				showDialog(res.getString(R.string.PROMPT), "资源解压失败，请检查储存卡后再运行游戏", res.getString(R.string.OK), "", true);
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SdkApi.onNewIntent(intent);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		SdkApi.onRestart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the release in onPause; each resume acquires the lock once.
		mWakeLock.acquire();
		MobclickAgent.onResume(this);
		SdkApi.createFloatBtn();
	}
	
	@Override
	public void onPause() {
		mWakeLock.release();
		MobclickAgent.onPause(this); 
		SdkApi.destroyFloatBtn();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		SdkApi.onStop();
	}
	private void buyUCIgnot(String productCode, String productName,String itemName, float localPrice, float realPrice, int discountPrice){
		SdkApi.pay(productCode, productName, itemName, localPrice, realPrice, discountPrice);
	}
	
	private void logoutUCSDK() {
		SdkApi.logout();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SdkApi.exit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("arg0", "物理返回退出 arg0 4");
		// The SDK gets the back key first, and the game's own exit dialog appears only if the SDK
		// does not handle it. The key is consumed either way; every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("arg0", "物理返回退出 arg0 5");
			// SDK未处理退出时弹出游戏自己的退出确认框
			if (!SdkApi.quit()) {
				showExitGameDialog();
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SdkApi.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The positive button always exits both the SDK and the native game. finish does not close the
	 * activity: when it is false, the dialog cannot be cancelled and the back key is swallowed.
	 */
	public void showDialog(String title, String message, String positive, String negative, boolean finish){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			@Override
				public void onClick(DialogInterface dialog, int which) {
					SdkApi.exit();
					FantasyTown.nativeExitGame();
				}
			});
		// An empty or null negative label leaves the dialog with only the positive button.
		if (!"".equals(negative) && negative != null) {
		builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
		}
		if(!finish) {
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Only the first back event, with a repeat count of 0, is swallowed;
					// setCancelable(false) keeps the dialog open on repeats as well.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) { //监控/拦截/屏蔽返回键
						return true;
					} else {
						return false;
					}
					
				}
			});
			builder.setCancelable(false);
		}
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	public void showExitGameDialog() {
		Resources res = getResources();
		showDialog(res.getString(R.string.PROMPT),
				res.getString(R.string.CONFIRM_EXIT_GAME),
				res.getString(R.string.OK), res.getString(R.string.CANCEL), true);
		return;
	}

	/**
	 * infos must hold at least five entries: server id, role id, level, role name and zone name.
	 * The level is sent to the SDK as text in the map and then parsed as an int for the role info.
	 */
	private void sendPlayerInfo(String[] infos) throws JSONException, NumberFormatException {
		String serverId = infos[0];
		String roleId = infos[1];
		String roleLevel = infos[2];
		String roleName = infos[3];
		String zoneName = infos[4];
		Map<String, String> map = new ArrayMap<String, String>();
		map.put("serverId",serverId);
		map.put("serverName", zoneName);
		map.put("roleID",roleId);
		map.put("roleName",roleName);
		map.put("roleLevel",roleLevel);
		SdkApi.submitExtendData(map);
		SdkApi.submitGameRoleInfo(serverId, zoneName, roleId, roleName, Integer.parseInt(roleLevel));
	}
	
	/**
	 * Uses the same five-entry order as sendPlayerInfo, but sends only the level-up call without
	 * the extended map.
	 */
	private void sendPlayerLevelUpInfo(String[] infoLevelUp) throws JSONException, NumberFormatException {
		String serverId = infoLevelUp[0];
		String roleId = infoLevelUp[1];
		String roleLevel = infoLevelUp[2];
		String roleName = infoLevelUp[3];
		String zoneName = infoLevelUp[4];
		SdkApi.submitGameRoleLevelUpInfo(serverId, zoneName, roleId, roleName, Integer.parseInt(roleLevel));
	}
}
