/*
 * Asks the user to confirm the phone number before the verification SMS is sent. Confirming closes
 * the dialog and moves the given SceneView on with next(); cancelling only closes it, leaving the
 * scene where it was.
 */
package com.evrovan.zhongyibang.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.views.SceneView;

/**
 * 确认接收验证码的手机号
 */
public class Login1Dialog extends Dialog implements View.OnClickListener {

	private SceneView view;
	private String phoneNumber;

	public Login1Dialog(LoginActivity activity, SceneView view, String phoneNumber) {
		super(activity, R.style.dialog);
		this.view = view;
		this.phoneNumber = phoneNumber;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_login1);
		TextView mPhoneNumber = (TextView) findViewById(R.id.dialog_message);
		// The number is shown on its own line below the prompt.
		mPhoneNumber.setText("我们将发送验证码短信到这个号码：\n" + phoneNumber);
		findViewById(R.id.dialog_confirm).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_confirm:
				// Closes the dialog before next(), so the scene moves on with the dialog already
				// gone.
				dismiss();
				view.next();
				break;
			case R.id.dialog_cancel:
				dismiss();
				break;
			default:
				break;
		}
	}
}
