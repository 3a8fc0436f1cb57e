/*
 * Wraps Umeng MobclickAgent calls so that nothing reaches the analytics library while
 * BaseConfigration.CHANNEL equals "gongxinbu"; on every other channel each call passes straight
 * through. Only init can bypass that check, through its force flag.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class MobClickAgentUtil {
	/**
	 * With force true the online config refresh runs whatever the channel; with force false it
	 * follows the same channel check as the other methods.
	 */
	public static void init(boolean force,Context context)
	{
		if(force){
			MobclickAgent.updateOnlineConfig(context);
		}
		else{
			if(!"gongxinbu".equals(BaseConfigration.CHANNEL))
				MobclickAgent.updateOnlineConfig(context);
		}
	}
	
	public static void onResume(Context context)
	{
		if(!"gongxinbu".equals(BaseConfigration.CHANNEL)){
			MobclickAgent.onResume(context);
		}
	}
	
	public static void onPause(Context context)
	{
		if(!"gongxinbu".equals(BaseConfigration.CHANNEL)){
			MobclickAgent.onPause(context);
		}
	}
	
	public static void onEvent(Context context, String eventId)
	{
		if(!"gongxinbu".equals(BaseConfigration.CHANNEL)){
			MobclickAgent.onEvent(context, eventId);
		}
	}
	
	public static void onEvent(Context context, String eventId, HashMap<String,String> values)
	{
		if(!"gongxinbu".equals(BaseConfigration.CHANNEL)){
			MobclickAgent.onEvent(context, eventId, values);
		}
	}
}
