/*
 * Tells the user a new version is available, naming it by verName. Confirming starts an
 * AsyncDownloadTask for the link on the owning activity and then closes; cancelling only closes.
 */
package com.evrovan.zhongyibang.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.async.AsyncDownloadTask;

/**
 * 新版本升级提示
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {

	private Activity activity;
	private int verCode;
	private String verName;
	private String link;

	public UpdateDialog(Activity activity, int verCode, String verName, String link) {
		super(activity, R.style.dialog);
		this.activity = activity;
		this.verCode = verCode;
		this.verName = verName;
		this.link = link;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update);
		TextView mVersion = (TextView) findViewById(R.id.dialog_message);
		mVersion.setText("发现新版本：" + verName + "，是否立即更新？");
		findViewById(R.id.dialog_confirm).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_confirm:
				// The download runs on the activity, not on the dialog, so it goes on after the
				// dialog closes right after this line.
				new AsyncDownloadTask(activity, link).execute();
				dismiss();
				break;
			case R.id.dialog_cancel:
				dismiss();
				break;
			default:
				break;
		}
	}
}
