/*
 * Handles the verification-code step: it requests an auth code for the stored phone number, then
 * submits the entered code. show() inflates the stub once, slides the panel in, prefills the
 * number from the activity and immediately requests a code. A successful auth-code reply restarts
 * a countdown animation on the container. Next sends the register request with uid and auth_code.
 * Both requests share one task field, and their request codes route onSuccess. A register "ok"
 * stores the code in the activity and advances. Error replies that carry errno go to
 * activity.errorCodeToast.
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
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.anims.Animation;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.CountDownAnimation;
import com.evrovan.zhongyibang.anims.InAnimation;
import com.evrovan.zhongyibang.anims.OutAnimation;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DeviceUtil;

import java.io.UnsupportedEncodingException;

public class LoginView5 extends SceneView implements Animation.AnimationCallBack,
		AsyncNetWorkTask.Callback {
	/**
	 * Network request codes, returned in onSuccess to tell auth-code replies from register
	 * replies; they are separate from the animation codes 0 and 1 used by completeCallback.
	 */
	private static final int AUTHCODEREQUEST = 0;
	private static final int REGISTERREQUEST = 1;

	/**
	 * Base of the auth-code query; requestAuthCode appends the URI-encoded number as uid.
	 */
	public static String AUTHCODEURL = "https://service.example/tcm/?op=zyb_get_authcode&mid="
			+ BaseConfigration.MID
			+ "&ver="
			+ BaseConfigration.VERSION
			+ "&app=zyb" + "&os=" + "android";

	/**
	 * Base of the register query; requestRegister appends the encoded uid and the entered
	 * auth_code.
	 */
	public static String REGISTERURL = "https://service.example/tcm/?op=zyb_login_code&mid="
			+ BaseConfigration.MID
			+ "&ver="
			+ BaseConfigration.VERSION
			+ "&app=zyb" + "&os=" + "android";
	private LoginActivity activity;
	private View inflatedView;
	private EditText mPhoneNumber;
	private EditText mCheckCode;
	private Button newCheckBtn;
	private Button mNextBtn;
	private String checkCode;
	private String phoneNumber;
	/**
	 * True whenever the code field is non-empty; nothing else about the code is checked.
	 */
	private boolean isCheckCode = false;
	/**
	 * Set only for the register request, so the resend button is not blocked by it. onFailure
	 * clears it for either request code.
	 */
	private boolean isNetWorking = false;
	private String title;
	private TextView mTitle;
	/**
	 * Built once in show(); stopped when leaving the scene and restarted after each "ok" auth-code
	 * reply.
	 */
	private AnimationExecutor countDownExecutor;
	/**
	 * Shared by both requests; starting either calls setStopped on whichever task was in flight.
	 */
	private AsyncNetWorkTask task;

	public LoginView5(LoginActivity activity) {
		this.activity = activity;
		title = "注册";
	}

	@Override
	public String getTitle() {
		if (activity.getResetPassword())
			return "重新设置账号密码";
		else
			return title;
	}

	@Override
	public void completeCallback(int requestCode) {
		// Code 1 is hide()'s slide-out; its end reactivates the previous scene.
		activity.setAnimating(false);
		if (requestCode == 1 && getLastView() != null) {
			getLastView().setActivited(true);
		}
	}

	@Override
	public void show() {
		activited = true;
		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.login_5))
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
			// Places the panel a full screen width to the right, keeping its width, so InAnimation
			// can slide it in.
			params.setMargins((int) DeviceUtil.ScreenWidthInPixels, 0,
					-(int) DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();

			mPhoneNumber = (EditText) inflatedView
					.findViewById(R.id.phonenumber);
			newCheckBtn = (Button) inflatedView.findViewById(R.id.newcheckcode);
			newCheckBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Resend reads the field directly, so a number edited here replaces the one
					// handed over by the activity.
					phoneNumber = mPhoneNumber.getText().toString();
					requestAuthCode();
				}
			});
			mCheckCode = (EditText) inflatedView.findViewById(R.id.checkcode);
			mCheckCode.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s != null) {
						// Not trimmed, so even a lone space counts as an entered code and selects
						// Next.
						checkCode = s.toString();
						if ("".equals(checkCode)) {
							isCheckCode = false;
							mNextBtn.setSelected(false);
						} else {
							isCheckCode = true;
							mNextBtn.setSelected(true);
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
					// Ignored while animating or while a register request is pending, and until a
					// code has been typed.
					if (!activity.getAnimating() && !isNetWorking
							&& mPhoneNumber.getText() != null && isCheckCode) {
						phoneNumber = mPhoneNumber.getText().toString();
						requestRegister();
						isNetWorking = true;
					}
				}
			});
			countDownExecutor = new AnimationExecutor(new CountDownAnimation(
					(RelativeLayout) inflatedView.findViewById(R.id.container),
					1000));
			mTitle = (TextView) inflatedView.findViewById(R.id.register_title);
		}
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(
				new InAnimation((RelativeLayout) inflatedView,
						(int) DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL,
						Animation.STEP, this, 0));
		executor.execute();

		// The number comes from the previous scene through the activity; if it is null the field
		// keeps its old text.
		phoneNumber = activity.getLoginPhonenumber();
		if (phoneNumber != null) {
			mPhoneNumber.setText(phoneNumber);
		}

		if (activity.getResetPassword())
			mTitle.setText("重新设置账号密码");
		else
			mTitle.setText("注册手机账号");
		mCheckCode.requestFocus();
		// Requested on every show, after phoneNumber is set above; when the activity has no
		// number, requestAuthCode does nothing.
		requestAuthCode();
	}

	private void requestAuthCode() {
		// With no number no request is made and any running task is left alone.
		if (phoneNumber != null) {
			if (task != null) {
				task.setStopped(true);
			}
			task = new AsyncNetWorkTask(this, AUTHCODEURL + "&uid="
					+ Uri.encode(phoneNumber), AsyncNetWorkTask.GET, AUTHCODEREQUEST);
			task.execute();
		}
	}

	private void requestRegister() {
		if (task != null) {
			task.setStopped(true);
		}
		task = new AsyncNetWorkTask(this, REGISTERURL + "&uid=" + Uri.encode(phoneNumber)
				+ "&auth_code=" + checkCode, AsyncNetWorkTask.GET, REGISTERREQUEST);
		task.execute();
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
			if (task != null) {
				task.setStopped(true);
			}
			isNetWorking = false;
			mPhoneNumber.requestFocus();
			activity.hideInputSoft(mPhoneNumber);
			mCheckCode.setText("");
			// Stopping the countdown keeps it from running on after the scene is left; next() does
			// the same.
			countDownExecutor.stop();
			activity.back();
		}
	}

	@Override
	public void next() {
		if (!activity.getAnimating() && activited) {
			activited = false;
			if (task != null) {
				task.setStopped(true);
			}
			isNetWorking = false;
			mPhoneNumber.requestFocus();
			activity.hideInputSoft(mPhoneNumber);
			countDownExecutor.stop();
			activity.next(0);
		}
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// A null payload is dropped for both request types.
		if (data != null) {
			if (requestcode == AUTHCODEREQUEST) {
				try {
					String response = new String(data, "utf-8");
					JsonParser parser = new JsonParser();
					JsonElement jsonElement = parser.parse(response);
					JsonObject obj = jsonElement.getAsJsonObject();
					String code = obj.get("code").getAsString();
					if ("ok".equals(code)) {
						// restart the resend countdown
						if (countDownExecutor != null) {
							countDownExecutor.stop();
							countDownExecutor.execute();
						}
					} else if ("error".equals(code)) {
						// errno is optional; an error reply without it produces no message.
						JsonElement errno = obj.get("errno");
						if (errno != null)
							activity.errorCodeToast(errno.getAsInt());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			} else if (requestcode == REGISTERREQUEST) {
				// Cleared before parsing, so a malformed register reply still lets Next be
				// retried.
				isNetWorking = false;
				try {
					String response = new String(data, "utf-8");
					JsonParser parser = new JsonParser();
					JsonElement jsonElement = parser.parse(response);
					JsonObject obj = jsonElement.getAsJsonObject();
					String code = obj.get("code").getAsString();
					if ("ok".equals(code)) {
						// The accepted code is stored before next(), which advances only if the
						// scene is active and no animation is running.
						activity.setCheckCode(checkCode);
						next();
					} else if ("error".equals(code)) {
						JsonElement errno = obj.get("errno");
						if (errno != null)
							activity.errorCodeToast(errno.getAsInt());
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		isNetWorking = false;
	}
}
