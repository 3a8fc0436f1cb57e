/*
 * Base activity for web-page screens. It drives a loading bar whose width tracks progress, and it
 * manages the top-right favorite and share buttons. Subclasses own the WebView and must assign
 * mProgressBar, mProgressContainer and mStorageBtn before use. initShareBtn must run before
 * refreshTop or setShareParams, because both touch mShareBtn. For each page, refreshTop clears the
 * favorite and share state, then setStorageParams and setShareParams reveal each button with fresh
 * values. Ids recorded in deleteIds last for the activity's lifetime and force matching favorites
 * to show as unselected.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.TestImgCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.dialogs.ShareDialog;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.util.HashSet;

public  class CommonWebViewActivity extends ActionBarActivity {
	/**
	 * Sentinel passed to setLoadingProgress to hide the bar instead of sizing it.
	 */
	private static final int PROGRESS_INVISIBLE = -1;
	protected WebView mWebView;
	protected boolean isError;
	protected String deleteId; //删除的话题ID
	protected String storageType; //收藏类型
	protected String storageId; //收藏的唯一ID
	protected String storageCollectId; //收藏ID，若不为null/"0"且未被删除，则表示已被收藏
	protected ImageButton mStorageBtn;
	private ImageButton mShareBtn;
	protected View mProgressBar;
	protected RelativeLayout mProgressContainer;
	private float scale;
	private int minWidth;
	private int maxWidth;
	
	private static final String DEFAULT_SOCIAL_IMAGE = "http://img.cdn.example/app/zyb_80.png";
	protected String mCurrentUrl;
	private String shareTitle; 
	private String shareContent;
	private String shareImage;
	
	private AsyncNetWorkTask testImgTask;
	
	/**
	 * Width grows linearly from minWidth at 0 up to the container width. For example, if the
	 * container is 1080 px wide and dip2px(12) gives 36 px, then scale is (1080-36)/100 = 10.44
	 * and progress 50 gives 36 + 522 = 558 px. Any value of 100 or more fills the parent and then
	 * hides the bar.
	 */
	protected void setLoadingProgress(int progress) {
		if(progress == PROGRESS_INVISIBLE) {
			mProgressContainer.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		} else {
			mProgressContainer.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			// The container may not be laid out yet (width 0). In that case the display width is
			// used and the flag stays false, so the next call measures again.
			if(progressInitFlag == false) {
				maxWidth = mProgressContainer.getWidth();
				if(maxWidth <= 0){
					maxWidth = getWindowManager().getDefaultDisplay().getWidth();
				} else {
					progressInitFlag = true;
				}
				minWidth = DeviceUtil.dip2px(12);
				scale = (maxWidth - minWidth)/100f;
			}
			ViewGroup.LayoutParams params = mProgressBar.getLayoutParams();
			if(progress < 100) {
				params.width = (int) (minWidth + scale * progress);
			} else {
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			mProgressBar.setLayoutParams(params);
			// Reaching 100 recurses once with the sentinel, so a finished load leaves both views
			// gone.
			if(progress >= 100) {
				setLoadingProgress(PROGRESS_INVISIBLE);
			}
		}
	}
	
	/**
	 * 刷新右上角按钮
	 */
	protected void refreshTop() {
		// The id of a topic deleted on the previous page is remembered, so a later
		// setStorageParams with that collect id shows the button as not collected.
		if(deleteId != null && !"".equals(deleteId)) {
			deleteIds.add(deleteId);
		}
		deleteId = null;
		refreshStorageParams();
		refreshShare();
	}
	
	/**
	 * 刷新收藏相关参数，隐藏收藏按钮，如有
	 */
	protected void refreshStorageParams() {
		if(mStorageBtn != null) {
			if(mStorageBtn.isShown()) {mStorageBtn.setVisibility(View.GONE);}
		}
		storageType = null;
		storageId = null;
		storageCollectId = null;	
	}
	
	protected void specialTop() {}
	
	public void setStorageParams(String type, String id, String collectId) {
		storageType = type;
		storageId = id;
		storageCollectId = collectId;
		mStorageBtn.setVisibility(View.VISIBLE);
		// A null collect id, "0", or an id recorded in deleteIds all count as not collected.
		if(storageCollectId == null || "0".equals(storageCollectId) || deleteIds.contains(storageCollectId)) {
			mStorageBtn.setSelected(false);
		} else {
			mStorageBtn.setSelected(true);
		}
	}
	
	protected HashSet<String> deleteIds = new HashSet<String>();
	
	private void refreshShare() {
		if (mShareBtn.isShown())
			mShareBtn.setVisibility(View.GONE);
		// Title and content reset to empty and the image to the default, so a page that never
		// calls setShareParams cannot reuse the previous page's values.
		shareTitle = "";
		shareContent = "";
		shareImage = DEFAULT_SOCIAL_IMAGE;
	}
	
	protected void initShareBtn() {
		mShareBtn = (ImageButton) findViewById(R.id.share);
		mShareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(CommonWebViewActivity.this, "web_share");
				// Values are normalised at click time because setShareParams stores title and
				// content unchecked. Any pending image check is marked stopped before the dialog
				// captures shareImage.
				if(shareTitle == null) shareTitle = "";
				if(shareContent == null) shareContent = "";
				if(shareImage == null || "".equals(shareImage)) shareImage = DEFAULT_SOCIAL_IMAGE;
				if(testImgTask != null) testImgTask.setStopped(true);
				// The share link is the current URL with one more parameter joined by '&'.
				ShareDialog shareDialog = new ShareDialog(CommonWebViewActivity.this, mCurrentUrl+"&appname=miaoshou", shareTitle, shareContent, shareImage);
				shareDialog.show();						
			}
		});
	}
	
	public void setShareParams(String title, String content, String imgurl) {
		shareTitle = title;
		shareContent = content;
		if(imgurl == null || "".equals(imgurl)) {
			shareImage = DEFAULT_SOCIAL_IMAGE;
		} else {
			shareImage = imgurl;
			if(testImgTask != null) testImgTask.setStopped(true);		
			// A new image URL replaces any earlier check. Only the latest task stays unstopped,
			// and the image is kept as given until refreshShareImgCallback restores the default.
			testImgTask = new AsyncNetWorkTask(new TestImgCallBack(this), imgurl, AsyncNetWorkTask.GET, TestImgCallBack.IMGTEST);
			testImgTask.execute();
		}
		mShareBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 页面里指向别的主机的http(s)链接交给浏览器打开，不在挂着JSInvoker的WebView里加载
	 */
	protected boolean openOutside(String url) {
		Uri target = Uri.parse(url);
		String host = Uri.parse(String.valueOf(mCurrentUrl)).getHost();
		// Returns false, keeping the load in this WebView, for non-http(s) schemes, when the
		// current page has no host, or when the hosts match case-insensitively. Otherwise it hands
		// the URL to an ACTION_VIEW intent and returns true.
		if (!url.matches("(?i)https?:.*") || host == null || host.equalsIgnoreCase(target.getHost())) {
			return false;
		}
		startActivity(new Intent(Intent.ACTION_VIEW, target));
		return true;
	}
	
	protected void gotoMain() {
	    Intent intent = new Intent(CommonWebViewActivity.this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.left_in, R.anim.right_out);				
	}
	
	/**
	 * Set only once the container reports a positive width, after which minWidth and scale are
	 * reused.
	 */
	private boolean progressInitFlag = false;

	public void refreshShareImgCallback() {
		shareImage = DEFAULT_SOCIAL_IMAGE;
	}
	
	public void gotoDoctor(String word, String query, String type, String city) {
		Intent intent = new Intent(CommonWebViewActivity.this, LocateDoctorActivity.class);
		// Search terms are concatenated into the URL as given, together with the global UID. The
		// raw word also travels separately as "queryparam".
		intent.putExtra("open_url", LocateDoctorActivity.SEARCHURL + "&uid=" + BaseConfigration.UID + "&query=" + query + "&city=" + city + "&word_type=" + type);
		intent.putExtra("queryparam", word);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
}
