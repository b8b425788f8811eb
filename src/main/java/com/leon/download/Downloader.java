/*
 * Downloads one URL into the app's files directory by splitting it into byte ranges, with one
 * thread per range, so it can be paused and resumed. getDownloaderInfors must run first. On a
 * first download it sizes the local file and saves the ranges through DownloadDataActionOp;
 * otherwise it reloads the saved ranges and their progress. download then starts a MyThread for
 * each range. Each thread writes at its own offset, saves its progress after every chunk and posts
 * the chunk size to the handler. The state field is shared with the threads and read by them to
 * stop on pause.
 */
package com.leon.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
	private int threadcount;
	private int state = INIT;
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	private static final int FINISH = 4;
	private String urlstr;
	private String localfile;
	private int fileSize;
	private DownloadDataActionOp dao;
	private List<DownloadInfo> infos;
	private Handler mHandler;

	public Downloader(String urlstr, String fileName, int threadcount, Context context, Handler mHandler) {
		this.urlstr = urlstr;
		// The download always goes into getFilesDir, whatever path fileName suggests.
		this.localfile = context.getFilesDir() + "/" + fileName;
		this.threadcount = threadcount;
		this.mHandler = mHandler;
		dao = new DownloadDataActionOp(context);
	}

	// False when the size could not be had or the local file could not be made.
	private boolean init() {
		try {
			URL url = new URL(urlstr);
			HttpURLConnection conection = (HttpURLConnection) url.openConnection();
			conection.setConnectTimeout(5 * 1000);
			conection.setRequestMethod("GET");
			// getContentLength is used both as the planned size and as the length given to the
			// local file.
			fileSize = conection.getContentLength();

			File file = new File(localfile);
			if (!file.exists()) {
				file.createNewFile();
			}
			// 本地访问文件
			RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
			// The file is made full size up front so that each thread can seek to its own range
			// and write in any order.
			accessFile.setLength(fileSize);
			accessFile.close();
			conection.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isFirst(String urlstr) {
		return dao.isHasInfors(urlstr);
	}

	// 关闭数据库
	public void closeDB() {
		dao.closeDb();
	}

	// 重置下载状态
	public void reset() {
		state = INIT;
	}

	public void download() {
		// A no-op until getDownloaderInfors has filled infos; a second call while downloading is
		// ignored.
		if (infos != null) {
			if (state == DOWNLOADING)
				return;
			state = DOWNLOADING;
			for (DownloadInfo info : infos) {
				// Each thread resumes from its saved complete size, so after a pause only the
				// missing bytes are asked for.
				new MyThread(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), info.getUrl()).start();
			}
		}
	}

	public LoadInfo getDownloaderInfors() {
		// New ranges are planned when dao.isHasInfors reports true for this url; otherwise the
		// saved ranges are read back.
		if (isFirst(urlstr)) {
			// 初始化失败时不保存下载信息，返回null
			if (!init()) {
				return null;
			}
			// threadcount must be at least 1. For 10 bytes and 3 threads, range is 3, giving 0-2,
			// 3-5 and a last range of 6-9 that takes the remainder.
			int range = fileSize / threadcount;
			infos = new ArrayList<DownloadInfo>();
			for (int i = 0; i < threadcount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i * range, (i + 1) * range - 1, 0, urlstr);
				infos.add(info);
			}
			DownloadInfo info = new DownloadInfo(threadcount - 1, (threadcount - 1) * range, fileSize - 1, 0, urlstr);
			infos.add(info);
			dao.saveInfos(infos);
			// A fresh plan reports zero bytes done.
			return new LoadInfo(fileSize, 0, urlstr);
		} else {
			infos = dao.getInfos(urlstr);
			int size = 0;
			int compeleteSize = 0;
			for (DownloadInfo info : infos) {
				compeleteSize += info.getCompeleteSize();
				// Ranges are inclusive, so 3-5 counts as 3 bytes; the total rebuilds the file size
				// from the saved rows.
				size += info.getEndPos() - info.getStartPos() + 1;
			}
			return new LoadInfo(size, compeleteSize, urlstr);
		}
	}

	public boolean isFinish() {
		return state == FINISH;
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	public void pause() {
		state = PAUSE;
	}

	public void finish() {
		state = FINISH;
	}

	public void delete(String url) {
		if (dao != null) {
			dao.delete(url);
		}
	}

	private class MyThread extends Thread {
		private int threadId;
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;

		public MyThread(int threadId, int startPos, int endPos, int compeleteSize, String urlstr) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
		}

		@Override
		public void run() {
			HttpURLConnection connection = null;
			RandomAccessFile randomAccessFile = null;
			InputStream is = null;
			try {
				URL url = new URL(urlstr);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5 * 1000);
				connection.setRequestMethod("GET");
				// The Range header asks only for the bytes after those already written, up to
				// endPos inclusive.
				connection.setRequestProperty("Range", "bytes=" + (startPos + compeleteSize) + "-" + endPos);
				randomAccessFile = new RandomAccessFile(localfile, "rwd");
				// Seeking to the same offset as the Range start keeps the received bytes at their
				// true place in the file.
				randomAccessFile.seek(startPos + compeleteSize);
				// 将要下载的文件到保存到本地
				is = connection.getInputStream();
				// 1024 << 2 is a 4096-byte chunk.
				byte[] buffer = new byte[1024 << 2];
				int length = -1;
				while ((length = is.read(buffer)) != -1) {
					randomAccessFile.write(buffer, 0, length);
					compeleteSize += length;
					// 更新数据库中的下载信息
					dao.updataInfos(threadId, compeleteSize, urlstr);

					// 用消息将下载信息传给进度条，对进度条进行更新
					if(mHandler != null){
						Message msg = Message.obtain();
						msg.obj = urlstr;
						// arg1 carries only this chunk's byte count, so the handler must add the
						// counts up itself.
						msg.arg1 = length;
						mHandler.sendMessage(msg);
					}

					// Pause is checked only after a chunk is written, so a thread stops at a chunk
					// boundary with its progress already saved.
					if (state == PAUSE) {
						return;
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (randomAccessFile != null) {
						randomAccessFile.close();
					}
					if (connection != null) {
						connection.disconnect();
					}

					// Each finishing thread closes the dao, whether it ended normally, paused or
					// failed.
					dao.closeDb();
				} catch (Exception e) {
				}
			}
		}
	}
}
