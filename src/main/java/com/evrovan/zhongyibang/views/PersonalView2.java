/*
 * Builds the personal-center page for a logged-in user inside PersonalCenterActivity. On the first
 * call, show inflates the layout and wires the list items: web history pages, the physical test
 * screen, edit, logout and back. Every call then refreshes the page from BaseConfigration and from
 * a SharedPreferences file named after the user id. The refresh covers the phone number, nickname,
 * avatar, gender icon and stored constitution result. getUpdate turns the stored test time into a
 * relative-age label, and hide sets the page GONE.
 */
package com.evrovan.zhongyibang.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.PersonalCenterActivity;
import com.evrovan.zhongyibang.activities.PhysicalTestInfoActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;

import java.util.Date;
import java.util.HashMap;

public class PersonalView2 extends SceneView {

	private PersonalCenterActivity activity;
	private View inflateView;
	private ImageButton mBackBtn;
	private RelativeLayout mDianogsisItem;
	private RelativeLayout mHistoryItem;
	private RelativeLayout mShifangRecordItem;
	private RelativeLayout mFeedbackItem;
	private NetWorkImageView imageView;
	private TextView mNickName;
	private TextView mPhoneNumber;
	private ImageView mGenderImage;
	private Button mLogoutBtn;
	private FrameLayout mHeadIconContainer;
	/**
	 * MID and VERSION are fixed when the class loads; uid is appended at tap time.
	 */
	private static String DIAGNOSISHISTORY = "http://zhongyi.evrovan.com/zhongyibang/autognosis/history?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	private static String SHIFANGHISTORY = "http://zhongyi.evrovan.com/zhongyibang/match/history?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	private static String FAVORHISTORY = "http://zhongyi.evrovan.com/zhongyibang/favorite?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	/**
	 * Per-user preference file, reopened on every show under the current UID.
	 */
	private SharedPreferences sharedPreferences;
	private TextView mEdit;
	private RelativeLayout mPhysicalItem;
	private RelativeLayout mPhysicalItemDetail;
	private TextView mPhysicalTitle;
	private TextView mPhysicalContent;
	private TextView mPhysicalTime;
	private static final String FEEDBACKURL = "http://zhongyi.evrovan.com/zhongyibang/feedback?ver="+
			BaseConfigration.VERSION + "&mid="+BaseConfigration.MID+"&app=zyb&os=android";
	
	public PersonalView2(PersonalCenterActivity activity){
		this.activity = activity;
	}
	
