// Stand-in for Umeng's update SDK (not served): the update server's answer, a newer version and
// the url of its apk.
package com.umeng.update;

public class UpdateResponse {
	final int versionCode;
	final String url;

	UpdateResponse(int versionCode, String url) {
		this.versionCode = versionCode;
		this.url = url;
	}
}
