/*
 * Shows the phone-number step of registration and of password reset, and decides whether to open
 * Login1Dialog for that number. show() inflates the stub once, wires the listeners and then slides
 * the panel in. Typing an exactly 11-character trimmed value enables Next. In registration mode
 * Next asks the server whether the number is registered, and onSuccess opens the dialog only for
 * "0". In reset mode the dialog opens at once. The isNetWorking flag stops overlapping checks, and
 * the animation callback uses code 0 for slide-in and 1 for slide-out.
 */
package com.evrovan.zhongyibang.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.evrovan.zhongyibang.dialogs.Login1Dialog;
import com.evrovan.zhongyibang.utils.DeviceUtil;

import java.io.UnsupportedEncodingException;

public class LoginView4 extends SceneView implements Animation.AnimationCallBack,
		AsyncNetWorkTask.Callback {
	/**
	 * Base of the registration-check query; the trimmed phone number is appended as the uid
	 * parameter when Next is clicked.
	 */
	private static final String REGUSTERCHECKURL = "http://service.example/tcm/?op=zyb_ck_regist&mid="
			+ BaseConfigration.MID
			+ "&ver="
			+ BaseConfigration.VERSION
			+ "&app=zyb" + "&os=" + "android";

	private LoginActivity activity;
	private View inflatedView;
	private EditText mPhoneNumber;
	private ImageButton mDeleteBtn;
	private String phoneNumber;
	private Button mNextBtn;
	/**
	 * True only while the trimmed input is exactly 11 characters long; the Next click does nothing
	 * otherwise.
	 */
	private boolean isPhoneNumber;
	/**
	 * Set when a check request is sent and cleared by onSuccess, onFailure, back and next, so
	 * repeated Next clicks can't start a second check while one is pending.
	 */
	private boolean isNetWorking = false;
	private String title;
	private TextView mTitle;
	private Login1Dialog login1Dialog;
	/**
	 * Only the latest task is kept; each new click calls setStopped on the previous one before
	 * replacing it.
	 */
	private AsyncNetWorkTask task;

	public LoginView4(LoginActivity activity) {
		this.activity = activity;
		title = "注册";
	}

	private void setLoginPhoneNumber() {
		activity.setLoginPhoneNumber(phoneNumber);
	}

	@Override
	public String getTitle() {
		// Read on every call, so the same view serves both flows and follows the activity's reset
		// flag at that moment.
		if (activity.getResetPassword())
			return "重新设置账号密码";
		else
			return title;
	}

	@Override
	public void completeCallback(int requestCode) {
		// Code 1 comes from hide()'s OutAnimation; when it ends, the previous scene is reactivated
		// so it responds to next() again.
		activity.setAnimating(false);
		if (requestCode == 1 && getLastView() != null) {
			getLastView().setActivited(true);
		}
	}

	@Override
	public void show() {
		activited = true;
		// Inflation and wiring happen only on the first show; later calls reuse these views and
		// only replay the slide and reset the texts.
		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.login_4))
					.inflate();
			// swallow touches so they don't reach the views underneath
			inflatedView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			// start off-screen to the right; the in-animation slides it in
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedView
					.getLayoutParams();
			// Shifting both margins by the screen width keeps the panel's width while placing it
			// fully off the right edge; on a 1080 px screen left becomes 1080 and right -1080.
			params.setMargins((int) DeviceUtil.ScreenWidthInPixels, 0,
					-(int) DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();

			mPhoneNumber = (EditText) inflatedView
					.findViewById(R.id.phonenumber);
			mPhoneNumber.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s != null) {
						phoneNumber = s.toString().trim();
						if ("".equals(phoneNumber)) {
							mDeleteBtn.setVisibility(View.GONE);
						} else {
							mDeleteBtn.setVisibility(View.VISIBLE);
						}
						// Only the length decides validity, so Next is shown as selected exactly
						// when there are 11 characters.
						if (phoneNumber.length() == 11) {
							isPhoneNumber = true;
							mNextBtn.setSelected(true);
						} else {
							isPhoneNumber = false;
							mNextBtn.setSelected(false);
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
			mDeleteBtn = (ImageButton) inflatedView.findViewById(R.id.delete);
			mDeleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPhoneNumber.setText("");
				}
			});
			mNextBtn = (Button) inflatedView.findViewById(R.id.next);
			mNextBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isPhoneNumber && !isNetWorking) {
						if (task != null) {
							task.setStopped(true);
						}
						// Registration checks with the server first. Reset skips the check and
						// opens the dialog directly, without setting isNetWorking.
						if (!activity.getResetPassword()) {
							task = new AsyncNetWorkTask(LoginView4.this,
									REGUSTERCHECKURL + "&uid=" + phoneNumber);
							task.execute();
							isNetWorking = true;
						} else {
							login1Dialog = new Login1Dialog(activity, LoginView4.this, phoneNumber);
							login1Dialog.show();
						}
					}
				}
			});
			mTitle = (TextView) inflatedView.findViewById(R.id.register_title);
		}
		// Blocks back() and next() until completeCallback clears the flag when the slide ends.
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(
				new InAnimation((RelativeLayout) inflatedView,
						(int) DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL,
						Animation.STEP, this, 0));
		executor.execute();
		// Texts are set on every show because the reset flag may have changed since the last
		// visit.
		if (activity.getResetPassword()) {
			mTitle.setText("重新设置账号密码");
			mNextBtn.setText("确定");
		} else {
			mTitle.setText("注册手机账号");
			mNextBtn.setText("注册");
		}
		mPhoneNumber.requestFocus();

	}

	@Override
	public void hide() {
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(
				new OutAnimation((RelativeLayout) inflatedView,
						(int) DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL,
						Animation.STEP, this, 1));
		executor.execute();
	}

	@Override
	public void back() {
		if (!activity.getAnimating()) {
			if (login1Dialog != null && login1Dialog.isShowing()) {
				login1Dialog.dismiss();
			}
			if (task != null) {
				task.setStopped(true);
			}
			mPhoneNumber.requestFocus();
			activity.hideInputSoft(mPhoneNumber);
			// Clearing the field fires onTextChanged, which hides the delete button and deselects
			// Next for the next visit.
			mPhoneNumber.setText("");
			isNetWorking = false;
			activity.setIsRegister(false);
			activity.back();
		}
	}

	@Override
	public void next() {
		// activited is set in show() and cleared here, so the advance runs at most once per
		// showing.
		if (!activity.getAnimating() && activited) {
			activited = false;
			if (task != null) {
				task.setStopped(true);
			}
			isNetWorking = false;
			// Hands the number to the activity before advancing; LoginView5 reads it back through
			// getLoginPhonenumber in its show().
			setLoginPhoneNumber();
			mPhoneNumber.requestFocus();
			activity.hideInputSoft(mPhoneNumber);
			activity.next(0);
		}
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// Cleared before parsing, so a malformed reply still lets Next be clicked again.
		isNetWorking = false;
		try {
			String response = new String(data, "utf-8");
			JsonParser parser = new JsonParser();
			JsonElement jsonElement = parser.parse(response);
			JsonObject obj = jsonElement.getAsJsonObject();
			String code = obj.get("code").getAsString();
			if ("ok".equals(code)) {
				String regist = obj.get("regist").getAsString();
				// A value of "0" opens the dialog for this number, and any other value shows a
				// short toast. Replies whose code is not "ok" are ignored.
				if ("0".equals(regist)) {
					login1Dialog = new Login1Dialog(activity, this, phoneNumber);
					login1Dialog.show();
				} else {
					Toast.makeText(activity, "手机号已注册", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		isNetWorking = false;
	}
}
