/*
 * Runs the phone-number-and-password login screen. show() inflates the layout once and wires it:
 * two text watchers keep NextSwitch and the next button's selected state in step with both fields.
 * The next button sends the MD5 of the password. The password-login button opens Login2Dialog.
 * btnindex records which of the two buttons was pressed last, and next() passes it to
 * activity.next. A successful reply stores the person id and calls activity.submit. As in the code
 * screen, the activity's animating flag blocks back and next during slides.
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
import com.evrovan.zhongyibang.dialogs.Login2Dialog;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;

import java.io.UnsupportedEncodingException;

//登录界面，按密码登录进入到的登陆界面
public class LoginView3 extends SceneView implements Animation.AnimationCallBack, AsyncNetWorkTask.Callback {
	/**
	 * Values of btnindex: NEXT1 after the next button, NEXT2 after the password-login button.
	 */
	public static final int NEXT1 = 1;
	public static final int NEXT2 = 2;
	/**
	 * The click handler appends uid and the hashed password as auth_sec.
	 */
	public static String LOGINEURL = "https://api.example/tcm/" + "?op=zyb_login_sec"
			+ "&mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	private EditText mPasswd;
	private EditText mPhoneNumber;
	private Button mNextBtn;
	private Button mPasswordLoginBtn;
	private LoginActivity activity;
	private String passwd;
	/**
	 * Set by the watchers only when the phone text and the trimmed password are both non-empty;
	 * either field becoming empty clears it.
	 */
	private boolean NextSwitch;
	private boolean isNetWorking = false;
	private Login2Dialog login2Dialog;
	private AsyncNetWorkTask task;
	private String title;
	private String phoneNumber;
	private View inflatedView;
	/**
	 * Stays 0 until either button is tapped.
	 */
	private int btnindex = 0;

	public LoginView3(LoginActivity activity) {
		this.activity = activity;
		this.title = "登录";
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void completeCallback(int requestCode) {
		// Request code 0 marks the end of the slide-in; 1 marks the end of the slide-out and
		// reactivates the previous view.
		activity.setAnimating(false);
		// 1: hide animation finished
		if (requestCode == 1) {
			if (getLastView() != null) {
				getLastView().setActivited(true);
			}
		}

	}

	@Override
	public void show() {
		activited = true;
		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.login_3))
					.inflate();
			// Consumes every touch so taps do not reach the screen beneath.
			inflatedView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			mPasswordLoginBtn = (Button) inflatedView
					.findViewById(R.id.passwordlogin);
			mPasswordLoginBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Recorded before the dialog opens, so a later next() routes with NEXT2; the
					// dialog gets this view.
					btnindex = NEXT2; 
					login2Dialog = new Login2Dialog(
							activity,LoginView3.this);
					login2Dialog.show();
				}
			});
			mPhoneNumber = (EditText) inflatedView.findViewById(R.id.phonenumber);
			mPhoneNumber.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s != null) {
						// The phone text is not trimmed, so "  " counts as non-empty.
						phoneNumber = mPhoneNumber.getText().toString();
						if ("".equals(phoneNumber)) {
							NextSwitch = false;
							mNextBtn.setSelected(false);
						} else if(passwd!=null&&!"".equals(passwd)){
							// When the password is still empty, NextSwitch stays false.
							if (!NextSwitch) {
								NextSwitch = true;
								mNextBtn.setSelected(true);
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			mPasswd = (EditText) inflatedView.findViewById(R.id.passwd);
			mPasswd.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s != null) {
						// Trimmed, so a password of only spaces counts as empty.
						passwd = s.toString().trim();
						if ("".equals(passwd)) {
							NextSwitch = false;
							mNextBtn.setSelected(false);
						} else if(phoneNumber!=null&&!"".equals(phoneNumber)){
							if (!NextSwitch) {
								NextSwitch = true;
								mNextBtn.setSelected(true);
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			mNextBtn = (Button) inflatedView.findViewById(R.id.next);
			mNextBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					btnindex = NEXT1;
					// Sends only when no login is in flight and both fields are filled. btnindex
					// is set even when this check fails.
					if (!isNetWorking && NextSwitch) {
						if (task != null) {
							task.setStopped(true);
						}
						// The trimmed password is sent as its MD5 hash; no tag is passed, and
						// onSuccess does not check tags.
						String md5Passwd = ZhongYiBangUtil.getMD5(passwd);
						task = new AsyncNetWorkTask(LoginView3.this, LOGINEURL
								+ "&uid=" + Uri.encode(phoneNumber) + "&auth_sec="
								+ md5Passwd);
						task.execute();
						// The number is stored on the activity before any reply arrives, whether
						// or not the login succeeds.
						activity.setLoginPhoneNumber(phoneNumber);
						isNetWorking = true;
					}

				}
			});
			// Parks the view one screen width to the right so InAnimation slides it in from off
			// screen.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedView.getLayoutParams();
			params.setMargins((int) DeviceUtil.ScreenWidthInPixels, 0, -(int) DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();
		}
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new InAnimation((RelativeLayout) inflatedView,
				(int) DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL,
				Animation.STEP, this, 0));
		executor.execute();
		mPhoneNumber.requestFocus();
	}

	@Override
	public void hide() {
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new OutAnimation(
				(RelativeLayout) inflatedView,
				(int) DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL,
				Animation.STEP, this, 1));
		executor.execute();
	}

	@Override
	public void back() {
		if (activity.getAnimating()) {
			return;
		}
		// An open dialog is closed before leaving.
		if (login2Dialog!=null&&login2Dialog.isShowing()) {
			login2Dialog.dismiss();
		}
		if (task != null) {
			task.setStopped(true);
		}
		isNetWorking = false;
		mPhoneNumber.requestFocus();
		// Clears both fields and NextSwitch so the next show() starts empty with the button
		// deselected.
		mPhoneNumber.setText("");
		mPasswd.setText("");
		NextSwitch = false;
		mNextBtn.setSelected(false);
		activity.hideInputSoft(mPhoneNumber);
		activity.back();
	}

	@Override
	public void next() {
		if (activity.getAnimating()) {
			return;
		}
		// Acts once per activation; show() sets activited again.
		if (activited) {
			activited = false;
			if (task != null) {
				task.setStopped(true);
			}
			isNetWorking = false;
			// NEXT2 also tells the activity that a password reset is wanted.
			if(btnindex == NEXT2){
				activity.setResetPassword(true);
			}
			// Passes btnindex as it stands, which is 0 if neither button was pressed.
			activity.next(btnindex);
		}

	}

	@Override
	public void onSuccess(byte[] data, int tag) {
		// Cleared before parsing, so a malformed reply still allows a retry.
		isNetWorking = false;
			try {
				String str = new String(data, "utf-8");
				JsonParser parser = new JsonParser();
				JsonElement jsonElement = parser.parse(str);
				JsonObject obj = jsonElement.getAsJsonObject();
				String code = obj.get("code").getAsString();
				if ("ok".equals(code)) {
					// person_id is optional; on "ok" the login completes through submit().
					if(obj.get("person_id")!=null){
						String person_id = obj.get("person_id").getAsString();
						activity.setPerson_id(person_id);
					}
					submit(false);
				} 
				else if ("error".equals(code)) {
					JsonElement errno =obj.get("errno");
					if(errno!=null){
						activity.errorCodeToast(errno.getAsInt());
					}
				}
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			} catch (JsonSyntaxException e) {

				e.printStackTrace();
			} 
		
	}

	@Override
	public void onFailure(Throwable ex, int tag) {
		// A failure only clears the flag; nothing is shown.
		isNetWorking = false;
	}

	@Override
	public void submit(boolean omit) {
		// Logs the password-login event, then hands completion to the activity.
		MobClickAgentUtil.onEvent(activity, "login_password_login");
		activity.submit();
	}

}
