/*
 * Asks whether to leave an unfinished constitution test. Confirming closes the dialog and finishes
 * the activity that created it; cancelling only closes the dialog and the test goes on.
 */
package com.evrovan.zhongyibang.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.evrovan.zhongyibang.R;

/**
 * 体质测试未完成时确认是否退出
 */
public class PhysicalTestDialog extends Dialog implements View.OnClickListener {

	private Activity activity;

	public PhysicalTestDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_physical_test);
		findViewById(R.id.dialog_confirm).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_confirm:
				// The dialog is dismissed before the activity finishes, so its window is not left
				// attached to a finishing activity.
				dismiss();
				activity.finish();
				break;
			case R.id.dialog_cancel:
				dismiss();
				break;
			default:
				break;
		}
	}
}
