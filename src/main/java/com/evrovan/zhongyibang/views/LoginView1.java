/*
 * Runs the first login screen, where the user types a phone number and can then go to
 * registration, go to password login, or, once the number has 11 characters, open a confirmation
 * dialog. show() only inflates and wires the layout, and hide() does nothing, so this class starts
 * no slide itself. next() passes the number to the activity and asks for the screen held in
 * btnindex. Each button sets btnindex before it navigates. The next button does not call next()
 * itself: it sets btnindex and opens Login1Dialog with this view and the number.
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

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.anims.Animation;
import com.evrovan.zhongyibang.dialogs.Login1Dialog;

public class LoginView1 extends SceneView implements Animation.AnimationCallBack {

	private EditText mPhoneNumber;
	private ImageButton mDeleteBtn;
	private Button mRegisterBtn;
	private Button mPasswordloginBtn;
	private Button mNextBtn;

	/**
	 * True only while the trimmed text is exactly 11 characters long. Length is the only check
	 * made here.
	 */
	private boolean isPhoneNumber;

	private View inflatedView;

	/**
	 * The trimmed text of the field, or null until the first edit.
	 */
	private String phoneNumber;

	public static final int NEXT2 = 2;
	public static final int NEXT3 = 3;
	public static final int NEXT4 = 4;

	/**
	 * The screen number that next() asks the activity for. It stays 0 until a button sets it to 2,
	 * 3 or 4.
	 */
	private int btnindex = 0;

	private Login1Dialog login1Dialog;

	private LoginActivity activity;

	private String title;

	@Override
	public String getTitle() {
		return title;
	}
	
	public LoginView1(LoginActivity activity) {
		this.activity = activity;
		this.title = "登录";
	}

	private void setLoginPhoneNumber() {
		activity.setLoginPhoneNumber(phoneNumber);
	}

	@Override
	public void show() {
		activited = true;
		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.login_1))
					.inflate();
			
			// swallow touches so they don't reach views underneath
			inflatedView.setOnTouchListener(new  View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			mPhoneNumber = (EditText) inflatedView.findViewById(R.id.phonenumber);
			mPhoneNumber.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(s != null){
						// The text is trimmed, so surrounding spaces neither count toward the 11
						// nor keep the delete button visible.
						phoneNumber = s.toString().trim();
						if("".equals(phoneNumber)){
							mDeleteBtn.setVisibility(View.GONE);
						} else {
							mDeleteBtn.setVisibility(View.VISIBLE);
						}
						if(phoneNumber.length() == 11){
							isPhoneNumber = true;
							mNextBtn.setSelected(true);
						} else {
							isPhoneNumber = false;
							mNextBtn.setSelected(false);
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			mDeleteBtn = (ImageButton) inflatedView.findViewById(R.id.delete);
			mDeleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clearing the text fires onTextChanged, which hides this button and turns the
					// next button off.
					mPhoneNumber.setText("");
				}
			});
			mRegisterBtn = (Button) inflatedView.findViewById(R.id.register);
			mRegisterBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					btnindex = NEXT4;
					next();
				}
			});
			mPasswordloginBtn = (Button) inflatedView
					.findViewById(R.id.passwordlogin);
			mPasswordloginBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					btnindex = NEXT3;
					next();
				}
			});
			mNextBtn = (Button) inflatedView.findViewById(R.id.next);
			mNextBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Ignored until the number has 11 characters. btnindex is set before the
					// dialog opens, so a later next() asks for screen 2.
					if (isPhoneNumber) {
						btnindex = NEXT2;
						login1Dialog = new Login1Dialog(activity, LoginView1.this,phoneNumber);
						login1Dialog.show();
					}
				}
			});

		}
	}

	@Override
	public void hide() {

	}

	@Override
	public void back() {
		if (!activity.getAnimating()) {
			// A confirmation dialog that is still open is closed before the view leaves.
			if(login1Dialog != null && login1Dialog.isShowing()){
				login1Dialog.dismiss();
			}
			activity.back();
		}
	}

	@Override
	public void next() {
		if (!activity.getAnimating() && activited) {
			// Cleared first so that repeated taps cannot navigate twice. show() sets it again.
			activited = false;

			// Hands over the number and turns off reset-password mode. It then focuses the field
			// and hides the keyboard for it before switching screens.
			setLoginPhoneNumber();
			activity.setResetPassword(false);
			mPhoneNumber.requestFocus();
			activity.hideInputSoft(mPhoneNumber);
			activity.next(btnindex);
		}
	}

	@Override
	public void completeCallback(int requestCode) {
		// Request code 1 makes the scene from getLastView() active again. Any other code only
		// clears the animating flag.
		activity.setAnimating(false);
		if (requestCode == 1 && getLastView() != null) {
			getLastView().setActivited(true);
		}
	}
}
