/*
 * Sets up process-wide state once when the app starts. It loads the default shared preferences and
 * fills the static BaseConfigration fields: the login flag, the user id, version, channel and
 * symptom data version. It then initialises the device, network, data, sharing, analytics and
 * update-alarm helpers in a fixed order. It also keeps a static reference to itself and a list of
 * registered activities, so that exitApp can close them together.
 */
package com.evrovan.zhongyibang.application;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evrovan.zhongyibang.alarm.UpdateAlarm;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.NetWorkStateUtil;
import com.evrovan.zhongyibang.utils.ShareSDKUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;

import java.util.LinkedList;

public class ZhongYiBangApplication extends Application{
	
	/**
	 * Assigned in onCreate, so getInstance returns null until the application has been created.
	 */
	private static ZhongYiBangApplication instance; 
	/**
	 * Activities are added through addActivities and dropped through removeActivities; exitApp
	 * finishes only those still listed.
	 */
	private LinkedList<Activity> activities = new LinkedList<Activity>();
	
	public static SharedPreferences Preferences;
	public static final String UID = "uid";
	public static final String LOGIN = "login";
	public static final String SPLASHED = "splash";
	public static final String INTRO = "intro";
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// MID is set first because both login branches below use it as the fallback UID.
		BaseConfigration.MID = ZhongYiBangUtil.getMid(this);
		
		if(Preferences.getBoolean(LOGIN, false)){
			BaseConfigration.LOGIN = true;
			// A logged-in user with no stored uid still gets MID as UID.
			BaseConfigration.UID = Preferences.getString(UID, BaseConfigration.MID);
		}else{
			BaseConfigration.LOGIN = false;
			BaseConfigration.UID = BaseConfigration.MID;
		}
		BaseConfigration.VERSION = ZhongYiBangUtil.getVersion(this);
		BaseConfigration.VERSIONCODE = ZhongYiBangUtil.getVersionCode(this);
		BaseConfigration.CHANNEL = ZhongYiBangUtil.getChannel(this);
		BaseConfigration.SYMPTOMDATAVERSION = ZhongYiBangUtil.getSymptomDataVersion(this);
		DeviceUtil.init(this);
		NetWorkStateUtil.networkCheck(this);
		DataFactory.init();
		ShareSDKUtil.init(false,this);
		MobClickAgentUtil.init(false, this);
		UpdateAlarm.init(this);
		// Copied only after DeviceUtil.init has run, so any value set there is picked up.
		BaseConfigration.SDKINT = DeviceUtil.SDKINT;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * Finishes every listed activity; when all is true it also ends the process with
	 * System.exit(0).
	 */
	public void exitApp(boolean all){
		for (Activity activity : activities) {
			activity.finish();
		}
		if(all){
			System.exit(0);
		}
	}
	public void addActivities(Activity activity){
		activities.add(activity);
	}
	public void removeActivities(Activity activity){
		activities.remove(activity);
	}
	public static ZhongYiBangApplication getInstance(){
		return instance;
	}
}
