/*
 * Keeps per-thread download progress in the download_info table, with one row per thread of a url
 * holding its byte range and completed size. A download checks isHasInfors to choose between
 * starting afresh and resuming. It writes the rows once with saveInfos, moves each thread's
 * compelete_size on with updataInfos, reads the rows back with getInfos when it resumes, and drops
 * them with delete. Every method locks on the same instance, so calls from several download
 * threads run one at a time.
 */
package com.leon.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The download_info table of DownloadDBHelper. Every call opens the database anew, and all are
 * synchronized, so one thread's closeDb never cuts another's write short.
 */
public class DownloadDataActionOp {
	/**
	 * Each method asks it for the database, so there is no open handle between calls. After
	 * closeDb, SQLiteOpenHelper reopens the database on the next get...Database call.
	 */
	private DownloadDBHelper dbHelper;

	public DownloadDataActionOp(Context context) {
		dbHelper = new DownloadDBHelper(context);
	}

	/** True when the url has no rows yet, that is when its download starts afresh. */
	public synchronized boolean isHasInfors(String urlstr) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		// count(*) always yields exactly one row, so moveToFirst succeeds even when nothing is
		// stored for the url.
		Cursor cursor = database.rawQuery("select count(*) from download_info where url=?", new String[] { urlstr });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count == 0;
	}

	/**
	 * Inserts without looking at what is already stored, so calling it twice for one url leaves
	 * two rows per thread; isHasInfors is the check for that.
	 */
	public synchronized void saveInfos(List<DownloadInfo> infos) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		for (DownloadInfo info : infos) {
			database.execSQL("insert into download_info(thread_id,start_pos, end_pos,compelete_size,url) values (?,?,?,?,?)",
					new Object[] { info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(), info.getUrl() });
		}
	}

	/**
	 * The column order of the select matches the argument order of the DownloadInfo constructor. A
	 * url with no rows gives an empty list, not null.
	 */
	public synchronized List<DownloadInfo> getInfos(String urlstr) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select thread_id, start_pos, end_pos,compelete_size,url from download_info where url=?",
				new String[] { urlstr });
		while (cursor.moveToNext()) {
			list.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4)));
		}
		cursor.close();
		return list;
	}

	/**
	 * Sets compelete_size to the value given rather than adding to it, so callers pass a thread's
	 * running total. A thread_id and url pair with no row changes nothing.
	 */
	public synchronized void updataInfos(int threadId, int compeleteSize, String urlstr) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.execSQL("update download_info set compelete_size=? where thread_id=? and url=?",
				new Object[] { compeleteSize, threadId, urlstr });
	}

	public synchronized void closeDb() {
		dbHelper.close();
	}

	/**
	 * Removes the rows of every thread of the url at once.
	 */
	public synchronized void delete(String url) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.delete("download_info", "url=?", new String[] { url });
	}
}
