// Stand-in for Umeng's update SDK (not served): told how an update's download goes.
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadEnd(int result, String file);

	void OnDownloadStart();

	void OnDownloadUpdate(int progress);
}
