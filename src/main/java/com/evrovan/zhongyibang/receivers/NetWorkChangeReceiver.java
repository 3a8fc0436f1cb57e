/*
 * Passes the receiving context to NetWorkStateUtil.networkCheck for every broadcast it gets,
 * without looking at the intent.
 */
package com.evrovan.zhongyibang.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrovan.zhongyibang.utils.NetWorkStateUtil;

public class NetWorkChangeReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		NetWorkStateUtil.networkCheck(context);
	}
	
}
