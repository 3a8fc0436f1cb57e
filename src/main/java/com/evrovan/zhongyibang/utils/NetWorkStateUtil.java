/*
 * Records whether the device has an active network in the shared flag
 * BaseConfigration.NETWORKSTATUS, so other code can read the last checked state without querying
 * the system again.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.zhongyibang.config.BaseConfigration;

/**
 * Description: 网络监听工具类，监听网络可用性
 */
public class NetWorkStateUtil {
	public static void networkCheck(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// No isConnected() check is made, so any active network counts as connected; only a null
		// result means disconnected.
		if (mNetworkInfo != null) {
			BaseConfigration.NETWORKSTATUS = BaseConfigration.CONNECTED;
		} else {
			BaseConfigration.NETWORKSTATUS = BaseConfigration.DISCONNECTD;
		}
	}
}
