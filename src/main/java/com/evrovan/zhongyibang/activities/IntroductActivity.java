/*
 * Shows a three-page swipe introduction on first launch, or forwards straight to MainActivity when
 * the stored intro or login flag is set. Under the "gongxinbu" channel it first shows a consent
 * dialog or starts analytics and sharing. Each page change updates the selected dot and fades in
 * the matching background after a delay, with position as the shared index into the dot, image and
 * page arrays. Either button stores the intro flag and opens MainActivity, as a guest or with a
 * login marker, then finishes.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.adapter.IntroAdapter;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.dialogs.GongXinBuDialog;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ShareSDKUtil;

public class IntroductActivity extends ActionBarActivity {

	private ImageView mBackImageView;
	/**
	 * Indicator dots; index i is selected while page i is shown.
	 */
	private ImageView[] mSelectdViews;
	private ViewPager mViewPager;
	private IntroAdapter introAdapter;
	private Animation fadein_anim;
	private Button mMainBtn, mLoginBtn;
	/**
	 * Background drawables, indexed by the same page position as the dots and pages.
	 */
	private int[] mBackImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZhongYiBangApplication.getInstance().addActivities(this);
		// Copies both stored flags into the static BaseConfigration fields; a missing key reads as
		// false.
		BaseConfigration.INTRO = ZhongYiBangApplication.Preferences.getBoolean(
				"intro", false);
		BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean(
				"login", false);
		// The intro shows only when neither flag is stored and the device is at API 17 or above,
		// or the channel is "gongxinbu". Otherwise it forwards and returns, so init never runs
		// against a layout that was never set.
		if (!BaseConfigration.INTRO && !BaseConfigration.LOGIN && (BaseConfigration.SDKINT >= Build.VERSION_CODES.JELLY_BEAN_MR1 || "gongxinbu".equals(BaseConfigration.CHANNEL))) {
			setContentView(R.layout.activity_introduct);
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		init();
		if ("gongxinbu".equals(BaseConfigration.CHANNEL)) {
			// A stored value below VERSIONCODE shows the dialog. The default 0 means a first
			// install always gets it, while an up-to-date value starts the two SDKs directly.
			if (ZhongYiBangApplication.Preferences.getInt("gongxinversion", 0) < BaseConfigration.VERSIONCODE) {
				GongXinBuDialog gongXingBuDialog = new GongXinBuDialog(this);
				gongXingBuDialog.show();
			} else {
				MobClickAgentUtil.init(true, ZhongYiBangApplication.getInstance());
				ShareSDKUtil.init(true, ZhongYiBangApplication.getInstance());
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ZhongYiBangApplication.getInstance().removeActivities(this);
		System.gc();
	}

	private void init() {
		mBackImages = new int[] { R.drawable.img_1, R.drawable.img_2,
				R.drawable.img_3 };
		mBackImageView = (ImageView) findViewById(R.id.backimg1);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mSelectdViews = new ImageView[] { (ImageView) findViewById(R.id.icon_1),
				(ImageView) findViewById(R.id.icon_2),
				(ImageView) findViewById(R.id.icon_3) };
		// The first dot is marked here because onPageSelected does not fire for the initial page
		// 0.
		mSelectdViews[0].setSelected(true);

		final LinearLayout mIntroBack1 = (LinearLayout) LayoutInflater.from(
				this).inflate(R.layout.intro_back1, null, false);
		final LinearLayout mIntroBack2 = (LinearLayout) LayoutInflater.from(
				this).inflate(R.layout.intro_back2, null, false);
		final LinearLayout mIntroBack3 = (LinearLayout) LayoutInflater.from(
				this).inflate(R.layout.intro_back3, null, false);
		final LinearLayout mIntroBacks[] = { mIntroBack1, mIntroBack2,
				mIntroBack3 };
		// Page order must match mBackImages and mSelectdViews, since one position indexes all
		// three.
		introAdapter = new IntroAdapter(mIntroBacks);
		mViewPager.setAdapter(introAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				final int positionTag = position;
				// Each selection posts its own 350 ms task, so quick swipes queue several changes
				// that run in order. The bound check keeps the position inside the three-element
				// arrays.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (positionTag < mIntroBacks.length)
							gotoChange(positionTag);
					}
				}, 350);

			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});

		// 动画
		fadein_anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		mMainBtn = (Button) findViewById(R.id.main);
		mMainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(IntroductActivity.this, "introduct_main");
				// The flag is written before leaving, so the next launch takes the forwarding
				// branch in onCreate.
				registIntro();
				gotoMain(false);
			}
		});

		mLoginBtn = (Button) findViewById(R.id.login);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(IntroductActivity.this, "introduct_login");
				registIntro();
				gotoMain(true);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_introduct, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 切换图片和点
	 * 
	 * @param position
	 *            点的位置或者图片数组位置
	 */
	private void gotoChange(int position) {
		// 选中点
		int len = mSelectdViews.length;
		// All dots are cleared first, so exactly one is selected after the change below.
		for (int i = 0; i < len; i++) {
			if (mSelectdViews[i].isSelected())
				mSelectdViews[i].setSelected(false);
		}
		// 图片
		mBackImageView.setVisibility(View.INVISIBLE);
		// Drops the previous bitmap before the next image is loaded.
		mBackImageView.setImageBitmap(null);
		System.gc();
		mSelectdViews[position].setSelected(true);
		mBackImageView.setImageResource(mBackImages[position]);
		mBackImageView.setVisibility(View.VISIBLE);
		// Resetting lets the shared fade-in replay from its start on every page change.
		fadein_anim.reset();
		mBackImageView.setAnimation(fadein_anim);
		fadein_anim.start();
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

	// 注册介绍页已经看过
	private void registIntro() {
		SharedPreferences.Editor editor = ZhongYiBangApplication.Preferences.edit();
		editor.putBoolean("intro", true);
		// commit writes synchronously, so the flag is stored before the activity finishes.
		editor.commit();
	}

	// 跳转到主页面

	private void gotoMain(boolean isLogin) {
		// Both branches use the same slide transition: right_in for the new screen, left_out for
		// this one.
		if (!isLogin) {
			// 游客登录
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} else {
			// 带登录标记跳转到主页面
			Intent intent = new Intent(this, MainActivity.class);
			// The FROMINTRODUCT value is the only difference from the guest path.
			intent.putExtra("from", MainActivity.FROMINTRODUCT);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
		// Releases the background image before this activity closes.
		mBackImageView.setImageBitmap(null);
		System.gc();
		finish();
	}

	
}
