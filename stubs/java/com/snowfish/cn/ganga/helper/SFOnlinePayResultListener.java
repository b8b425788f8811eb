// Stand-in for the channel SDK's payment callbacks (a billing service, not served).
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {
	void onFailed(String remain);

	void onOderNo(String orderNo);

	void onSuccess(String remain);
}