	/**
	 * Opens WebViewActivity with the URL under "open_url", then applies the slide transition.
	 */
	private void gotoWeb(String url){
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("open_url", url);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	/**
	 * Opens the physical test screen with no extras, using the same slide transition.
	 */
	private void gotoPhysical(){
		Intent intent = new Intent(activity, PhysicalTestInfoActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
	public void show() {
		// Listeners are wired only on the first show; later calls reuse the inflated views.
		if(inflateView == null){
			inflateView = ((ViewStub)activity.findViewById(R.id.personal_2)).inflate();
			mDianogsisItem = (RelativeLayout) inflateView.findViewById(R.id.dianosis_item);
			mDianogsisItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_diagnosis_history");
					gotoWeb(DIAGNOSISHISTORY + "&uid="+BaseConfigration.UID);
				}
			});
			mHistoryItem = (RelativeLayout) inflateView.findViewById(R.id.history_item);
			mHistoryItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_storage_history");
					gotoWeb(FAVORHISTORY + "&uid=" + BaseConfigration.UID);
				}
			});
			mFeedbackItem = (RelativeLayout) inflateView.findViewById(R.id.feedback_item);
			mFeedbackItem.setOnClickListener(new View.OnClickListener() {
				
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
			mPhysicalItem = (RelativeLayout) inflateView.findViewById(R.id.physical_item);
			mPhysicalItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_physical");
					gotoPhysical();
				}
			});
			// Both the entry row and the detail row open the same screen; the end of show decides
			// which one is visible.
			mPhysicalItemDetail = (RelativeLayout) inflateView.findViewById(R.id.physical_item_detail);
			mPhysicalItemDetail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_physical");
					gotoPhysical();
				}
			});
			mPhysicalTitle = (TextView) inflateView.findViewById(R.id.physical_item_detail_title);
			mPhysicalContent = (TextView) inflateView.findViewById(R.id.physical_item_detail_content);
			mPhysicalTime = (TextView) inflateView.findViewById(R.id.physical_item_detail_time);
			mPhoneNumber = (TextView) inflateView.findViewById(R.id.phonenumber);
			mBackBtn = (ImageButton) inflateView.findViewById(R.id.back);
			mBackBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HashMap<String, String> personalCenter = new HashMap<String, String>();
					personalCenter.put("page", "PersonalCenter");
					MobClickAgentUtil.onEvent(activity, "back", personalCenter);
					activity.finish();
				}
			});
			mEdit = (TextView) inflateView.findViewById(R.id.edit);
			mEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_edit_text");
					edit();
				}
			});
			mHeadIconContainer = (FrameLayout) inflateView.findViewById(R.id.head_icon_container);
			// Tapping the avatar container or the edit text both call edit, logged under different
			// event names.
			mHeadIconContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_edit_headicon");
					edit();
				}
			});
			mNickName = (TextView) inflateView.findViewById(R.id.nickname);
			imageView = (NetWorkImageView) inflateView.findViewById(R.id.head_icon);
			// Each loaded image is returned through BitmapUtils.getCroppedBitmap; failed loads are
			// ignored, leaving the current image.
			imageView.setCallback(new NetWorkImageView.Callback() {
				
				@Override
				public Bitmap onLoadImageFinished(Bitmap bitmap) {
					return BitmapUtils.getCroppedBitmap(bitmap);
				}

				@Override
				public void onLoadImageFailed() {
				}
			});
			mGenderImage = (ImageView) inflateView.findViewById(R.id.gender_image);
			mLogoutBtn = (Button) inflateView.findViewById(R.id.logout);
			mLogoutBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_logout");
					activity.logout();
				}
			});
		}
		// Everything below runs on each show, so the page follows the latest UID and stored
		// profile.
		String uid = null;
		// A UID equal to MID or "0000" counts as no user. The stored "uid" (default "0000") is
		// then tried and, if valid, copied into BaseConfigration.UID. If neither is valid, the
		// phone number text is left unchanged.
		if(!BaseConfigration.MID.equals(BaseConfigration.UID) && !"0000".equals(BaseConfigration.UID)){
			mPhoneNumber.setText(BaseConfigration.UID);
		} else {
			uid = ZhongYiBangApplication.Preferences.getString("uid", "0000");
			if(!BaseConfigration.MID.equals(uid) && !"0000".equals(uid)){
				mPhoneNumber.setText(uid);
				BaseConfigration.UID = uid;
			}
		}
		// Opened after the UID is resolved, so a UID recovered from preferences selects that
		// user's file.
		sharedPreferences = activity.getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
		String nickname = sharedPreferences.getString("nickname", "");
		// An empty nickname leaves the previous text in place.
		if(!"".equals(nickname)){
			mNickName.setText(nickname);
		}
		String head_icon = sharedPreferences.getString("headiconurl", "");
		String gender = sharedPreferences.getString("gender", "");
		String birthday = sharedPreferences.getString("birthday", "");
		int age_number = 0;
		if(!"".equals(birthday)){
			try {
				// Date.getYear counts years since 1900, so 1900 is subtracted from the first
				// dot-separated field to match. For example, a first field of 1990 gives 90, and
				// with getYear at 124 the age is 34. Only years count, not month or day.
				int now = new Date().getYear();
				String[] ary = birthday.split("\\.");
				int birthyear = Integer.parseInt(ary[0]) - 1900;
				age_number = now - birthyear;
			} catch (Throwable e) {
			}
		}
		// A stored URL wins. Without one, a default avatar is set only for gender "0" or "1" with
		// age over 12; otherwise the image is left as it was.
		if(!"".equals(head_icon)){
			imageView.setUrl(head_icon);
		} else {
			if("0".equals(gender) && age_number > 12){
				imageView.setImageResource(R.drawable.male_default_m);
			} else if("1".equals(gender) && age_number > 12){
				imageView.setImageResource(R.drawable.female_default_m);
			}
		}
		// The gender icon changes only for "0" or "1"; any other value keeps the current icon.
		if("0".equals(gender)){
			mGenderImage.setImageResource(R.drawable.personal_icon_male);
		} else if("1".equals(gender)){
			mGenderImage.setImageResource(R.drawable.personal_icon_disable_female);
		}
		
		if(!inflateView.isShown()){
			inflateView.setVisibility(View.VISIBLE);
		}
		String constitution_name = sharedPreferences.getString("constitutionname", "");
		// With no stored constitution name the entry row shows; otherwise the detail row shows the
		// name, the stored info and the time since the test.
		if("".equals(constitution_name)){
			mPhysicalItem.setVisibility(View.VISIBLE);
			mPhysicalItemDetail.setVisibility(View.GONE);
		} else {
			mPhysicalItem.setVisibility(View.GONE);
			mPhysicalItemDetail.setVisibility(View.VISIBLE);
			mPhysicalTitle.setText(constitution_name + "质");
			mPhysicalContent.setText(sharedPreferences.getString("constitutioninfo", ""));
			mPhysicalTime.setText(getUpdate(System.currentTimeMillis(), sharedPreferences.getLong("constitutiontime", -1)));
		}
	}
	
	/**
	 * Elapsed milliseconds are divided into whole seconds, then bucketed: zero or less gives the
	 * just-finished text, up to 60 gives seconds, under an hour gives minutes, under a day gives
	 * hours, and longer gives days. Division truncates, so 150 s reads as 2 minutes and 7199 s as
	 * 1 hour.
	 */
	private String getUpdate(long now,long constitution_time){
			long seconds = (now - constitution_time)/1000;
			if(seconds <= 0){
				return "刚刚测试完成";
			} else if(seconds <= 60){
				return "测试于" + seconds + "秒前";
			} else if(seconds < 60 * 60){
				return "测试于" + seconds/60 + "分前";
			} else if(seconds < 60*60*24){
				return "测试于" + seconds/(60*60) + "小时前";
			} else{
				return "测试于" + seconds/(60*60*24) + "天前";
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
	 * Delegates profile editing to the activity.
	 */
	public void edit() {
		activity.edit();
	}
	
}
