/*
 * Extracts zip archives into the app's folder on external storage, either from a bundled asset
 * (data.zip or a.zip) or from a zip file already on the device, on a background thread.
 * startToUnZip and unZipBySDCard both pass an input stream to unZip, which writes each entry and
 * reports progress through the CopyFileFinishListener given at construction. A per-index JSON
 * record in SharedPreferences is read by isNeedToCopy and written after a successful asset
 * extraction, so later calls skip extraction until the app's versionCode changes. Callbacks made
 * inside the started threads run on those threads, not on the caller's.
 */
package com.welririx.fantasyTown;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CopyFile {
	public static final int DATA_COPY = 1;
	public static final int OTHER_COPY = 2;
	/**
	 * JSON keys of the per-index record; the VersionName key holds the integer versionCode, not a
	 * version name string.
	 */
	private static final String IS_COPY_FINISH = "IsCopyFinish";
	private static final String VERSION_NAME = "VersionName";
	/**
	 * Prefix of the SharedPreferences key with the copy index appended, so DATA_COPY uses
	 * "SaveJsonName1" and OTHER_COPY uses "SaveJsonName2".
	 */
	private static final String SAVE_JSON_NAME = "SaveJsonName";
	public static int DATA_SIZE_IN_MIB = 370;
	/**
	 * Computed once at class load, so later changes to DATA_SIZE_IN_MIB do not update it. The
	 * product is taken in int before widening: 370 * 1024 * 1024 = 387,973,120 bytes, which fits
	 * only while the MiB value stays below 2048.
	 */
	public static long DATA_SIZE = DATA_SIZE_IN_MIB * 1024 * 1024;
	static int sFinishCount = 0;

	CopyFile(Context context, CopyFileFinishListener copyFileFinish) {
		mContext = context;
		mCopyFileFinish = copyFileFinish;
	}

	public static interface CopyFileFinishListener {
		public void copyFileFinish(int index);
		public void unZipSDCardFileFinish();
		public void noSDCard();
		public void notEnoughSize();
		public void beginToCopy();
		public void copyFileFailed();
	}

	private CopyFileFinishListener mCopyFileFinish = null;
	private Context mContext = null;

	/**
	 * Returns "" when external storage is not mounted, which startToUnZip treats as no SD card.
	 * Otherwise it returns <external root>/Android/data/<package name> with no trailing separator.
	 */
	private String getStorageSavePath() {
		String sdpath = "";
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			ApplicationInfo appInfo = mContext.getApplicationInfo();
			sdpath = Environment.getExternalStorageDirectory() + "/Android/data"
					+ "/" + appInfo.packageName;
		}
		return sdpath;
	}

	/**
	 * Returns false only when the stored record for this index says the copy finished and its
	 * saved versionCode equals the installed one. With no record, the default JSON has
	 * IsCopyFinish false, so the answer is true. If the package lookup or parsing throws, isNeed
	 * keeps its initial true.
	 */
	public static boolean isNeedToCopy(int dataOrOtherFile,Context context) {
		boolean isNeed = true;

		final String saveName = SAVE_JSON_NAME + dataOrOtherFile;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					context.getPackageName(), Context.MODE_PRIVATE);
			JSONObject jsonObj = new JSONObject(sharedPreferences.getString(saveName,
					" {\"IsCopyFinish\":false,\"VersionName\":0}"));
			int versionCode = jsonObj.getInt(VERSION_NAME);
			isNeed = !(jsonObj.getBoolean(IS_COPY_FINISH) && versionCode == packageInfo.versionCode);

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isNeed;
	}

	/**
	 * Creates every missing directory before the last '/'. A path with no '/' creates nothing, and
	 * any exception is printed and swallowed.
	 */
	public static void makeRootDirectory(String filePath) {
		File file = null;
		try {
			int lastSlash = filePath.lastIndexOf('/');
			if (lastSlash != -1) {
				String subPath = filePath.substring(0, lastSlash);
				file = new File(subPath);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For base /d and entry path /d/../x, the canonical target is /x, which neither equals /d nor
	 * starts with "/d/", so an IOException ends the whole extraction. Appending the separator to
	 * the prefix keeps a sibling such as /dx from matching /d.
	 */
	private static File resolveEntryFile(File baseDir, String entryPath)
			throws IOException {
		File target = new File(entryPath);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry outside target directory: "
					+ entryPath);
		}
		return target;
	}

	/**
	 * Writes each entry under unSavePath through a 1 MiB buffer, then closes the zip stream and
	 * with it the given input stream. Progress goes to copyFileFinish as 1 before the first entry,
	 * then each change in whole percent of bytes written against DATA_SIZE, then 100. Exceptions
	 * propagate to the caller and leave any files already written in place.
	 */
	private void unZip(InputStream inptStream, String unSavePath)
			throws Exception {
		byte[] buf = new byte[1024 * 1024];

		int readedBytes = 0;
		File savePathDir = new File(unSavePath);
		if (!savePathDir.exists()) {
			savePathDir.mkdirs();
		}
		Log.e(CopyFile.class.getSimpleName(), "DATA_SIZE=" + DATA_SIZE);
		// Only streams that support mark/reset can be rewound
		if (inptStream.markSupported()) {
			inptStream.reset();
		}
		ZipInputStream zipIptStream = new ZipInputStream(inptStream);
		ZipEntry zipEntry = zipIptStream.getNextEntry();
		long completed = 0;
		int percent = 0;
		mCopyFileFinish.copyFileFinish(1);
		while (zipEntry != null) {
			if (!zipEntry.isDirectory()) {
				String filePath = unSavePath + File.separator
						+ zipEntry.getName();

				// The containment check runs before makeRootDirectory and createNewFile, so
				// nothing is created for a rejected entry.
				File file = resolveEntryFile(savePathDir, filePath);
				makeRootDirectory(filePath);
				file.createNewFile();
				FileOutputStream fileOutStream = new FileOutputStream(file);
				while ((readedBytes = zipIptStream.read(buf)) > 0) {
					fileOutStream.write(buf, 0, readedBytes);

					// progress is reported against the expected total data size
					completed += readedBytes;
					// With DATA_SIZE at 387,973,120 bytes, 3,879,731 bytes written gives 100 *
					// 3,879,731 / 387,973,120 = 1. Because of integer division, each reported step
					// needs about 3.7 MiB more. Once percent reaches 100 or more the loop sends no
					// further updates.
					long curPercent = 100 * completed / DATA_SIZE;
					if (curPercent != percent && percent < 100) {
						percent = (int) curPercent;
						if (percent == 0)
							percent = 1;
						mCopyFileFinish.copyFileFinish(percent);
					}
				}
				fileOutStream.close();
			} else {
				// Directory entries get the same containment check. mkdir creates only the last
				// level, so its parent must already exist.
				resolveEntryFile(savePathDir,
						unSavePath + File.separator + zipEntry.getName())
						.mkdir();
			}
			zipIptStream.closeEntry();
			zipEntry = zipIptStream.getNextEntry();
		}
		Log.e(CopyFile.class.getSimpleName(), "complete is " + completed);
		zipIptStream.close();
		mCopyFileFinish.copyFileFinish(100);
	}

	/**
	 * The storage check runs on the calling thread, so noSDCard is reported synchronously and the
	 * rest runs on a new thread. The completion record is stored only after extraction succeeds,
	 * so a failed run is repeated on the next call.
	 */
	public void startToUnZip(final int dataOrOtherFile) {
		final String sdpath = getStorageSavePath();
		if (sdpath.equals("")) {
			mCopyFileFinish.noSDCard();
			return;
		}
		final String saveName = SAVE_JSON_NAME + dataOrOtherFile;
		new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream inptStream = null;
				try {
					Log.d("FantasyTown",
							"begin-----------------------");
					PackageInfo packageInfo = mContext
							.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0);
					SharedPreferences sharedPreferences = mContext
							.getSharedPreferences(mContext.getPackageName(),
									Context.MODE_PRIVATE);
					if (CopyFile.isNeedToCopy(dataOrOtherFile, mContext)) {
						// Free space is compared with the MiB figure DATA_SIZE_IN_MIB, not with
						// the byte count, and the same limit applies to both archives.
						if (GameUtil.getInstance().getSDFreeSize() < DATA_SIZE_IN_MIB) {
							mCopyFileFinish.notEnoughSize();
							Log.d("FantasyTown",
									"不够空间");
							return;
						}
						Log.d("FantasyTown",
								"start copy-----------------------");

						// Only the non-data archive triggers beginToCopy first. Both archives are
						// extracted to the same storage path.
						if (dataOrOtherFile == DATA_COPY) {
							AssetManager asm = mContext.getAssets();
							inptStream = asm.open("data.zip");
							unZip(inptStream, sdpath);
						} else {
							AssetManager asm = mContext.getAssets();
							inptStream = asm.open("a.zip");
							mCopyFileFinish.beginToCopy();
							unZip(inptStream, sdpath);
						}
						if (inptStream != null) {
							inptStream.close();
						}
						Log.d("FantasyTown",
								"save-----------------------");
						// The record stores true and versionCode under the VersionName key. commit
						// writes synchronously on this worker thread.
						JSONObject jsonObj = new JSONObject();
						jsonObj.put(IS_COPY_FINISH, true);
						jsonObj.put(VERSION_NAME, packageInfo.versionCode);
						Editor editor = sharedPreferences.edit();
						editor.putString(saveName, jsonObj.toString());
						editor.commit();
					} else {
						mCopyFileFinish.copyFileFinish(100);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// 资源包缺失、损坏或写入失败
					e.printStackTrace();
					if (inptStream != null) {
						try {
							inptStream.close();
						} catch (IOException closeError) {
						}
					}
					mCopyFileFinish.copyFileFailed();
				}
			}
		}).start();

	}

	/**
	 * Extracts an existing zip into the storage path plus "/" with no free-space check and no
	 * version record. A missing file returns without any listener callback.
	 */
	public void unZipBySDCard(final String filePath) {
		if (filePath == "")
			return;
		final File file = new File(filePath);
		if (!file.exists()) {
			Log.d("FantasyTown", "文件不存在:" + filePath);
			return;
		}
		final String sdpath = getStorageSavePath();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					String savePath = sdpath + "/";
					FileInputStream inptStream = new FileInputStream(file);
					unZip(inptStream, savePath);
					mCopyFileFinish.unZipSDCardFileFinish();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					mCopyFileFinish.copyFileFailed();
				} catch (IOException e) {
					e.printStackTrace();
					mCopyFileFinish.copyFileFailed();
				} catch (Exception e) {
					e.printStackTrace();
					mCopyFileFinish.copyFileFailed();
				}
			}
		}).start();
	}
}
