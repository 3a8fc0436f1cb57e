/*
 * Turns a server reply listing a user and their sub-users into profile data saved in
 * SharedPreferences. onSuccess parses the JSON, reads each field through text, and passes each
 * user to EditUserInfo, which writes the fields through edit. The main user ("is_main" "1") goes
 * into the preferences file named BaseConfigration.UID. A sub-user's id is added to the
 * comma-separated ASSISTS list in that file, and its profile goes into a file named UID + DELIMIT
 * + person id. The shared static flags fromServerALL and fromServer are cleared after an "ok"
 * reply, and the optional Callback is told when all users are stored.
 */
package com.evrovan.zhongyibang.callback;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;

import java.io.UnsupportedEncodingException;

public class ShowUserCallBack implements AsyncNetWorkTask.Callback {

	/**
	 * Request code whose replies are skipped once fromServerALL is false; the one-argument
	 * constructor derives its own code from it (1 - 1 = 0).
	 */
	public static final int MAINUPDATEREQ = 1;
	private int requestCode;
	private Callback callback;
	
	public interface Callback {
		public void showUserCallback(int requestcode);
	}
	
	/**
	 * Leaves callback null and requestCode 0, so replies are stored but nobody is notified.
	 */
	public ShowUserCallBack() {}
	
	public ShowUserCallBack(Callback callback) {
		this.callback = callback;
		// This is the code handed back to the Callback, not the network request code that
		// onSuccess receives.
		this.requestCode = MAINUPDATEREQ-1;
	}

    public ShowUserCallBack(Callback callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
    }
	
	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// After one "ok" reply clears fromServerALL (below), later MAINUPDATEREQ replies end here;
		// replies with other codes are still processed.
		if (!BaseConfigration.fromServerALL && requestcode == MAINUPDATEREQ) {
			return;
		}
		// Malformed JSON is caught below and ends the call quietly; a reply whose code isn't "ok"
		// also stores nothing and notifies no one.
		try {
			String result = new String(data, "utf-8");
			JsonParser parse = new JsonParser();
			JsonObject main = parse.parse(result).getAsJsonObject();
			JsonElement contents = null;
			// A field missing from the reply, or null in it, reads as "" (constitution_time as 0).
			result = text(main, "code");
			if ("ok".equals(result)) {
				// Clearing the flags makes the check at the top skip further MAINUPDATEREQ
				// replies.
				BaseConfigration.fromServerALL = false;
				BaseConfigration.fromServer = false;
				contents = main.get("content");
				SharedPreferences.Editor e = ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE).edit();
				// The sub-user list is dropped and committed before the loop, so it is rebuilt
				// from this reply alone and ids no longer sent by the server disappear.
				e.remove(BaseConfigration.ASSISTS);
				e.commit();
				JsonArray array = contents.getAsJsonArray();
				// 逐个处理返回的用户
				for (JsonElement user : array) {
					// The top-level object isn't needed any more, so the variable is reused for
					// each user.
					main = user.getAsJsonObject();
					String headiconurl = text(main, "head_url");
					String birthday    = text(main, "birthday");
					String gender      = text(main, "sex");
					String nickname    = text(main, "nick_name");
					String ismain      = text(main, "is_main");
					String constitution= text(main, "constitution");
					String personalID  = text(main, "person_id");
					String constitutionname = text(main, "constitution_name");
					String constitutioninfo = text(main, "constitution_info");
					// Missing or null gives 0; otherwise the element is read as a long.
					long constitutiontime = "".equals(text(main, "constitution_time")) ? 0 : main.get("constitution_time").getAsLong();
					EditUserInfo(ismain, nickname, headiconurl, gender, birthday, personalID, constitutionname, constitutioninfo, constitutiontime, constitution);
				}
				// 通知回调更新完成
				if (callback != null) {
                    // Runs only after every user in the array has been committed.
                    callback.showUserCallback(requestCode);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) { }
	}
	
	/**
	 * Returns "" for a missing key or JSON null, otherwise the element's string form, so callers
	 * can test with "".equals.
	 */
	private static String text(JsonObject user, String name) {
		JsonElement value = user.get(name);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}
	
	private void EditUserInfo(String ismain, String nickname, String headiconurl, String gender, String birthday, String personalID, String constitutionname, String constitutioninfo, long constitutiontime, String constitution) {
		SharedPreferences.Editor e;
		SharedPreferences sharedPreferences = ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
		e = sharedPreferences.edit();
		// Only "1" writes the main profile; any other value, including "", registers the id as a
		// sub-user, but only "0" also writes that user's own file below.
		if ("1".equals(ismain)) {
			// 主用户修改
			edit(e, headiconurl, gender, birthday, nickname, personalID, constitutionname, constitutioninfo, constitutiontime, constitution);	
		} else {
			// 子用户修改
			String ids = sharedPreferences.getString(BaseConfigration.ASSISTS, "");
			if ("".equals(ids)) {
				e.putString(BaseConfigration.ASSISTS, personalID);
			}
			else {  // 有其他子用户
				// Wrapping both sides in commas matches whole ids only: with ids "12,3" and id
				// "1", ",12,3," has no ",1,", so the list becomes "12,3,1"; a repeated id is not
				// added twice.
				if (("," + ids + ",").indexOf("," + personalID + ",") == -1)  e.putString(BaseConfigration.ASSISTS, ids + "," + personalID);
			}
		}
		// Commits the ASSISTS change before a second editor is opened on the sub-user's own file.
		e.commit();
		if ("0".equals(ismain)) {
			e = ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID + BaseConfigration.DELIMIT + personalID, Context.MODE_PRIVATE).edit();
			edit(e, headiconurl, gender, birthday, nickname, personalID, constitutionname, constitutioninfo, constitutiontime, constitution);
			e.commit();
		}
	}
	
	/**
	 * Writes the nine profile fields into the caller's editor; the caller commits.
	 */
	private void edit(SharedPreferences.Editor e, String headiconurl, String gender, String birthday, String nickname, String personalID, String constitutionname, String constitutioninfo, long constitutiontime, String constitution) {
		e.putString(BaseConfigration.HEADICONURL, headiconurl);
		e.putString(BaseConfigration.NICKNAME, nickname);
		e.putString(BaseConfigration.GENDER, gender);
		e.putString(BaseConfigration.BIRTHDAY, birthday);
		e.putString(BaseConfigration.PERSONALID, personalID);
		e.putString(BaseConfigration.CONSTITUTIONNAME, constitutionname);
		e.putString(BaseConfigration.CONSTITUTIONINFO, constitutioninfo);
		e.putLong(BaseConfigration.CONSTITUTIONTIME, constitutiontime);
		e.putString(BaseConfigration.CONSTITUTION, constitution);
	}
	
	/**
	 * A failed request changes no stored data and does not notify the callback.
	 */
	@Override
	public void onFailure(Throwable ex, int requestcode) {
        // do nothing
	}

}
