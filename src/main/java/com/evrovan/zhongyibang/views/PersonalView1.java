/*
 * Builds the personal-center page for a user who is not logged in, inside PersonalCenterActivity.
 * On the first call, show inflates the layout from a ViewStub and wires up back, login and three
 * list items. Two of those items open history web pages and one opens a feedback page. Later calls
 * only make the page visible again, and hide sets it GONE. Each tap logs an analytics event
 * through MobClickAgentUtil before acting, and back and next do nothing here.
 */
package com.evrovan.zhongyibang.views;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.PersonalCenterActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.util.HashMap;

public class PersonalView1 extends SceneView{
	
	private PersonalCenterActivity activity;
	private View inflateView;
	private ImageButton mBackBtn;
	private Button mLoginBtn;
	private RelativeLayout mDianogsisItem;
	private RelativeLayout mShifangRecordItem;
	private RelativeLayout mFeedBackItem;
	/**
	 * MID and VERSION are fixed into these URLs when the class loads; uid is appended at tap time,
	 * so the current BaseConfigration.UID is used.
	 */
	private static String DIANOSHISTORY = "http://zhongyi.evrovan.com/zhongyibang/autognosis/history?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	private static String SHIFANGHISTORY = "http://zhongyi.evrovan.com/zhongyibang/match/history?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	/**
	 * Unlike the history pages, the feedback URL carries no uid.
	 */
	private static final String FEEDBACKURL = "http://zhongyi.evrovan.com/zhongyibang/feedback?ver="+
			BaseConfigration.VERSION + "&mid="+BaseConfigration.MID+"&app=zyb&os=android";

	public PersonalView1(PersonalCenterActivity activity){
		this.activity = activity;
	}
	
	/**
	 * Opens WebViewActivity with the URL under the "open_url" extra, then replaces the default
	 * transition with the slide animations.
	 */
	private void gotoWeb(String url){
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("open_url", url);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	@Override
	public void show() {
		// A null inflateView means the stub has not been inflated yet, so listeners are wired only
		// on the first show.
		if(inflateView == null){
			inflateView = ((ViewStub)activity.findViewById(R.id.personal_1)).inflate();
			mBackBtn = (ImageButton) inflateView.findViewById(R.id.back);
			mBackBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The back event records the page it came from under the "page" key.
					HashMap<String, String> personalCenter = new HashMap<String, String>();
					personalCenter.put("page", "PersonalCenter");
					MobClickAgentUtil.onEvent(activity, "back", personalCenter);
					activity.finish();
				}
			});
			mLoginBtn = (Button) inflateView.findViewById(R.id.login);
			mLoginBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "personal_login");
					login();
				}
			});
			mDianogsisItem = (RelativeLayout) inflateView.findViewById(R.id.dianosis_item);
			mDianogsisItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_diagnosis_history");
					gotoWeb(DIANOSHISTORY + "&uid="+BaseConfigration.UID);
				}
			});
			mFeedBackItem = (RelativeLayout) inflateView.findViewById(R.id.feedback_item);
			mFeedBackItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_feedback");
					gotoWeb(FEEDBACKURL);
				}
			});
			mShifangRecordItem = (RelativeLayout) inflateView.findViewById(R.id.shifangrecord_item);
			mShifangRecordItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_shifang_history");
					gotoWeb(SHIFANGHISTORY + "&uid="+BaseConfigration.UID);
				}
			});
		}
		// Restores visibility after an earlier hide set the view GONE.
		if(!inflateView.isShown()){
			inflateView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hide() {
		if(inflateView != null){
			inflateView.setVisibility(View.GONE);
		}
	}

	@Override
	public void back() {
		
	}

	@Override
	public void next() {

	}

	/**
	 * Delegates to the activity, which owns the login flow.
	 */
	public void login() {
		activity.login();
	}

}
