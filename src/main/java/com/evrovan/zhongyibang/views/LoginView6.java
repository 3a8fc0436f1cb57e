/*
 * Handles the password step of registration inside LoginActivity. On first show the panel is
 * inflated from a ViewStub. AnimationExecutor slides it in and out and reports back through
 * completeCallback. The next button lights up once the confirmation field has text. A click checks
 * that both fields match, then sends the phone number, the check code and the MD5 of the password
 * to MOD_SEC_URL through AsyncNetWorkTask. isNetWorking blocks repeat clicks until a callback
 * clears it, and an "ok" reply stores person_id on the activity and calls submit.
 */
package com.evrovan.zhongyibang.views;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.anims.Animation;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.InAnimation;
import com.evrovan.zhongyibang.anims.OutAnimation;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;

import java.io.UnsupportedEncodingException;

public class LoginView6 extends SceneView implements Animation.AnimationCallBack,AsyncNetWorkTask.Callback{
	
	private String title;
	private LoginActivity activity;
	/**
	 * True while the confirmation field is non-empty; only the watcher on mPasswd2 sets it, never
	 * the first field.
	 */
	private boolean isPasswd = false;
	private String passwd1;
	private String passwd2;
	private Button mNextBtn;
	private EditText mPasswd1;
	private EditText mPasswd2;
	private View inflatedView;
	/**
	 * Set once a request starts and cleared in onSuccess, onFailure and back; while true the next
	 * button ignores clicks.
	 */
	private boolean isNetWorking = false;
	/**
	 * Base request URL; uid, auth_code and auth_sec are appended on each click.
	 */
	public static String MOD_SEC_URL = "https://zhongyi.evrovan.com/tcm/?op=zyb_mod_sec&mid="+BaseConfigration.MID+"&ver="+BaseConfigration.VERSION+"&app=zyb&os=android";
	/**
	 * Latest request; it is stopped before a new one is created and when backing out.
	 */
	private AsyncNetWorkTask task;
	
	public LoginView6(LoginActivity activity){
		this.activity = activity;
		title = "注册";
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void completeCallback(int requestCode) {
		activity.setAnimating(false);
		if(requestCode == 1){
			if(getLastView() != null){
				getLastView().setActivited(true);
			}
		}
	}

	@Override
	public void show() {
		activited = true;
		if(inflatedView == null ){
			// Inflated only once; later shows reuse inflatedView and the listeners set below.
			inflatedView = ((ViewStub)activity.findViewById(R.id.login_6)).inflate();
			// Consumes every touch so events never reach views underneath the panel.
			inflatedView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedView.getLayoutParams();
			// Moves the panel one screen width to the right, off screen, as the starting position
			// for the in-animation.
			params.setMargins((int)DeviceUtil.ScreenWidthInPixels, 0, -(int)DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();
			mPasswd1 = (EditText) inflatedView.findViewById(R.id.passwd1);
			mPasswd2 = (EditText) inflatedView.findViewById(R.id.passwd2);
			// The watcher reads mNextBtn only when text changes, and by then it has been assigned
			// below.
			mPasswd2.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(s != null){
						passwd2 = s.toString();
						if("".equals(passwd2)){
							isPasswd = false;
							mNextBtn.setSelected(false);
						} else {
							isPasswd = true;
							mNextBtn.setSelected(true);
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			mNextBtn = (Button) inflatedView.findViewById(R.id.next);
			mNextBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isNetWorking){
						if(isPasswd){
							if(mPasswd1.getText() != null){
								passwd1 = mPasswd1.getText().toString();
								// The first field is read only here; the second comes from the
								// watcher, and a mismatch just shows a toast.
								if(passwd2 != null && passwd2.equals(passwd1)){
									if(task != null){
										task.setStopped(true);
									}
									// A null check code or phone number is sent as an empty value
									// rather than failing the click.
									String checkCode = activity.getCheckCode();
									if(checkCode == null){
										checkCode = "";
									}
									String phoneNumber = activity.getLoginPhonenumber();
									if(phoneNumber == null){
										phoneNumber = "";
									}
									
									String md5Passwd = ZhongYiBangUtil.getMD5(passwd1);
									// The phone number is URL-encoded, the check code is appended
									// as is, and the password is sent only as its MD5 digest.
									task = new AsyncNetWorkTask(LoginView6.this, MOD_SEC_URL+"&uid="+Uri.encode(phoneNumber)+"&auth_code="+checkCode+"&auth_sec="+md5Passwd);
									task.execute();
									isNetWorking = true;
								} else {
									Toast.makeText(activity, "密码输入不一致", Toast.LENGTH_SHORT).show();
								}
								
							}
						}
					}
				}
			});
		}
		// Marks the activity busy until completeCallback clears it; back and next both test this
		// flag.
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new InAnimation((RelativeLayout) inflatedView, (int)DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL, Animation.STEP, this, 0));
		executor.execute();
	}
	
	@Override
	public void hide() {
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new OutAnimation((RelativeLayout) inflatedView, (int)DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL, Animation.STEP, this, 1));
		executor.execute();
	}

	@Override
	public void back() {
		if(!activity.getAnimating()){
			if(task != null){
				task.setStopped(true);
			}
			isNetWorking = false;
			activity.back();
		}
	}

	@Override
	public void next() {
		// activited is cleared so repeated calls advance only once per show.
		if(!activity.getAnimating() && activited){
			activited = false;
			activity.next(0);
		}
	}

	@Override
	public void onSuccess(byte[] responseBody, int requestcode) {
		// Cleared first, so the button works again whatever the reply contains.
		isNetWorking = false;
		try {
			String json = new String(responseBody, "utf-8");
			JsonParser jsonParser = new JsonParser();
			JsonElement jsonElement = jsonParser.parse(json);
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			
			String code = jsonObject.get("code").getAsString();
			// Any other code leaves the user on this step with no message.
			if("ok".equals(code)){
				if(jsonObject.get("person_id") != null){
					String person_id = jsonObject.get("person_id").getAsString();
					activity.setPerson_id(person_id);
				}
				submit(false);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(Throwable error, int requestcode) {
		isNetWorking = false;
	}

	@Override
	public void submit(boolean omit) {
		MobClickAgentUtil.onEvent(activity, "login_register_login");
		activity.submit();
	}
	
}
