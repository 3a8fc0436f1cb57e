/*
 * Initialises ShareSDK, skipping it on the "gongxinbu" channel unless force is true, the same rule
 * MobClickAgentUtil.init applies.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

import com.evrovan.zhongyibang.config.BaseConfigration;

public class ShareSDKUtil {
	public static void init(boolean force,Context context)
	{
		if(force){
			ShareSDK.initSDK(context);
		}
		else{
			if(!"gongxinbu".equals(BaseConfigration.CHANNEL))
				ShareSDK.initSDK(context);
		}
	}
}
