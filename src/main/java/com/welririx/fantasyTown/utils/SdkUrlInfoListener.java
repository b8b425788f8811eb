/*
 * Callback through which SdkUserInfoTask.doUrlRequest hands over the result of a request.
 */
package com.welririx.fantasyTown.utils;

public interface SdkUrlInfoListener {
	/** The response body, on the UI thread; never null. */
	public void onGotUrlInfo(String urlInfo);
}
