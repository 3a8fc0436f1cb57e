/*
 * Runs the phone-number-and-code login screen: it asks the server to send a code to the phone,
 * then logs in with the code the user types. show() inflates the layout once, wires the listeners,
 * slides the view in, fills in the phone number held by the activity and sends a code request at
 * once. Both requests share the single task field, and starting either one marks the previous one
 * stopped. Replies come back through onSuccess and are told apart by tag. The activity's animating
 * flag blocks clicks until completeCallback clears it.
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
import com.evrovan.zhongyibang.anims.CountDownAnimation;
import com.evrovan.zhongyibang.anims.InAnimation;
import com.evrovan.zhongyibang.anims.OutAnimation;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.io.UnsupportedEncodingException;

//登录界面2，免注册登录界面
public class LoginView2 extends SceneView implements Animation.AnimationCallBack, AsyncNetWorkTask.Callback {
	/**
	 * Tags passed to AsyncNetWorkTask and handed back to onSuccess, so one callback can tell a
	 * code reply from a login reply.
	 */
	private static final int AUTHCODEREQUEST = 0;
	private static final int LOGINREQUEST = 1;
	/**
	 * Base query for requesting a code; requestAuthCode appends "&uid=" and the encoded phone
	 * number.
	 */
	public static String AUTHCODEURL = "https://api.example/tcm/"
			+ "?op=zyb_get_authcode" + "&mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&app=zyb&os=android";
	/**
	 * Base query for logging in; requestLogin appends uid and auth_code.
	 */
	public static String LOGINEURL = "https://api.example/tcm/"
			+ "?op=zyb_login_code" + "&mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&app=zyb&os=android";
	private Button mNextBtn;
	private EditText mPhoneNumber;
	private Button newCheckBtn;
	private EditText mCheckCode;
	private String checkCode;
	/**
	 * True while the code field is non-empty; the next button only sends a login while it is true.
	 */
	private boolean isCheckCode = false;
	/**
	 * Only the login request sets this flag, so repeated taps cannot send a second login. Any
	 * reply, any failure or back() clears it.
	 */
	private boolean isNetWorking = false;
	private LoginActivity activity;
	private View inflatedView;
	/**
	 * The one request in flight; each new request marks the previous one stopped so its result is
	 * dropped.
	 */
	private AsyncNetWorkTask task;
	private String title;
	/**
	 * Built once on first inflation and restarted on each successful code reply.
	 */
	private AnimationExecutor countDownExecutor;
	private String phoneNumber;

	public LoginView2(LoginActivity activity) {
		this.activity = activity;
		this.title = "登录";
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void show() {
		activited = true;
		// A ViewStub can be inflated only once, so later calls reuse the inflated view.
		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.login_2))
					.inflate();
			// Returning true consumes every touch, so taps do not fall through to the screen
			// beneath.
			inflatedView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedView
					.getLayoutParams();
			// Parks the view one screen width to the right, off screen, so InAnimation can slide
			// it in. With a width of 1080, the margins are 1080 and -1080.
			params.setMargins((int) DeviceUtil.ScreenWidthInPixels, 0,
					-(int) DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();
			mPhoneNumber = (EditText) inflatedView
					.findViewById(R.id.phonenumber);
			mNextBtn = (Button) inflatedView.findViewById(R.id.next);
			mNextBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps are ignored while a slide is running or a login is in flight.
					if (activity.getAnimating()) {
						return;
					}
					if (isNetWorking) {
						return;
					}
					// The phone field is not checked for emptiness here; only a non-empty code is
					// required.
					if (mPhoneNumber.getText() != null && isCheckCode) {

						phoneNumber = mPhoneNumber.getText().toString();
						isNetWorking = true;
						requestLogin();
					}
				}
			});
			newCheckBtn = (Button) inflatedView
					.findViewById(R.id.newcheckcode);
			newCheckBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "login_user_reauth");
					// The phone field is re-read because the user may have edited it since show().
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
						checkCode = s.toString();
						// An empty field deselects the next button and any text selects it; the
						// selected state is the only visual cue.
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
			countDownExecutor = new AnimationExecutor(
					new CountDownAnimation((RelativeLayout) inflatedView
							.findViewById(R.id.container), 1000));
		}
		// Stays true until completeCallback runs for request code 0.
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new InAnimation(
				(RelativeLayout) inflatedView,
				(int) DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL,
				Animation.STEP, this, 0));
		executor.execute();
		// The activity's number replaces phoneNumber. If it is null, the field keeps its old text
		// but requestAuthCode below sends nothing.
		phoneNumber = activity.getLoginPhonenumber();
		if (phoneNumber != null) {
			mPhoneNumber.setText(phoneNumber);
		}
		mCheckCode.requestFocus();
		// A new code request goes out every time the view is shown.
		requestAuthCode();
	}

	private void requestAuthCode() {
		// A null number sends nothing, but an empty string still sends a request.
		if (phoneNumber != null) {
			if (task != null) {
				task.setStopped(true);
			}
			// Uri.encode keeps characters such as '+' intact in the query.
			task = new AsyncNetWorkTask(this, AUTHCODEURL + "&uid="
					+ Uri.encode(phoneNumber), AsyncNetWorkTask.GET, AUTHCODEREQUEST);
			task.execute();
		}
	}

	private void requestLogin() {
		if (task != null) {
			task.setStopped(true);
		}
		// The click handler refreshes phoneNumber from the field just before this call; checkCode
		// is appended as typed.
		task = new AsyncNetWorkTask(this, LOGINEURL + "&uid=" + Uri.encode(phoneNumber)
				+ "&auth_code=" + checkCode, AsyncNetWorkTask.GET, LOGINREQUEST);
		task.execute();
	}

	@Override
	public void hide() {

		// Request code 1 makes completeCallback reactivate the previous view when the slide ends.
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
		// Stops the request, clears the flags, stops the countdown and clears the code so the next
		// show() starts fresh. The phone field keeps its text.
		if (task != null) {
			task.setStopped(true);
		}
		isNetWorking = false;
		countDownExecutor.stop();
		mCheckCode.setText("");
		mPhoneNumber.requestFocus();
		activity.hideInputSoft(mPhoneNumber);
		// Clears the register flag before the activity navigates back.
		activity.setIsRegister(false);
		activity.back();
	}

	@Override
	public void next() {
		// Only deactivates the view; a finished login moves on through submit() instead.
		if (activited) {
			activited = false;
		}
	}

	@Override
	public void completeCallback(int requestCode) {
		// Request code 0 marks the end of the slide-in, 1 the end of the slide-out.
		activity.setAnimating(false);
		// 1: hide animation finished
		if (requestCode == 1) {
			if (getLastView() != null) {
				getLastView().setActivited(true);
			}
		}

	}

	@Override
	public void onSuccess(byte[] data, int tag) {
		// A null body is ignored for both tags.
		if (data == null) {
			return;
		}
		if (tag == AUTHCODEREQUEST) {
			try {
				String str = new String(data, "utf-8");
				JsonParser parser = new JsonParser();
				JsonElement jsonElement = parser.parse(str);
				JsonObject obj = jsonElement.getAsJsonObject();
				String code = obj.get("code").getAsString();
				// On "ok" the countdown is stopped first, so a running one starts over from the
				// beginning.
				if ("ok".equals(code)) {
					if (countDownExecutor != null) {
						countDownExecutor.stop();
						countDownExecutor.execute();
					}
				} else if ("error".equals(code)) {
					JsonElement errno = obj.get("errno");
					if (errno != null) {
						activity.errorCodeToast(errno.getAsInt());
					}
				}
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			} catch (JsonSyntaxException e) {

				e.printStackTrace();
			}

		} else if (tag == LOGINREQUEST) {
			// Cleared before parsing, so a malformed reply still lets the user retry.
			isNetWorking = false;

			try {
				String str = new String(data, "utf-8");
				JsonParser parser = new JsonParser();
				JsonElement jsonElement = parser.parse(str);
				JsonObject obj = jsonElement.getAsJsonObject();
				String code = obj.get("code").getAsString();
				if ("ok".equals(code)) {
					// person_id is optional, but "first" is read on every "ok" reply; "1" marks
					// the user as newly registered.
					if (obj.get("person_id") != null) {
						String person_id = obj.get("person_id").getAsString();
						activity.setPerson_id(person_id);
					}
					String first = obj.get("first").getAsString();
					if ("1".equals(first)) {
						activity.setIsRegister(true);
					}
					submit(false);
				} else if ("error".equals(code)) {
					JsonElement errno = obj.get("errno");
					if (errno != null) {
						activity.errorCodeToast(errno.getAsInt());
					}
				}
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			} catch (JsonSyntaxException e) {

				e.printStackTrace();
			}

		}
	}

	@Override
	public void onFailure(Throwable ex, int tag) {
		// A failure of either request only clears the flag; nothing is shown to the user.
		isNetWorking = false;
	}

	
	@Override
	public void submit(boolean omit) {
		MobClickAgentUtil.onEvent(activity, "login_authcode_login");
		activity.submit();

	}

}
