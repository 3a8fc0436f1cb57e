/*
 * Hosts the app's web pages in a WebView under a native top bar. The page comes from a
 * custom-scheme deep link or from an "open_url" extra, which is posted instead when a "bytes" body
 * is supplied. The `from` mode chosen in onCreate steers later behaviour. In food mode with a
 * logged-in user, a strip of family members, built from per-person SharedPreferences or after a
 * ShowUserCallBack fetch, switches whose food page is shown, and tapping the title bar opens it.
 * Each page start resets the bar (refreshTop) and then specialises it (specialTop); the storage
 * button adds or removes a favourite through AsyncNetWorkTask, and onSuccess records the result.
 */
package com.evrovan.zhongyibang.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.ShowUserCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.javascript.JSInvoker;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class WebViewActivity
							extends CommonWebViewActivity
							implements ShowUserCallBack.Callback, AsyncNetWorkTask.Callback{

	/**
	 * Intent extra key holding one of the FROM* mode constants; without the extra, onCreate falls
	 * back to FROMNORMAL.
	 */
	public static final String FROM = "from";
	
	/** 从正常途径（不是从美食菜单的“挑选”按钮）*/
	public static final int FROMNORMAL = 0;
	
	/** 从美食菜单的“挑选”按钮*/
	public static final int FROMFOOD = 1;
	
	public static final int FROMPHYSICAL = 2;
	
	/**
	 * In this mode onPageFinished and back() treat the first opened URL specially: they clear
	 * history behind it and replay its POST body.
	 */
	public static final int FROMDIAGNOSIS = 3;
	/**
	 * Set only by onCreate when the intent data uses SCHEME, never read from the extras.
	 */
	public static final int FROMSCHEME = 4;
	
	/**
	 * Scheme of deep links handled in onCreate; their URLPARAMETER query parameter names the page
	 * to open.
	 */
	private static final String SCHEME = "sogouzhongyibang";
	
	private static final String URLPARAMETER = "url";
	
	private Button mEditBtn;
	private TextView mTopTitle;
	private LinearLayout mTopTitleLayout;
	private ScrollView mScrollMembers;
	private LinearLayout mMembers;
	private LinearLayout mMember;
	private ImageView mPushImage;
	ImageButton mBackBtn;
	private Button mBackMainBtn;
	/** 当前点击 的，在TopTitle上方显示的成员*/
	private RelativeLayout mCurrentMember;
	/** TopTitle左侧 的，当前点亮的 的小圆点*/
	private ImageView mSelectView;
	private ImageView mMaskView;
	private View mMask;
	/**
	 * First URL loaded or posted by loadUrl/postUrl; diagnosis mode compares against it when a
	 * page finishes and when going back.
	 */
	private String mOpenUrl;
	
	private int foodHeight = DeviceUtil.dip2px(20);

	/**
	 * True only after showLogInfo has built the member strip from local preferences; the title bar
	 * opens the strip only while this is set.
	 */
	private boolean loadComplete = false;
	/**
	 * False while a food page is shown in food mode for a logged-in user, so setmTopTitle ignores
	 * page titles and keeps the "为…挑选" title; refreshTop sets it back to true at every page start.
	 */
	private boolean receivedTilte = true; 
	
	/**
	 * Keyed by each member's stored personalid, so a duplicate id overwrites the earlier entry;
	 * filled by addMember and read by refreshHeadIcon and setmTopTitleByUrlId.
	 */
	private HashMap<String, TopHeadItem> headMaps = new HashMap<String,TopHeadItem>();
	
	/**
	 * Set from the member at index 0; setmTopTitleByUrlId looks up nicknames only once this is
	 * non-null.
	 */
	private String hostPersonId;
	/**
	 * Ready-made title for the host member, used when a food URL carries no usable id.
	 */
	private String hostName;
		
	private static final String FOODHOSTSUFFIX = "/zhongyibang/food?";
	
	/**
	 * Base of every member food page; a member click appends "&uid=" and "&id=", and
	 * setmTopTitleByUrlId reads that id back.
	 */
	private static String FOODURL = "http://herbal.example/zhongyibang/food?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	
	private static String PERSONSHOW = "http://herbal.example/tcm/?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&op=zyb_show_userinfo&app=zyb&os=android";
	private AsyncNetWorkTask showTask;
	
	/**
	 * True while the member strip is open; back() then only closes the strip.
	 */
	private boolean isBack = false;
	
	private static final int SUGGTYPE = 0;
	
	/**
	 * This and the other history suffixes below mark list pages on which specialTop shows the edit
	 * button.
	 */
	private static final String FAVORSUFFIX = "/zhongyibang/favorite";

	private static String FAVORURL = "http://herbal.example/tcm/?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&op=zyb_favou_add&app=zyb&os=android";
	private AsyncNetWorkTask favorTask;
	private static final String SHIFANGSUFFIX = "/zhongyibang/match/history";
	
	private static final String DIAGNOSISSUFFIX = "/zhongyibang/autognosis/history";
	
	private static final String CONSTITUTIONSUFFIX = "/zhongyibang/constitution/history";
	/**
	 * Request codes given to AsyncNetWorkTask and matched in onSuccess to tell a favourite delete
	 * from an add.
	 */
	private static final int STORAGEDELETETYPE = 2;
	private int from = FROMNORMAL;
	
	private static final int STORAGEADDTYPE = 1;
	private static String FAVORDELETEURL = "http://herbal.example/tcm/?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&op=zyb_favou_del&app=zyb&os=android";
	/**
	 * POST body of the first page, kept so back() can re-post it in diagnosis mode.
	 */
	private byte[] postData;
	/**
	 * shouldOverrideUrlLoading loads URLs containing this with the stored GPS appended.
	 */
	private static final String DIAGNOSISDISEASESUFFIX = "autognosis/disease?";
	
	
	@Override
    protected void onResume() {
    	super.onResume();
    	// Paired with the onPause call below so each visible stretch of this screen is reported.
    	MobClickAgentUtil.onResume(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobClickAgentUtil.onPause(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		ZhongYiBangApplication.getInstance().addActivities(this);
		
		// Must run before any load, because it finds mWebView and installs its clients and
		// JSInvoker bridge.
		init();
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		
		if (uri != null) {
			if (SCHEME.equals(uri.getScheme())) {
				from = FROMSCHEME;
				String url = uri.getQueryParameter(URLPARAMETER);
				// Deep links load only http or https pages on herbal.example or its subdomains;
				// any other target leaves the WebView empty.
				if (isOwnPageUrl(url)) {
					loadUrl(url);
				}
			}
		} else {
			
			// Normal start: the mode comes from the extras.
			from = intent.getIntExtra(FROM, FROMNORMAL);
			if (from == FROMFOOD) {
				if(BaseConfigration.LOGIN){
					
					// Cleared first, so the strip cannot open until showLogInfo has built it
					// locally; on the server path it is built later, when showUserCallback
					// re-enters showLogInfo.
					loadComplete = false;
					showLogInfo();
					
				}
			}
			
			// This path needs the intent to carry extras; a null "open_url" makes loadUrl and
			// postUrl do nothing.
			String url = intent.getExtras().getString("open_url");
			byte[] bytes = intent.getByteArrayExtra("bytes");
			// A "bytes" extra means the page is opened by POST with that body, which postUrl keeps
			// for back().
			if (bytes == null) {
				loadUrl(url);
			} else {
				postUrl(url, bytes);
			}
			

		}
	}

	/**
	 *
	 *建立顶部导航条上的成员Item
	 */
	private void addMember(String assistName, String personId, int index){
		if(assistName == null || personId == null){
			return;
		}
		// Each member's profile lives in a SharedPreferences file named by assistName: the UID for
		// the host and "UID@@@id" for assistants, as showLogInfo builds them.
		SharedPreferences preferences = getSharedPreferences(assistName, Context.MODE_PRIVATE);
		String nickname = preferences.getString("nickname", "");
		String head_url = preferences.getString("headiconurl", "");
		String gender = preferences.getString("gender", "");
		String person_id = preferences.getString("personalid", "");
		String birthday = preferences.getString("birthday", "");
		
		// 由生日中的年份推算年龄
		int age_number = 0;
		if(!"".equals(birthday)){
			try{
				// Date.getYear is the year minus 1900, so 1900 is also taken off the parsed birth
				// year and the offsets cancel; a birth year of 1990 with a current year of 2020
				// gives 90 and 120, age 30. Unparsable text leaves age 0.
				int now = new Date().getYear();
				int birthyear = Integer.parseInt(birthday.split("\\.")[0]) - 1900;
				age_number = now - birthyear;
			}catch(Throwable e){
			}
		}
		
		RelativeLayout member = null;
		NetWorkImageView head_icon = null;
		TextView name = null;
		ImageView head_selected = null;
		ImageView head_mask = null;
		
		// Four members share one inflated row. Index%4 of 0 inflates a new row and fills slot 1,
		// and 1 to 3 fill later slots of the row last kept in mMember, so calls must come in index
		// order from 0. A negative index leaves a negative remainder and returns.
		if(index%4 == 0){
			mMember = (LinearLayout)LayoutInflater.from(ZhongYiBangApplication.getInstance()).inflate(R.layout.memberlayout, mMembers, false);
			mMembers.addView(mMember);
			member = (RelativeLayout)mMember.findViewById(R.id.member_1);
			head_icon = (NetWorkImageView)mMember.findViewById(R.id.head_icon_1);
			name = (TextView)mMember.findViewById(R.id.name1);
			head_selected = (ImageView)mMember.findViewById(R.id.head_selected_1);
			head_mask = (ImageView)mMember.findViewById(R.id.head_mask_1);

		}else if(index%4 == 1){
			member = (RelativeLayout)mMember.findViewById(R.id.member_2);
			head_icon = (NetWorkImageView)mMember.findViewById(R.id.head_icon_2);
			name = (TextView)mMember.findViewById(R.id.name2);
			head_selected = (ImageView)mMember.findViewById(R.id.head_selected_2);
			head_mask = (ImageView)mMember.findViewById(R.id.head_mask_2);

		}else if(index%4 == 2){
			member = (RelativeLayout)mMember.findViewById(R.id.member_3);
			head_icon = (NetWorkImageView)mMember.findViewById(R.id.head_icon_3);
			name = (TextView)mMember.findViewById(R.id.name3);
			head_selected = (ImageView)mMember.findViewById(R.id.head_selected_3);
			head_mask = (ImageView)mMember.findViewById(R.id.head_mask_3);

		}else if(index%4 == 3){
			member = (RelativeLayout)mMember.findViewById(R.id.member_4);
			head_icon = (NetWorkImageView)mMember.findViewById(R.id.head_icon_4);
			name = (TextView)mMember.findViewById(R.id.name4);
			head_selected = (ImageView)mMember.findViewById(R.id.head_selected_4);
			head_mask = (ImageView)mMember.findViewById(R.id.head_mask_4);

		}else{
			return;
		}
		
		member.setVisibility(View.VISIBLE);
		
		// Downloaded head images are cropped by BitmapUtils before they are shown.
		head_icon.setCallback(new NetWorkImageView.Callback() {
			
			@Override
			public Bitmap onLoadImageFinished(Bitmap bitmap) {
				return BitmapUtils.getCroppedBitmap(bitmap);
			}
			
			@Override
			public void onLoadImageFailed() {}
		});
		// Without an icon URL, the default icons are set only for gender "0" or "1" and an age
		// over 12; otherwise the layout's own image stays.
		if(!"".equals(head_url)){
			head_icon.setUrl(head_url);
		}else{
			if("0".equals(gender) && age_number > 12){
				head_icon.setImageResource(R.drawable.male_default_s);
			}else if("1".equals(gender) && age_number > 12){
				head_icon.setImageResource(R.drawable.female_default_s);
			}
		}
		
		if(!"".equals(nickname)){
			name.setText(nickname);
		}
		// Keyed by the stored personalid, not the personId argument, so a missing preference
		// stores the entry under "".
		headMaps.put(person_id, new TopHeadItem(member, head_mask, head_selected, nickname));
		
		// The first member is the host: it starts highlighted and supplies hostPersonId and the
		// default title.
		if(index == 0){
			mCurrentMember = member;
			mSelectView = head_selected;
			mMaskView = head_mask;
			hostPersonId = person_id;
			hostName = "为" + nickname + "挑选";
			mTopTitle.setText(hostName);
			head_selected.setVisibility(View.VISIBLE);
			head_mask.setVisibility(View.VISIBLE);
		}

		// The tag carries the personalid that onClick reads back to build the food URL.
		member.setTag(person_id);
		final RelativeLayout memberTag = member;
		final ImageView selectViewTag = head_selected;
		final ImageView maskViewTag = head_mask;
		final String nicknameTag = nickname;
		member.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(WebViewActivity.this, "webview_member_pick");
				// Tapping the member already shown does nothing; otherwise the highlight moves,
				// the title changes, that member's page loads and the strip closes.
				if (mCurrentMember != memberTag) {
					mCurrentMember = memberTag;
					isBack = false;
					mSelectView.setVisibility(View.GONE);
					mMaskView.setVisibility(View.GONE);
					mSelectView = selectViewTag;
					mMaskView = maskViewTag;
					mSelectView.setVisibility(View.VISIBLE);
					mMaskView.setVisibility(View.VISIBLE);
					String personId = (String)mCurrentMember.getTag();
					mTopTitle.setText("为" + nicknameTag + "挑选");
					
					// With UID U and person P this loads FOODURL + "&uid=U&id=P".
					String url = FOODURL + "&uid=" + BaseConfigration.UID + "&id=" + personId;
					loadUrl(url);
					
					mTopTitleLayout.setSelected(false);
					mScrollMembers.setVisibility(View.GONE);
					mMask.setVisibility(View.GONE);
					}
			}
		});
	
	}

	/**
	 * 初始化顶部导航条上的成员Item
	 * 
	 */
	private void showLogInfo() {
		// The local path builds the strip from preferences. Otherwise a request goes out with this
		// activity as the ShowUserCallBack target, and showUserCallback calls this method again.
		if(!BaseConfigration.fromServerALL){
			String assistName;
			int index = 0;
			// Clearing old rows first keeps repeated calls from adding duplicates.
			mMembers.removeAllViews();
			SharedPreferences mainPreferences = getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
			// The host's person id falls back to the UID when its profile has none.
			String person_id = mainPreferences.getString("personalid",BaseConfigration.UID);
			addMember(BaseConfigration.UID, person_id, index);
			index++;
			// Assistant ids are stored comma-separated; "a,b" adds members a and b at indices 1
			// and 2, in the host's row.
			String assits = mainPreferences.getString("assists", "");
			if(!"".equals(assits)){
				String[] assistslist = assits.split(",");
				for(String assist : assistslist){
					assistName = BaseConfigration.UID + "@@@" + assist;
					addMember(assistName, assist, index);
					index++;
				}
			}
			loadComplete = true;
		}else{
			// Any earlier request is stopped so only the newest reply matters.
			if(showTask != null){
				showTask.setStopped(true);
			}
			showTask = new AsyncNetWorkTask(new ShowUserCallBack(WebViewActivity.this), PERSONSHOW + "&uid=" + BaseConfigration.UID, AsyncNetWorkTask.GET, ShowUserCallBack.MAINUPDATEREQ);
			showTask.execute();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		ZhongYiBangApplication.getInstance().removeActivities(this);
		
		// The bridge is removed before the WebView is destroyed.
		mWebView.removeJavascriptInterface("JSInvoker");
		mWebView.removeAllViews();
		mWebView.destroy();

		if(showTask != null){
			showTask.setStopped(true);
		}
			
	}
	
	/**
	 * Records the URL as both opening and current URL and keeps the body for back(); a null URL
	 * changes nothing.
	 */
	private void postUrl(String url, byte[] bytes) {
		if (url != null) {
			mOpenUrl = url;
			mCurrentUrl = url;
			postData = bytes;
			mWebView.postUrl(url, bytes);
		}
	}
	
	private void loadUrl(String url) {
		if (url != null) {
			mOpenUrl = url;
			mCurrentUrl = url;
			mWebView.loadUrl(url);
		}
	}
	
	static boolean isOwnPageUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		String scheme = target.getScheme();
		String host = target.getHost();
		if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("herbal.example") || host.endsWith(".herbal.example");
	}
	
	/**
	 * Resets the bar at each page start: the edit button is hidden and set back to an unselected
	 * "编辑", the push arrow is hidden, the title is cleared and page titles are allowed again,
	 * before the superclass does its own reset.
	 */
	@Override
	protected void refreshTop() {
		
		if (mEditBtn != null) {
			if (mEditBtn.isShown()) {
				mEditBtn.setVisibility(View.GONE);
			}
			mEditBtn.setText("编辑");
			mEditBtn.setSelected(false);
		}
		if (mPushImage.isShown()) {
			mPushImage.setVisibility(View.GONE);
		}
		mTopTitle.setText("");
		receivedTilte = true;
		super.refreshTop();
	}

	/**
	 * Moves the highlight to the member with this id; an unknown id, or the member already
	 * current, leaves it as it is.
	 */
	private void refreshHeadIcon(String person_id){
		if(person_id == null | "".equals(person_id)){
			return;
		}
		TopHeadItem headItem = headMaps.get(person_id);
		if(headItem != null && headItem.getMember() != mCurrentMember){
			mSelectView.setVisibility(View.GONE);
			mMaskView.setVisibility(View.GONE);
			mCurrentMember = headItem.getMember();
			mMaskView = headItem.getMask();
			mSelectView = headItem.getSelected();
			mSelectView.setVisibility(View.VISIBLE);
			mMaskView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Pulls the id after "&id=" up to the next "&". "…&uid=U&id=P&x=1" gives "P"; "&uid=" is never
	 * matched, because "&id=" needs the "&" right before "id".
	 */
	private void setmTopTitleByUrlId(String url){
		int index = url.indexOf("&id=");
		if(index != -1){
			
			int end = url.indexOf("&", index + 1);
			String personId;
			if(end != -1){
				personId = url.substring(index+4, end);
			}else{
				personId = url.substring(index+4);
			}
			// A nickname replaces the title only when the strip exists and knows the id; an empty
			// id falls back to the host title.
			if(personId != null && !"".equals(personId)){
				if(hostPersonId != null){
					TopHeadItem item = headMaps.get(personId);
					if(item != null){
						String nickname = item.getTitle();
						mTopTitle.setText("为" + nickname + "挑选");
					}
				}
			}else{
				if(hostName != null){
					mTopTitle.setText(hostName);
				}
			}
			refreshHeadIcon(personId);
		}else{
			if(hostName != null){
				mTopTitle.setText(hostName);
			}else{
				mTopTitle.setText("");
			}
		}
		
	}

	/**
	 * Runs after refreshTop on each page start and adds the page-specific parts of the bar.
	 */
	@Override
	protected void specialTop() {

		if ((mCurrentUrl.indexOf(CONSTITUTIONSUFFIX) != -1
				|| mCurrentUrl.indexOf(DIAGNOSISSUFFIX) != -1
				|| mCurrentUrl.indexOf(FAVORSUFFIX) != -1 
				|| mCurrentUrl.indexOf(SHIFANGSUFFIX) != -1)
				&& mEditBtn != null){
						
			// The edit button on list pages appears 300 ms after the page starts.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mEditBtn.setVisibility(View.VISIBLE);
				}
			}, 300);
		}
		
		// On a food page in food mode, the title comes from the URL's member id and receivedTilte
		// is cleared so later page titles don't overwrite it.
		if(mCurrentUrl != null && mCurrentUrl.indexOf(FOODHOSTSUFFIX) != -1
				&& BaseConfigration.LOGIN
				&& from == FROMFOOD){
			setmTopTitleByUrlId(mCurrentUrl);
			mPushImage.setVisibility(View.VISIBLE);
			receivedTilte = false;
		}
		super.specialTop();
	}
	
	@SuppressLint("JavascriptInterface")
	private void init() {
		// Login state is reread from preferences each time the screen is created.
		BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);

		mTopTitleLayout = (LinearLayout)findViewById(R.id.topTitleLayout);
		mTopTitleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The strip toggles only in food mode with a logged-in user, a strip built locally
				// and a food page shown.
				if(from == FROMFOOD && BaseConfigration.LOGIN && loadComplete && !receivedTilte){
					if(mTopTitleLayout.isSelected()){
						mTopTitleLayout.setSelected(false);
						mMask.setVisibility(View.GONE);
						mScrollMembers.setVisibility(View.GONE);
						isBack = false;
					}else{
						mTopTitleLayout.setSelected(true);
						mScrollMembers.setVisibility(View.VISIBLE);
						mMask.setVisibility(View.VISIBLE);
						isBack = true;
					}
				}
			}
		});
		
		mStorageBtn = (ImageButton)findViewById(R.id.storage);
		mStorageBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(WebViewActivity.this, "webview_storage");
				if(BaseConfigration.LOGIN){
					// An add is sent when nothing is saved yet, when the id is "0" after a delete,
					// or when the id is in deleteIds; otherwise the saved id is deleted.
					// Logged-out users are sent to login with the current URL.
					if(storageCollectId == null || "0".equals(storageCollectId) || deleteIds.contains(storageCollectId)){
						favorTask = new AsyncNetWorkTask(WebViewActivity.this,  FAVORURL + "&uid=" + BaseConfigration.UID + "&id=" + storageId + "&type=" + storageType, AsyncNetWorkTask.GET, STORAGEADDTYPE);
					}else{
						favorTask = new AsyncNetWorkTask(WebViewActivity.this,  FAVORDELETEURL + "&uid=" + BaseConfigration.UID + "&id=" + storageCollectId, AsyncNetWorkTask.GET, STORAGEDELETETYPE);
					}
					favorTask.execute();
				}else{
					gotoLogin();
				}
			}
		});
		
		initShareBtn();
		
		mBackMainBtn = (Button) findViewById(R.id.backmain);
		mBackMainBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MobClickAgentUtil.onEvent(WebViewActivity.this, "webview_main");
				gotoMain();
			}
		});
		mPushImage = (ImageView) findViewById(R.id.push);
		mScrollMembers = (ScrollView)findViewById(R.id.scrollmembers);
		mMembers = (LinearLayout)findViewById(R.id.members);
		mMask = findViewById(R.id.mask);
		
		mBackBtn = (ImageButton) findViewById(R.id.back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>(); 
				map.put("page", "WebViewActivity");
				MobClickAgentUtil.onEvent(WebViewActivity.this, "back", map);
				back(); 
			}
		});
		
		mProgressContainer = (RelativeLayout) findViewById(R.id.progress_r1);
		mProgressBar = findViewById(R.id.progress_bar);
		mTopTitle = (TextView) findViewById(R.id.toptitle);

		mWebView = (WebView) findViewById(R.id.webview);
		String userAgent = mWebView.getSettings().getUserAgentString();
		// Pages can see the app and its version in the user agent.
		mWebView.getSettings().setUserAgentString(userAgent
				+ " zhongyibang " + BaseConfigration.VERSION);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// Page scripts call into the app through this object under the name "JSInvoker".
		mWebView.addJavascriptInterface(new JSInvoker(this, mWebView),
		"JSInvoker");
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				// Form resubmission goes ahead without asking the user.
				resend.sendToTarget();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Network images stay blocked until onPageFinished unblocks them.
				mWebView.getSettings().setBlockNetworkImage(true);
				mCurrentUrl = url;
				// The reset must come before specialTop, or the reset would undo the page-specific
				// bar.
				refreshTop();
				specialTop();
				final WebView webView = view;
				Handler handler = new Handler();
				// The title is read again after 350 ms; a title starting with "herbal.example" is
				// not shown.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						String title = webView.getTitle();
						if (title != null &&!title.startsWith("herbal.example")) {
							setmTopTitle(title);
						}
					}
				}, 350);
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// In diagnosis mode, when the opening URL finishes with history behind it, that
				// history is cleared so the page becomes the first entry.
				if (from == FROMDIAGNOSIS && url.equals(mOpenUrl) && view.copyBackForwardList().getCurrentIndex() > 0) {
					view.clearHistory();
				}
				mWebView.getSettings().setBlockNetworkImage(false);
				super.onPageFinished(view, url);
				
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// True tells the WebView not to load the URL itself; only the last branch leaves
				// the choice to the superclass.
				boolean returnBoolean = true;
				
				if (openOutside(url)) {
					// a link to another host went to the browser, away from JSInvoker
				} else if (url.indexOf(DIAGNOSISDISEASESUFFIX) != -1) {
					// GPS is appended as "&gps=…", which relies on the URL already having a query,
					// as DIAGNOSISDISEASESUFFIX ends in "?".
					if (BaseConfigration.GPS == null || "".equals(BaseConfigration.GPS)) {
						mWebView.loadUrl(url);
					} else{
						mWebView.loadUrl(url + "&gps=" + BaseConfigration.GPS);
					}
				} else if (url.startsWith("tel:")) {
					// tel: links open the dialer with the number instead of loading in the page.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} else {
					returnBoolean = super.shouldOverrideUrlLoading(view, url);
				}
				return returnBoolean;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// The progress bar is hidden, the page body is blanked and the bundled error page
				// is shown; isError makes back() finish instead of going back.
				mProgressContainer.setVisibility(View.GONE);
				mWebView.loadUrl("javascript:document.body.innerHTML=''");
				mWebView.loadUrl("file:///android_asset/html/error.html");
				isError = true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				setLoadingProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Titles pass through setmTopTitle, which drops the not-found title and, in food
				// mode, titles sent while receivedTilte is false.
				setmTopTitle(title);
			}
		});
		
		// 编辑按钮
		mEditBtn = (Button)findViewById(R.id.editbtn);
		mEditBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(WebViewActivity.this, "webview_edit");
				// Both branches call toggleShow; the button's selected state and text track which
				// state the page is in.
				if (!mEditBtn.isSelected()) {
					mEditBtn.setSelected(true);
					mEditBtn.setText("取消");
					mWebView.loadUrl("javascript:window.toggleShow()");
				} else {
					mEditBtn.setSelected(false);
					mEditBtn.setText("编辑");
					mWebView.loadUrl("javascript:window.toggleShow()");
				}
			}
		});
	}

	/**
	 * Null titles and the "找不到网页" title are never shown.
	 */
	private void setmTopTitle(String title) {
		if (title != null && !"找不到网页".equals(title)) {
			if (from == FROMFOOD && BaseConfigration.LOGIN) {
				if (receivedTilte){
					mTopTitle.setText(title);
				}
			} else {
				mTopTitle.setText(title);
			}
		}
	}
	
	/**
	 * Back handling in order: close an open strip, otherwise step back through history, otherwise
	 * finish. Once the user has gone back a page, the back-to-main button is shown.
	 */
	private void back() {
		if (isBack) {
			mTopTitleLayout.setSelected(false);
			mMask.setVisibility(View.GONE);
			mScrollMembers.setVisibility(View.GONE);
			isBack = false;
		} else {
			if (mWebView.canGoBack() && !isError) {
				
				if (!mBackMainBtn.isShown()) {
					mBackMainBtn.setVisibility(View.VISIBLE);
				}
				
				if (from != FROMDIAGNOSIS) {
					mWebView.goBack();
				} else {
					// At history index 1 in diagnosis mode with a saved body, the opening page is
					// posted again instead of going back, so it loads with its original POST data.
					if (mOpenUrl != null && postData != null && mWebView.copyBackForwardList().getCurrentIndex() == 1) {
						mWebView.postUrl(mOpenUrl, postData);
					} else {
						mWebView.goBack();
					}
				}
			} else {
				finish();
			}
		}
	}
	
	@Override
	public void finish() {
		// Every finish, including the one in gotoPhysical, uses the reverse slide animation.
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_web_view, menu);
		
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnBoolean;
        // The back key always goes to back(); other keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	returnBoolean = false;
        	back();
        } else {
        	returnBoolean = super.onKeyDown(keyCode, event);
        }
		return returnBoolean;
	} 
		
	/**
	 * Stops any running request and starts a fetch whose ShowUserCallBack is built without this
	 * activity.
	 */
	public void loadUserInfo() {
		if(showTask != null){
			showTask.setStopped(true);
		}
		showTask = new AsyncNetWorkTask(new ShowUserCallBack(), PERSONSHOW + "&uid=" + BaseConfigration.UID);
		showTask.execute();
	}

	@Override
	public void showUserCallback(int requestCode) {
		// Rebuilds the strip once user data has arrived; the request code is not checked.
		showLogInfo();
		
	}
	
	public void gotoPhysical(){
		MobClickAgentUtil.onEvent(WebViewActivity.this, "webview_goto_physical");
		Intent intent = new Intent(WebViewActivity.this, PhysicalTestInfoActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in,  R.anim.left_out);
		// This screen is finished so it leaves the stack once the physical test opens.
		finish();
	}
	
	/**
	 * Resets the edit button and calls toggleShow, which flips the page's state, so it belongs
	 * only where edit mode is on.
	 */
	public void cancelEdit(){
		if (mEditBtn != null) {
			mEditBtn.setText("编辑");
			mEditBtn.setSelected(false);
			mWebView.loadUrl("javascript:window.toggleShow()");
		}
	}
	
	/**
	 * The header views and nickname of one member, kept so the highlight and title can move to
	 * that member.
	 */
	private static class TopHeadItem {
		private RelativeLayout member;
		private ImageView mask;
		private ImageView selected;
		private String title;
		
		public TopHeadItem(RelativeLayout member, ImageView mask, ImageView selected, String title) {
			this.member = member;
			this.mask = mask;
			this.selected = selected;
			this.title = title;
		}
		
		public RelativeLayout getMember() {
			return member;
		}
		
		public ImageView getMask() {
			return mask;
		}
		
		public ImageView getSelected() {
			return selected;
		}
		
		public String getTitle() {
			return title;
		}
	}

	@Override
	public void onSuccess(byte[] response, int requestcode) {
		// A successful add stores the returned content id in storageCollectId and marks the button
		// saved; any other code leaves the state alone, and JSON syntax errors are ignored.
		if (requestcode==STORAGEADDTYPE) {
			try {
				String jsonString;
				jsonString = new String(response, "utf-8");
				JsonParser parser = new JsonParser();
				JsonElement element = parser.parse(jsonString);
				JsonObject object = element.getAsJsonObject();
				String code = object.get("code").getAsString();
				if ("ok".equals(code)) {
					storageCollectId = object.get("content").getAsJsonObject().get("id").getAsString();
					mStorageBtn.setSelected(true);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  catch (JsonSyntaxException e){
				
			}
		} else if (requestcode==STORAGEDELETETYPE) {
			try {
				String jsonString;
				jsonString = new String(response, "utf-8");
				// Only code "ok" clears the saved state, and "0" makes the next tap an add.
				if ("ok".equals(new JsonParser().parse(jsonString).getAsJsonObject().get("code").getAsString())) {
					// The removed id is kept in deleteId before storageCollectId goes back to "0".
					deleteId = storageCollectId;
					storageCollectId = "0";
					mStorageBtn.setSelected(false);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
			}
		}
	}

	/**
	 * Failed requests change nothing, so the button keeps its last state.
	 */
	@Override
	public void onFailure(Throwable error, int requestcode) {
	}
	
	/**
	 * Login is told it came from a web page and is given the current URL.
	 */
	private void gotoLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt(LoginActivity.FROM, LoginActivity.FROM_WEB);
		bundle.putString(LoginActivity.URL, mCurrentUrl);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in,  R.anim.left_out);
	}

	
}
