/*
 * Static helpers shared across the app: device and package identifiers, MD5 hex digests, image
 * compression, comma-list editing, external file paths, URL parameter replacement and a weighted
 * string length. The identifier getters follow one pattern: the first successful lookup is cached
 * in a private static field and returned on later calls, while fallbacks such as "0000", "1.0.0",
 * "", "Unknown" or 0 are returned without caching, so the next call looks again. submitEdit keeps
 * login state in BaseConfigration and in preferences at once.
 */
package com.evrovan.zhongyibang.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 公共工具类
 */
public class ZhongYiBangUtil {
	/**
	 * Null, or 0 for the int fields, means not looked up yet, so a real value of 0 is read from
	 * the system again on every call.
	 */
	private static String MID;
	private static int VERSIONCODE;
	private static String VERSION;
	private static String MAC;
	private static String CHANNEL;
	private static int SYMPTOMDATAVERSION;

	/**
	 * Puts delim between items with none at the end, e.g. {"a", 1, "b"} with "," gives "a,1,b"; a
	 * null or empty array gives "", and a null element becomes "null" through string
	 * concatenation.
	 */
	public static String join(Object[] params, String delim) {
		String paramstr = "";
		if (params != null && params.length != 0) {
			for (int i = 0; i < params.length - 1; i++)
				paramstr += params[i] + delim;
			paramstr += params[params.length - 1];
		}
		return paramstr;
	}

	public static String getMid(Context context) {
		if (MID != null)
			return MID;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String midstr;
		if (tm != null) {
			// If getDeviceId returns null, MID stays null and null is returned, so a later call
			// queries again.
			MID = tm.getDeviceId();
			midstr = MID;
		} else {
			midstr = "0000";
		}
		return midstr;
	}

