/*
 * Screen that only offers a back button, shown when no prescription matches. It registers itself
 * in the application's activity list on create and removes itself on destroy. The back button logs
 * a "back" event tagged with this page's name and then closes the screen with the slide-out
 * animation. onResume and onPause are forwarded to MobClickAgentUtil.
 */
package com.evrovan.zhongyibang.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.util.HashMap;

/**
 * 方剂匹配失败
 */
public class ShiFangErrorActivity extends ActionBarActivity {

	private Button mBackBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shi_fang_error);
		ZhongYiBangApplication.getInstance().addActivities(this);
		mBackBtn = (Button) findViewById(R.id.back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> attrs = new HashMap<String, String>();
				attrs.put("page", "ShiFangErrorActivity");
				// The "page" attribute tells the shared "back" event apart from the same event
				// sent by other screens.
				MobClickAgentUtil.onEvent(ShiFangErrorActivity.this, "back", attrs);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ZhongYiBangApplication.getInstance().removeActivities(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobClickAgentUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobClickAgentUtil.onPause(this);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
