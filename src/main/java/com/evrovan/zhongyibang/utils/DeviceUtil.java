/*
 * Records the device brand and SDK level when the class loads, and after init(context) the screen
 * size in pixels and dip plus the density scale used by px2dip and dip2px. init must run before
 * either conversion, since ScreenScale stays 0 until then.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

/**
 * 手机相关信息
 */
public class DeviceUtil {
	private static float ScreenScale=0;
	public static float ScreenWidthInPixels;
	public static float ScreenHeightPixels;
	public static float ScreenWidthInDip;
	public static float ScreenHeightDip;
	/**
	 * 判断是否是三星
	 */
	public static boolean isSamSung=false;
	/**
	 * 判断是否是小米
	 */
	public static boolean isXiaome=false;
	/*
	判断是否是华为
	 */
	public static boolean isHuaWei=false;
	public static int SDKINT=0;
	static{
		String nBrand=Build.BRAND;
		if(nBrand!=null){
			nBrand=nBrand.toLowerCase();
			// Samsung matches any brand containing "samsung", the others only an exact lower-cased
			// name, and at most one flag is set.
			if("samsung".equals(nBrand)||nBrand.indexOf("samsung")!=-1){
				isSamSung=true;
			}else if("xiaomi".equals(nBrand)){
				isXiaome=true;
			}else if("huawei".equals(nBrand)){
				isHuaWei=true;
			}
		}
		SDKINT=Build.VERSION.SDK_INT;
	}
	
	public static void init(Context context){
		DisplayMetrics mDisplayMetrics=new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
		// Scale is dpi over 160; e.g. 480 dpi gives 3.0.
		ScreenScale=(float)(mDisplayMetrics.densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
		ScreenWidthInPixels=mDisplayMetrics.widthPixels;
		ScreenHeightPixels=mDisplayMetrics.heightPixels;
		ScreenWidthInDip=px2dip(ScreenWidthInPixels);
		ScreenHeightDip=px2dip(ScreenHeightPixels);
		Log.d("screenscale",""+ScreenScale);
	}
    public static int px2dip(float pxValue) {
        // Adding 0.5 before truncation rounds to nearest for non-negative input, e.g. 1081 px at
        // scale 3.0 gives 360.83 + 0.5, truncated to 361.
        return (int) (pxValue / ScreenScale + 0.5f);  
    }
    
    public static int dip2px(float dipValue) {
        return (int) (dipValue * ScreenScale + 0.5f);  
    }

}
