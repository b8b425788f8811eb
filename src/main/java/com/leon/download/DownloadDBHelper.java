/*
 * Creates the SQLite database that keeps resumable download progress. The database file is named
 * download.db, and its download_info table holds one row per thread segment: its thread id, byte
 * range, bytes done and url.
 */
package com.leon.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDBHelper extends SQLiteOpenHelper {

	public static final String DOWNLOAD_DATA_FILE_PATH = "/download.db";
	public static final String DOWNLOAD_DATA_FILE_NAME = "download.db";

	public DownloadDBHelper(Context context) {
		// The path constant above is not used here; the database is opened by name at schema
		// version 1.
		super(context, DOWNLOAD_DATA_FILE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// compelete_size counts the bytes already written from start_pos, so a segment can resume
		// at start_pos + compelete_size.
		String sql = "create table download_info(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer,url char)";


		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
