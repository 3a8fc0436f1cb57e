/*
 * Offers to reset a forgotten password by SMS verification code. Confirming closes the dialog and
 * moves the given LoginView3 on with next(); cancelling only closes it.
 */
package com.evrovan.zhongyibang.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.views.LoginView3;

/**
 * 忘记密码，通过短信验证码重新设置
 */
public class Login2Dialog extends Dialog implements View.OnClickListener {

	private LoginView3 view;

	public Login2Dialog(LoginActivity activity, LoginView3 view) {
		super(activity, R.style.dialog);
		this.view = view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_login2);
		findViewById(R.id.dialog_confirm).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_confirm:
				// Dismiss comes first, so whatever next() shows is not covered by this dialog.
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
