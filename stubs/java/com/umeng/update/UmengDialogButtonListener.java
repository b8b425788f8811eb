// Stand-in for Umeng's update SDK (not served): told which button of the update dialog was hit.
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
