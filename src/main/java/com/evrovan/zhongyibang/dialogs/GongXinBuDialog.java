/*
 * Consent dialog that turns on statistics and sharing only after the user confirms. Confirming
 * stores the current VERSIONCODE under GONGXINVERSION in the application preferences, then starts
 * MobClickAgentUtil and ShareSDKUtil with true and closes. Cancelling just closes, with nothing
 * stored and neither service started.
 */
package com.evrovan.zhongyibang.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ShareSDKUtil;

/**
 * 工信部渠道：用户同意后才启用统计和分享
 */
public class GongXinBuDialog extends Dialog implements View.OnClickListener {

	public GongXinBuDialog(Activity activity) {
		super(activity, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_gongxinbu);
		findViewById(R.id.dialog_confirm).setOnClickListener(this);
		findViewById(R.id.dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_confirm:
				SharedPreferences.Editor editor = ZhongYiBangApplication.Preferences.edit();
				editor.putInt(BaseConfigration.GONGXINVERSION, BaseConfigration.VERSIONCODE);
				// commit writes synchronously, so the consent is stored before either service is
				// started.
				editor.commit();
				MobClickAgentUtil.init(true, ZhongYiBangApplication.getInstance());
				ShareSDKUtil.init(true, ZhongYiBangApplication.getInstance());
				dismiss();
				break;
			// Nothing is written on cancel, so the stored consent value stays unchanged.
			case R.id.dialog_cancel:
				dismiss();
				break;
			default:
				break;
		}
	}
}
