/*
 * Static helpers for external storage: finding its root path, creating folders, writing bytes to a
 * file, and checking mount state and free megabytes. isAvaiableSpace calls hasStorage first, so an
 * unmounted card always reports no space.
 */
package com.welririx.fantasyTown;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class SDCardUtil {
	/**
	 * 获取SDCard的目录路径功能
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 创建目录
	 */
	public static File createFolder(String path) {
		File dir = new File(path);
		// The result of mkdirs is ignored, so the returned File may still not exist if creation
		// failed.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 将字节数组写入到SD卡上的文件中，写入失败时返回false
	 */
	public static boolean writeSDCardFile(String fileName, byte[] byteArray) {
		FileOutputStream outputStream = null;
		File file = null;
		try {
			file = new File(fileName);
			// Without append mode any existing file is truncated; any exception, including one
			// from a null array, is caught below and becomes false.
			outputStream = new FileOutputStream(file);
			outputStream.write(byteArray);
			outputStream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception closeError) {
				}
			}
			return false;
		}

	}
	
	public static final int APK_SIZE_MB = 230;
	// 判断SD卡是否ok
	public static boolean hasStorage() {
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state passes, so a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(state) ? true : false;
	}

	public static boolean isAvaiableSpace(int sizeMB) {
		boolean ishasSpace = false;
		if (hasStorage()) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			StatFs statFs = new StatFs(sdcard);
			long blockSize = statFs.getBlockSize();
			long blocks = statFs.getAvailableBlocks();
			// Whole MiB by truncating division: 250000 blocks of 4096 bytes is 1,024,000,000
			// bytes, which gives 976.
			long availableSpare = (blocks * blockSize) / (1024 * 1024);

			Log.d("[SDCard]\u00ca\u00a3\u00d3\u00e0\u00bf\u00d5\u00bc\u00e4", "availableSpare = " + availableSpare);

			// Strictly greater, so having exactly sizeMB free reports no space.
			if (availableSpare > sizeMB) {
				ishasSpace = true;
			}
		}
		return ishasSpace;
	}
}
