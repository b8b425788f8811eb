/*
 * Fetches a url's body with an HTTP GET on a new thread for each call, then posts the result to
 * the main looper, where the listener runs. Every failure ends in REQUEST_FAILED, so each request
 * leads to exactly one listener call.
 */
package com.welririx.fantasyTown.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a url off the UI thread and hands its body to the listener on the UI thread. A request
 * that fails hands on "-1".
 */
public class SdkUserInfoTask {
	public static final String REQUEST_FAILED = "-1";

	public static SdkUserInfoTask newInstance() {
		return new SdkUserInfoTask();
	}

	public void doUrlRequest(Context context, final String url, final SdkUrlInfoListener listener) {
		// Bound to the main looper rather than the caller's, so the listener runs on the UI thread
		// even when doUrlRequest is called from a worker thread.
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String body = get(url);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onGotUrlInfo(body);
					}
				});
			}
		}).start();
	}

	private static String get(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each time out after 10 s, so a server that never answers ends
			// in REQUEST_FAILED instead of holding the thread.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			// Any status other than 200, such as 204 or 404, is reported as a failure; the finally
			// block still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return REQUEST_FAILED;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			is.close();
			// Decoded as UTF-8 and trimmed, so surrounding whitespace or a trailing newline never
			// reaches the listener.
			return out.toString("UTF-8").trim();
		} catch (Exception e) {
			Log.e(SdkUserInfoTask.class.getSimpleName(), "request failed: " + url, e);
			return REQUEST_FAILED;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