	public static String getVersion(Context context) {
		if (VERSION != null)
			return VERSION;
		String version = "1.0.0";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pi != null) {
				VERSION = pi.versionName;
				version = VERSION;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 0 serves both as the not-cached marker and as the failure result.
	 */
	public static int getVersionCode(Context context) {
		if (VERSIONCODE != 0)
			return VERSIONCODE;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pi != null) {
				VERSIONCODE = pi.versionCode;
				return VERSIONCODE;
			} else {
				return 0;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static String getMac(Context context) {
		if (MAC != null)
			return MAC;
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			MAC = info.getMacAddress();
			return MAC;
		} else {
			return "";
		}
	}

	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, two
	 * digits per byte, e.g. byte 0x0a becomes "0a"; if MD5 is unavailable the input comes back
	 * unchanged.
	 */
	public static String getMD5(String str) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("md5");
			byte[] bytes = md5.digest(str.getBytes());
			StringBuffer stringbuffer = new StringBuffer();
			for (byte bt : bytes) {
				// Masking turns a negative byte such as -1 into 255, so toHexString gives "ff"
				// rather than "ffffffff".
				int val = bt & 0xff;
				if (val < 16) {
					stringbuffer.append("0");
				}
				stringbuffer.append(Integer.toHexString(val));
			}
			return stringbuffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Reads the UMENG_CHANNEL meta-data entry of the application; when the entry is absent,
	 * "Unknown" is returned and nothing is cached.
	 */
	public static String getChannel(Context context) {
		if (CHANNEL != null)
			return CHANNEL;
		ApplicationInfo appInfo;
		String channel = "Unknown";
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				channel = appInfo.metaData.getString("UMENG_CHANNEL");
				if (channel != null) {
					CHANNEL = channel;
					return CHANNEL;
				} else {
					return "Unknown";
				}
			} else {
				return channel;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}

	public static int getSymptomDataVersion(Context context) {
		if (SYMPTOMDATAVERSION != 0)
			return SYMPTOMDATAVERSION;
		ApplicationInfo appInfo;
		int symptomdataversion = 0;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				// The default of 0 is also the not-cached marker, so a missing entry is read again
				// on each call.
				symptomdataversion = appInfo.metaData.getInt("SYMPTOMDATAVERSION", 0);
				if (symptomdataversion != 0) {
					SYMPTOMDATAVERSION = symptomdataversion;
					return SYMPTOMDATAVERSION;
				} else {
					return 0;
				}
			} else {
				return symptomdataversion;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return symptomdataversion;
	}

	/**
	 * BaseConfigration.UID must be assigned before the second block, because it names the per-user
	 * preferences file that receives personalid; a null or empty personid skips that file.
	 * commit() writes each editor synchronously.
	 */
	public static void submitEdit(boolean login, String uid, String personid) {
		BaseConfigration.LOGIN = login;
		BaseConfigration.UID = uid;
		SharedPreferences prefs = ZhongYiBangApplication.Preferences;
		SharedPreferences.Editor edior = prefs.edit();
		edior.putBoolean("login", login);
		edior.putString("uid", uid);
		edior.commit();

		if (personid != null && !"".equals(personid)) {
			prefs = ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
			edior = prefs.edit();
			edior.putString("personalid", personid);
			edior.commit();
		}
	}

	/**
	 * 压缩图片（仅当原始数据不小于1MB时才压缩）
	 * 
	 * @param bytes
	 *            : 原始图片数据
	 * @param sampleSize
	 *            : 解码采样率
	 * @param ratio
	 *            : JPEG压缩质量
	 * @return 压缩后的图片数据，内存不足或无法解码时返回null
	 */
	public static byte[] compressImage(byte[] bytes, int sampleSize, int ratio) {
		if (bytes == null) {
			return null;
		}
		// 1 << 20 is 1,048,576 bytes; anything smaller comes back as the same array without
		// decoding.
		if (bytes.length < 1 << 20) {
			return bytes;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes a quarter of the width and height, about one sixteenth of the
		// pixels, and ARGB_4444 uses two bytes per pixel instead of four.
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			if (bitmap == null) {
				return null;
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, ratio, bout);
			bitmap.recycle();
			bitmap = null;
			return bout.toByteArray();
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			// Runs after every decode attempt, including the null and out-of-memory returns, but
			// not after the two early returns above the try.
			System.gc();
		}
	}

	/**
	 * 按默认设置压缩图片
	 * 
	 * @param bytes
	 *            : 原始图片数据
	 * @return 压缩后的图片数据
	 */
	public static byte[] compressImage(byte[] bytes) {
		// Uses a sample size of 4 and JPEG quality 100.
		return compressImage(bytes, 4, 100);
	}

	// 从一串以逗号分开子串中删除其中的元素
	public static String deleteFromStr(String sourcestr, String key) {
		String destStr = "";

		if (sourcestr == null || "".equals(sourcestr))
			return destStr;

		if (key == null || "".equals(key))
			return destStr;

		// Removes every matching item and keeps order, e.g. "a,b,a,c" with key "a" gives "b,c"; an
		// empty source or key yields "" rather than the source.
		String[] sources = sourcestr.split(",");
		for (String source : sources) {
			if (!key.equals(source)) {
				if ("".equals(destStr))
					destStr = source;
				else
					destStr = destStr + "," + source;
			}
		}
		return destStr;
	}

	// 在外部存储公共目录下建立应用目录，返回其中的目标文件（已存在则先删除），目录创建失败时返回null
	public static File getExtenalFilePath(String osdir, String appdir, String filename) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(osdir), "");
		File file = null;
		// mkdir creates only the last path element, so an appdir with several missing levels fails
		// and null is returned.
		if (dir.exists() || dir.mkdir()) {
			dir = new File(dir, appdir);
			if (dir.exists() || dir.mkdir()) {
				file = new File(dir, filename);
				// An existing file is deleted so the caller starts from an empty file; the delete
				// result is ignored.
				if (file.exists())
					file.delete();
			} else {
				file = null;
			}
		} else {
			file = null;
		}
		return file;
	}

	/**
	 * Without "param=" in url, "&" plus replacement is appended, e.g. "a?x=1" with param "y" and
	 * replacement "y=2" gives "a?x=1&y=2"; otherwise only the first regex match is replaced. The
	 * test is a plain substring search, so "my=" also counts for param "y". Any null argument
	 * returns null.
	 */
	public static String replaceUrl(String url, String regex, String replacement, String param) {
		if (url == null || regex == null || replacement == null || param == null)
			return null;
		if (url.indexOf(param + "=") == -1) {
			return url + "&" + replacement;
		} else {
			return url.replaceFirst(regex, replacement);
		}
	}

	/**
	 * Counts each char above 0xFF as 2 and each other char as 1: "丁a" gives 2 + 1 = 3. A null
	 * content throws, and a surrogate pair counts as 4.
	 */
	public static int getLengthByCharacter(String content) {
		int pos = 0;
		int len = content.length();
		for (int i = 0; i < len; i++) {
			char character = content.charAt(i);
			int preffix = character >> 8;
			if (preffix > 0) {
				pos += 2;
			} else {
				pos += 1;
			}
		}
		return pos;

	}
	
	/**
	 * Prints 3 when run as a plain Java program.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		System.out.println(getLengthByCharacter("丁a"));
	}
}
