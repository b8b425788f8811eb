// Stand-in for Umeng's update SDK (not served): told the outcome of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse response);
}
