/*
 * Shows a medicine search page in a WebView with a native search bar above it, starting from the
 * URL passed in the "open_url" extra. Touching the search field enters suggestion mode: the
 * WebView is hidden, the top bar is animated, and each text change sends a suggestion request.
 * Leaving that mode goes through gotoSearch, which also loads a results page, or gotoQuit, which
 * only restores the bar. AsyncNetWorkTask replies come back to onSuccess and onFailure, which tell
 * suggestions, favourite-add and favourite-delete apart by request code. The shared flags
 * isSuggShow and isBack decide whether back closes the suggestions or steps back through web
 * history.
 */
package com.evrovan.zhongyibang.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.adapter.DoctorHerbSuggAdapter;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.QuitByHeightAnimation;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.javascript.JSInvoker;
import com.evrovan.zhongyibang.models.DoctorHerb;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PrescriptionActivity extends CommonWebViewActivity implements
		AsyncNetWorkTask.Callback {
	
	/**
	 * Request codes checked in onSuccess; the favourite add and delete tasks pass these two
	 * explicitly.
	 */
	private static final int STORAGEADDTYPE = 1;
	private static final int STORAGEDELETETYPE = 2;
	private static final int SUGGTYPE = 0;
	/**
	 * The typed text is URL-encoded and appended by the text watcher.
	 */
	private static String SUGGLINK = "http://zhongyi.evrovan.com/tcm_sugg?reqtype=zyb_drug_suggestion&num=3&app=zyb&os=android&querystr=";
	/**
	 * gotoSearch appends the encoded query, then "&uid=" and the user id.
	 */
	private static String SEARCHURL = "http://zhongyi.evrovan.com/zhongyibang/medicine?mid="
			+ BaseConfigration.MID + "&app=zyb&os=android&ver=" + BaseConfigration.VERSION + "&query=";
	public static String HOMELINK = "http://zhongyi.evrovan.com/zhongyibang/medicine/label?mid="
			+ BaseConfigration.MID + "&app=zyb&os=android&ver=" + BaseConfigration.VERSION;
	/**
	 * The storage click handler appends uid, the item id and the item type.
	 */
	private static String FAVORURL = "http://zhongyi.evrovan.com/tcm/?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&op=zyb_favou_add&app=zyb&os=android";
	/**
	 * The storage click handler appends uid and the stored collect id to remove.
	 */
	private static String FAVORDELETEURL = "http://zhongyi.evrovan.com/tcm/?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&op=zyb_favou_del&app=zyb&os=android";
	private AsyncNetWorkTask suggTask;
	private AsyncNetWorkTask favorTask;
	/**
	 * True while suggestion mode is on. The TextWatcher only sends requests while it is set, so
	 * gotoSearch clears it before calling setText to keep its own text change from starting a
	 * request.
	 */
	private boolean isSuggShow = false;
	private InputMethodManager imm;
	private TextView mTopTitle;
	private ImageButton mBackBtn;
	private Button mQuitBtn;
	private RelativeLayout topLayout;
	/**
	 * Normal top bar height in pixels (44dp). gotoSearch and gotoQuit restore it after the
	 * animation has changed the bar's height.
	 */
	private int topHeight = 0;
	private ImageButton mDelete;
	private Button mBtn1;
	private Button mBtn2;
	private Button mBtn3;
	private Button mBtn4;
	private Button mBtn5;
	private Button mBtn6;
	private Button mBtn7;
	private Button mBtn8;
	private Button mBtn9;
	private Button mBackMainBtn;
	private AnimationExecutor executor;
	private ListView mSugg;
	/**
	 * The top bar's own layout params, changed in place, so requestLayout must follow every change
	 * to height.
	 */
	private RelativeLayout.LayoutParams params;
	
	private ArrayList<DoctorHerb> doctorHerbs = new ArrayList<DoctorHerb>();
	private DoctorHerbSuggAdapter doctorHerbSuggAdapter;
	private EditText mSearchQuery;
	
	/**
	 * True in suggestion mode; it makes both the on-screen back button and the hardware back key
	 * call gotoQuit instead of back().
	 */
	private boolean isBack = false;
	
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescription);
		init();
		// Falls back to an empty string when the extra is missing.
		String url = getIntent().getExtras().getString("open_url", "");
		loadUrl(url);
		
		ZhongYiBangApplication.getInstance().addActivities(this);
	}
	
	private void loadUrl(String url) {
		// Sets mCurrentUrl before loading, so gotoLogin has a URL even before onPageStarted
		// updates it.
		mCurrentUrl = url;
		mWebView.loadUrl(url);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ZhongYiBangApplication.getInstance().removeActivities(this);
		
		// Detaches the JS bridge and child views before destroying the WebView.
		mWebView.removeJavascriptInterface("JSInvoker");
		mWebView.removeAllViews();
		mWebView.destroy();
	}
	
	/**
	 * Each quick button searches for its own label text; the index argument is not read.
	 */
	private void bindClick(final Button btn, int index) {
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoSearch(btn.getText().toString());
			}
		});
	}
	
	private void back() {
		// Steps back in web history unless there is no history or the error page is showing
		// (isError); in either case the activity closes. The back-to-main button appears on the
		// first history step back.
		if(mWebView.canGoBack() && !isError) {
			if(!mBackMainBtn.isShown()) {
				mBackMainBtn.setVisibility(View.VISIBLE);
			}
			mWebView.goBack();
		} else {
			finish();
		}
	}
	
	private void showSugg() {
		isSuggShow = true;
		isBack = true;
		mQuitBtn.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
		// Stops an unfinished run before restarting, so two runs do not both change the top bar
		// height.
		if (executor != null && !executor.isComplete()) {
			executor.stop();
		}
		executor.execute();
	}
	
	private void gotoSearch(String query) {
		// Flags are cleared before setText below, so the TextWatcher ignores the programmatic text
		// change.
		isSuggShow = false;
		isBack = false;
		mSugg.setVisibility(View.GONE);
		params.height = topHeight;
		topLayout.requestLayout();
		mQuitBtn.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		
		// An empty or null query only leaves suggestion mode and loads nothing.
		if(query == null || "".equals(query)) {
			
		} else {
			try {
				mSearchQuery.setText(query);
				// Clears history before loading results, so back from the results page does not
				// return to pages seen before the search.
				mWebView.clearHistory();
				mWebView.loadUrl(SEARCHURL + URLEncoder.encode(query, "utf-8") + "&uid=" + BaseConfigration.UID);
			} catch (UnsupportedEncodingException e) {
				
			}
		}
		imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
	}
	
	/**
	 * Same UI reset as gotoSearch, but it neither loads a page nor changes the search text.
	 */
	private void gotoQuit() {
		isSuggShow = false;
		isBack = false;
		mSugg.setVisibility(View.GONE);
		params.height = topHeight;
		topLayout.requestLayout();
		mQuitBtn.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
	}
	
	@SuppressLint("JavascriptInterface")
	private void init() {
		// Login state is re-read from preferences, defaulting to false, and the storage click
		// below uses it.
		BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
		topHeight = DeviceUtil.dip2px(44);
		topLayout = (RelativeLayout) findViewById(R.id.top);
		params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
		
		mTopTitle = (TextView) findViewById(R.id.toptitle);
		mStorageBtn = (ImageButton) findViewById(R.id.storage);
		mStorageBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(PrescriptionActivity.this, "prescription_storage");
				if(BaseConfigration.LOGIN) {
					// Toggles the favourite. It deletes when a collect id exists, is not "0" (the
					// value set after a successful delete) and is not in deleteIds; otherwise it
					// adds using storageId and storageType. Users who are not logged in are sent
					// to the login screen instead.
					if(storageCollectId != null && !"0".equals(storageCollectId) && !deleteIds.contains(storageCollectId)) {
						favorTask = new AsyncNetWorkTask(PrescriptionActivity.this, FAVORDELETEURL + "&uid=" + BaseConfigration.UID + "&id=" + storageCollectId, AsyncNetWorkTask.GET, STORAGEDELETETYPE);
					} else {
						favorTask = new AsyncNetWorkTask(PrescriptionActivity.this, FAVORURL + "&uid=" + BaseConfigration.UID + "&id=" + storageId + "&type=" + storageType, AsyncNetWorkTask.GET, STORAGEADDTYPE);
					}
					favorTask.execute();
				} else {
					gotoLogin();
				}
			}
		});
		initShareBtn();
		mDelete = (ImageButton) findViewById(R.id.delete);
		mDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSearchQuery.setText("");
			}
		});
		mBackBtn = (ImageButton) findViewById(R.id.back);
		mBackBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Outside suggestion mode, back navigates; inside it, back only closes the
				// suggestions.
				if(!isBack) {
					back();
				} else {
					gotoQuit();
				}
			}
		});
		mBackMainBtn = (Button) findViewById(R.id.backmain);
		mBackMainBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(PrescriptionActivity.this, "prescription_main");
				gotoMain();
			}
		});
		mQuitBtn = (Button) findViewById(R.id.search);
		mQuitBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(PrescriptionActivity.this, "prescription_sugg_cancel");
				gotoQuit();
			}
		});
		
		mProgressContainer = (RelativeLayout) findViewById(R.id.progress_r1);
		mProgressBar = findViewById(R.id.progress_bar);
		
		mWebView = (WebView) findViewById(R.id.webview);
		
		String userAgent = mWebView.getSettings().getUserAgentString();
		
		// Appends the app marker and version to the default user agent.
		mWebView.getSettings().setUserAgentString(userAgent+ " zhongyibang " + BaseConfigration.VERSION);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		// Exposes a JSInvoker to page scripts under the name "JSInvoker"; onDestroy removes it by
		// the same name.
		mWebView.addJavascriptInterface(new JSInvoker(this, mWebView), "JSInvoker");
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, final String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Network images stay blocked from page start until onPageFinished unblocks them.
				mWebView.getSettings().setBlockNetworkImage(true);
				mCurrentUrl = url;
				refreshTop();
				specialTop();
				final WebView webView = view;
				// Reads the title again after 350 ms. Titles that start with the site host string
				// are skipped, so the bar keeps its previous text.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						String title = webView.getTitle();
						if(title != null && !title.startsWith("zhongyi.evrovan.com")) {
							setmTopTitle(title);
						}
					}
				}, 350);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebView.getSettings().setBlockNetworkImage(false);
				
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links open the dialer, and returning true keeps the WebView from loading
				// them.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					PrescriptionActivity.this.startActivity(intent);
					return true;
				}
				// Other URLs are either handled by openOutside or left to the default handling.
				return openOutside(url) || super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On a load error, hides progress, blanks the current body, shows the bundled
				// error page and sets isError, so back() then closes the activity instead of going
				// back.
				mProgressContainer.setVisibility(View.GONE);
				mWebView.loadUrl("javascript:document.body.innerHTML=''");
				mWebView.loadUrl("file:///android_asset/html/error.html");
				isError = true;
			}
			
		});
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mWebView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				setLoadingProgress(newProgress);
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				setmTopTitle(title);
			}
			
		});
		
		// Height animation on the top bar, starting from topHeight, with 20dp as its second size
		// argument; showSugg runs it.
		executor = new AnimationExecutor(new QuitByHeightAnimation(topLayout,
				topHeight, DeviceUtil.dip2px(20), 20));

		mSugg = (ListView) findViewById(R.id.sugg);
		doctorHerbSuggAdapter = new DoctorHerbSuggAdapter(doctorHerbs);
		mSugg.setAdapter(doctorHerbSuggAdapter);
		mSugg.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				DoctorHerb doctorHerb = (DoctorHerb) (doctorHerbSuggAdapter.getItem(position));
				MobClickAgentUtil.onEvent(PrescriptionActivity.this, "prescription_sugg_select");
				// Choosing a suggestion searches for its name, which also puts it into the search
				// field.
				gotoSearch(doctorHerb.getName());
			}
		});
		
		mSearchQuery = (EditText) findViewById(R.id.searchquery);
		mSearchQuery.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes ACTION_DOWN, so the EditText's own touch handling never sees it. The
				// first touch switches to suggestion mode, and later touches in that mode do
				// nothing further.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(!isSuggShow) {
						showSugg();
					}
					return true;
				}
				return false;
			}
		});
		mSearchQuery.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(isSuggShow && s != null) {
					String query = s.toString();
					// Empty text hides the delete button and, if the list is visible, empties and
					// hides it.
					if("".equals(query)) {
						mDelete.setVisibility(View.GONE);
						if(mSugg.isShown()) {
							doctorHerbs.clear();
							mSugg.setVisibility(View.GONE);
						}
					} else {
						mDelete.setVisibility(View.VISIBLE);
						// Marks the previous request as stopped before starting a new one. For
						// example, typing "a" and then "ab" stops the "a" task when the "ab" task
						// starts.
						if(suggTask != null){
							suggTask.setStopped(true);
						}
						try {
							// The list is emptied on every keystroke, so onSuccess only appends to
							// a fresh list.
							doctorHerbs.clear();
							doctorHerbSuggAdapter.notifyDataSetChanged();
							suggTask = new AsyncNetWorkTask(PrescriptionActivity.this, SUGGLINK + URLEncoder.encode(query, "utf-8"));
							suggTask.execute();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mSearchQuery.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter runs the search with the current text. The key is consumed so the EditText
				// gets no newline.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					if(mSearchQuery.getText() != null) {
						String query = mSearchQuery.getText().toString();
						gotoSearch(query);
					}
					return true;
				}
				return false;
			}
		});
		
		mBtn1 = (Button) findViewById(R.id.btn1);
		bindClick(mBtn1, 1);
		mBtn2 = (Button) findViewById(R.id.btn2);
		bindClick(mBtn2, 2);
		mBtn3 = (Button) findViewById(R.id.btn3);
		bindClick(mBtn3, 3);
		mBtn4 = (Button) findViewById(R.id.btn4);
		bindClick(mBtn4, 4);
		mBtn5 = (Button) findViewById(R.id.btn5);
		bindClick(mBtn5, 5);
		mBtn6 = (Button) findViewById(R.id.btn6);
		bindClick(mBtn6, 6);
		mBtn7 = (Button) findViewById(R.id.btn7);
		bindClick(mBtn7, 7);
		mBtn8 = (Button) findViewById(R.id.btn8);
		bindClick(mBtn8, 8);
		mBtn9 = (Button) findViewById(R.id.btn9);
		bindClick(mBtn9, 9);
	}
	
	private void setmTopTitle(String title) {
		// Ignores null and the one fixed title string compared here, keeping the previous title.
		if (title != null && !"找不到网页".equals(title)) {
			mTopTitle.setText(title);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_prescription, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the same isBack choice as the on-screen button. Because
		// super.onKeyDown is not called for this key, its default back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			if(!isBack) {
				back();
			} else {
				gotoQuit();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// Suggestion reply: when "code" is "ok", each element of "content" becomes a DoctorHerb
		// built from its "keyword" and "type". The list is shown only if it ends up non-empty; for
		// example, two items make it visible and zero hide it. The adapter is notified even when
		// the code is not "ok".
		if(requestcode == SUGGTYPE) {
			String response = "";
			try {
				response = new String(data, "utf-8");
				
				JsonParser jsonParser = new JsonParser();
				JsonElement element = jsonParser.parse(response);
				JsonObject object = element.getAsJsonObject();
				String code = object.get("code").getAsString();
				if("ok".equals(code)) {
					JsonArray arrays = object.get("content").getAsJsonArray();
					for (JsonElement ele : arrays) {
						object = ele.getAsJsonObject();
						String type = object.get("type").getAsString();
						String name = object.get("keyword").getAsString();
						DoctorHerb doctorHerb = new DoctorHerb(name, type);
						doctorHerbs.add(doctorHerb);
					}
				} 
				doctorHerbSuggAdapter.notifyDataSetChanged();
				if(doctorHerbs.size() > 0){
					mSugg.setVisibility(View.VISIBLE);
				} else {
					mSugg.setVisibility(View.GONE);
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				doctorHerbSuggAdapter.notifyDataSetChanged();
				mSugg.setVisibility(View.GONE);
			} catch(JsonSyntaxException e) {
				doctorHerbSuggAdapter.notifyDataSetChanged();
				mSugg.setVisibility(View.GONE);
			}
		} else if(requestcode == STORAGEADDTYPE){
			try {
				String response = new String(data, "utf-8");
				
				JsonParser jsonParser = new JsonParser();
				JsonElement element = jsonParser.parse(response);
				JsonObject object = element.getAsJsonObject();
				String code = object.get("code").getAsString();
				if("ok".equals(code)) {
					storageCollectId = object.get("content").getAsJsonObject().get("id").getAsString();
					mStorageBtn.setSelected(true);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				
			}
		} else if(requestcode == STORAGEDELETETYPE){
			try {
				// Favourite-delete reply: on "ok", records the removed id and resets
				// storageCollectId to "0", so the next click adds again.
				if("ok".equals(new JsonParser().parse(new String(data, "utf-8")).getAsJsonObject().get("code").getAsString())) {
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

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		// Runs for every request code, so a failed favourite request also hides the suggestion
		// list. The null checks cover replies arriving before init has created these views.
		if(doctorHerbSuggAdapter != null) {
			doctorHerbSuggAdapter.notifyDataSetChanged();
		}
		if(mSugg != null) {
			mSugg.setVisibility(View.GONE);
		}
	}
	
	private void gotoLogin() {
		// Tells the login screen which screen opened it and which URL to return to.
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("from", LoginActivity.FROM_PRESCRIPTION);
		extras.putString("url", mCurrentUrl);
		intent.putExtras(extras);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
}
