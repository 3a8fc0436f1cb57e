/*
 * Hosts a WebView doctor-search page with a search box above it. Typing in suggestion mode fetches
 * up to three suggestions into a list, and submitting loads the search URL with the encoded query,
 * user id and last known longitude,latitude. AMap location updates run between onResume and
 * onPause. The first fix reloads the current page with a gps parameter, and fixes also answer a
 * pending page-script request made through gps(). The flags isSuggShow and isBack switch between
 * suggestion mode and page mode, and one AsyncNetWorkTask callback handles suggestion and favorite
 * replies by request code.
 */
package com.evrovan.zhongyibang.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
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
import java.util.HashMap;

/**
 * 地图找中医
 */
public class LocateDoctorActivity extends CommonWebViewActivity implements AMapLocationListener, AsyncNetWorkTask.Callback {

	/**
	 * Passed as the minimum-distance argument of requestLocationData in onResume.
	 */
	private static final int DISTANCE = 1000;
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, one hour, passed as the minimum time between location
	 * updates.
	 */
	private static final int TIME_DURATION = 1000 * 60 * 60;
	/**
	 * Request codes 0, 1 and 2 are distinct so onSuccess can tell suggestion, favorite-add and
	 * favorite-delete replies apart.
	 */
	private static final int SUGGTYPE = 0;
	/**
	 * Intent extra key whose value is placed in the search box by init.
	 */
	public static final String QUERYPARAM = "queryparam";
	/**
	 * Ends with an open query parameter, so the URL-encoded typed text is appended directly.
	 */
	private static String SUGGLINK = "http://zhongyi.evrovan.com/tcm_sugg?app=zyb&os=android&reqtype=zyb_doctor_suggestion&num=3&querystr=";
	/**
	 * Base search URL; callers append &query, &uid and &gps parameters to it.
	 */
	public static String SEARCHURL = "http://zhongyi.evrovan.com/zhongyibang/doctor/find?gpstype=2&mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	/**
	 * Favorite add endpoint; the click handler appends uid, item id and type.
	 */
	private static String FAVORURL = "http://zhongyi.evrovan.com/tcm/?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&op=zyb_favou_add&app=zyb&os=android";
	/**
	 * Favorite delete endpoint; the click handler appends uid and the stored favorite id.
	 */
	private static String FAVORDELETEURL = "http://zhongyi.evrovan.com/tcm/?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&op=zyb_favou_del&app=zyb&os=android";
	private static final int STORAGEADDTYPE = 1;
	private static final int STORAGEDELETETYPE = 2;
	private EditText mSearchQuery;
	private ListView mSugg;
	private Button mQuitBtn;
	/**
	 * True only in suggestion mode; the TextWatcher ignores text changes while it is false.
	 */
	private boolean isSuggShow = false;
	private AnimationExecutor executor;
	/**
	 * Top bar height in pixels, set from 44dp in init and restored whenever suggestion mode ends.
	 */
	private int topHeight = 0;
	private RelativeLayout topLayout;
	/**
	 * The top bar's own layout params, so changing height and calling requestLayout resizes the
	 * bar in place.
	 */
	private RelativeLayout.LayoutParams params;
	private ImageButton mDelete;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place so
	 * notifyDataSetChanged sees the changes.
	 */
	private ArrayList<DoctorHerb> doctorHerbs = new ArrayList<DoctorHerb>();
	private DoctorHerbSuggAdapter doctorHerbSuggAdapter;
	private InputMethodManager imm;
	/**
	 * Latest suggestion request; the previous one is told to stop before each new request.
	 */
	private AsyncNetWorkTask suggTask;
	private String queryParam;
	private TextView mTopTitle;
	/**
	 * Set by the first accepted location fix; it also stops the 2-second fallback load in loadUrl.
	 */
	private boolean firstLoading = false;
	private ImageButton mBackBtn;
	private Button mBackMainBtn;
	/**
	 * True in suggestion mode, where the back button and back key leave that mode instead of
	 * navigating.
	 */
	private boolean isBack = false;
	/**
	 * -1 means no fix yet; both coordinates are reset to -1 in onResume.
	 */
	private double geoLat = -1d;
	private double geoLng = -1d;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Name of the page-script function that receives "lng,lat"; only the latest name from gps() is
	 * kept.
	 */
	private String gpsJsCallback;
	/**
	 * Set when script asked for a position before any fix; cleared when the next fix answers it.
	 */
	private boolean gpsCall = false;
	private AsyncNetWorkTask favorTask;

	/**
	 * Leaves suggestion mode and, for a non-null, non-empty query, loads the search results; an
	 * empty query only restores the UI.
	 */
	private void gotoSearch(String query) {
		// Clearing the flag before setText keeps the TextWatcher from starting a suggestion
		// request for the chosen text.
		isSuggShow = false;
		isBack = false;
		mSugg.setVisibility(View.GONE);
		params.height = topHeight;
		topLayout.requestLayout();
		mQuitBtn.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		if (query!=null && !"".equals(query)) {
            mSearchQuery.setText(query);
            try {
                // Back/forward history is cleared before the new search URL loads.
                mWebView.clearHistory();
                String gps = "";
                // Without a fix the URL ends with "&gps="; with longitude 116.4 and latitude 39.9
                // it ends "&gps=116.4,39.9", longitude first.
                if (geoLng != -1d) {
                    gps = geoLng + "," + geoLat;
                }
                // URLEncoder uses form encoding, so a query "a b" is sent as "a+b".
                mWebView.loadUrl(SEARCHURL + "&query=" + URLEncoder.encode(query, "utf-8") +  "&uid=" + BaseConfigration.UID + "&gps=" + gps);
            } catch (UnsupportedEncodingException e) {
            }
        }
		// The keyboard is hidden even when nothing is loaded.
		imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
	}
	
	/**
	 * Same UI restore as gotoSearch without loading a page; used by cancel and by back while
	 * suggesting.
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

	/**
	 * Enters suggestion mode by hiding the WebView, showing the cancel button and running the
	 * top-bar height animation.
	 */
	private void showSugg() {
		isSuggShow = true;
		isBack = true;
		mQuitBtn.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
		// A running animation is stopped before the restart so two runs of the same executor do
		// not overlap.
		if (executor!=null&&!executor.isComplete()) {
            executor.stop();
        }
		executor.execute();
	}
	
	/**
	 * Steps back in WebView history unless there is none or the error page is shown; in either
	 * case the activity finishes.
	 */
	private void back() {
	    if (mWebView.canGoBack()&&!isError) {
            // The back-to-main button appears once the user has stepped back at least once.
            if (!mBackMainBtn.isShown()) {
                mBackMainBtn.setVisibility(View.VISIBLE);
            }
            mWebView.goBack();
        } else {
            finish();
        }
	}

	@SuppressLint("JavascriptInterface")
	private void init() {
		// Login state is reread on every creation; the favorite button sends to login when it is
		// false.
		BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
		
		// Becomes an empty string when the extra is absent.
		queryParam = getIntent().getExtras().getString(QUERYPARAM, "");

		topHeight = DeviceUtil.dip2px(44);
		mTopTitle = (TextView) findViewById(R.id.toptitle);
		topLayout = (RelativeLayout) findViewById(R.id.top);
		params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
		
		mStorageBtn = (ImageButton) findViewById(R.id.storage);
		mStorageBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(LocateDoctorActivity.this, "doctor_storage");
				if (BaseConfigration.LOGIN) {
                    // A favorite is added when there is no stored favorite id, when it is "0"
                    // after a delete, or when it is in deleteIds; otherwise the stored id is
                    // deleted.
                    if (storageCollectId==null||"0".equals(storageCollectId)||deleteIds.contains(storageCollectId)) {
                        favorTask = new AsyncNetWorkTask(LocateDoctorActivity.this, FAVORURL+ "&uid=" + BaseConfigration.UID + "&id=" + storageId + "&type=" + storageType, AsyncNetWorkTask.GET, STORAGEADDTYPE); 
                    } else {
                        favorTask = new AsyncNetWorkTask(LocateDoctorActivity.this, FAVORDELETEURL+ "&uid=" + BaseConfigration.UID + "&id=" + storageCollectId, AsyncNetWorkTask.GET, STORAGEDELETETYPE);
                    }
                    favorTask.execute();
                } else {
                    gotoLogin();
                }
			}
		});
		
		initShareBtn();
		
		mBackMainBtn = (Button) findViewById(R.id.backmain);
		mBackMainBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(LocateDoctorActivity.this, "doctor_main");
				gotoMain();
			}
		});
		
		mDelete = (ImageButton) findViewById(R.id.delete);
		mDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires the TextWatcher, which in suggestion mode hides the
				// delete button and the list.
				mSearchQuery.setText("");
			}
		});
		
		mBackBtn = (ImageButton) findViewById(R.id.back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("page", "LocateDoctorActivity");
				MobClickAgentUtil.onEvent(LocateDoctorActivity.this, "back", map);
				// Same branch as the hardware back key in onKeyDown.
				if (!isBack) {
				    back();
				} else {
					gotoQuit();
				}
			}
		});
		
		mQuitBtn = (Button) findViewById(R.id.search);
		mQuitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(LocateDoctorActivity.this, "doctor_sugg_cancel");
				gotoQuit();
			}
		});

		// One executor is built here and reused for every showSugg; onDestroy stops it if still
		// running.
		executor = new AnimationExecutor(new QuitByHeightAnimation(topLayout, topHeight, DeviceUtil.dip2px(20), 20));

		mSugg = (ListView) findViewById(R.id.sugg);
		doctorHerbSuggAdapter = new DoctorHerbSuggAdapter(doctorHerbs);
		mSugg.setAdapter(doctorHerbSuggAdapter);
		mSugg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a suggestion runs a search for its name.
				DoctorHerb doctorHerb = (DoctorHerb) doctorHerbSuggAdapter.getItem(position);
				MobClickAgentUtil.onEvent(LocateDoctorActivity.this, "doctor_sugg_select");
				gotoSearch(doctorHerb.getName());
			}
		});
		

		mProgressContainer = (RelativeLayout) findViewById(R.id.progress_r1);
        mProgressBar = findViewById(R.id.progress_bar);
        mWebView = (WebView) findViewById(R.id.webview);
        // The app name and version are appended to the default user agent, so pages receive them
        // with each request.
        String oldAgent = mWebView.getSettings().getUserAgentString();
        mWebView.getSettings().setUserAgentString(oldAgent + " zhongyibang " + BaseConfigration.VERSION);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// Page scripts can reach this object under the name "JSInvoker"; onDestroy removes it.
		mWebView.addJavascriptInterface(new JSInvoker(this, mWebView), "JSInvoker");
		mWebView.setWebViewClient(new WebViewClient() {

		    @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mCurrentUrl = url;
				// Network images stay blocked while a page loads and are unblocked in
				// onPageFinished.
				mWebView.getSettings().setBlockNetworkImage(true);
                // 刷新title栏
                refreshTop();
                specialTop();
                final WebView webView = view;
                // The title is read 350 ms after the page starts, and titles beginning with the
                // site host prefix are skipped.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        String title = webView.getTitle();
                        if (title != null && !title.startsWith("zhongyi.evrovan.com")) {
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
				// tel: links open the dialer instead of loading; other links go to openOutside
				// first and then to the default handling.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					return true;
				}
				return openOutside(url) || super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The page is blanked and the bundled error page loaded; isError then keeps back()
                // from navigating and blocks the delayed and location-triggered loads.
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
				setmTopTitle(title);
			}
		});
		
		mSearchQuery = (EditText) findViewById(R.id.searchquery);
		mSearchQuery.setText(queryParam);
		mSearchQuery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch-down enters suggestion mode once and consumes the down event; other
				// actions pass through.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!isSuggShow) {
						showSugg();
					}
					return true;
				}
				return false;
			}
		});
		mSearchQuery.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// init's setText runs before suggestion mode, so the initial text starts no
				// request.
				if (isSuggShow) {
					if (s != null) {
						String query = s.toString();
						if ("".equals(query)) {
							mDelete.setVisibility(View.GONE);
							if (mSugg.isShown()) {
								doctorHerbs.clear();
								mSugg.setVisibility(View.GONE);
							}
						} else {
							mDelete.setVisibility(View.VISIBLE);
							// Each keystroke starts a new request, and the old list is emptied
							// first so old and new suggestions never mix.
							if (suggTask != null) {
								suggTask.setStopped(true);
							}
							try {
								doctorHerbs.clear();
								doctorHerbSuggAdapter.notifyDataSetChanged();
								suggTask = new AsyncNetWorkTask(LocateDoctorActivity.this, SUGGLINK + URLEncoder.encode(query, "utf-8"), AsyncNetWorkTask.GET, SUGGTYPE);
								suggTask.execute();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mSearchQuery.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key-down submits the box text; key-up events are not consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN&&keyCode == KeyEvent.KEYCODE_ENTER) {
					if (mSearchQuery.getText()!=null) {
					    String query = mSearchQuery.getText().toString();
	                    gotoSearch(query);
					}
					return true;
				}
				return false;
			}
		});
		
		// Fetched last in init; gotoSearch and gotoQuit use it to hide the keyboard.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locate_doctor);
		ZhongYiBangApplication.getInstance().addActivities(this);
		init();
		
		// An "open_url" extra replaces the default search URL, which otherwise carries only the
		// user id.
		String url = getIntent().getExtras().getString("open_url", SEARCHURL + "&uid=" + BaseConfigration.UID);
		loadUrl(url);
	}
	
	/**
	 * Stores the URL so the first location fix can load it with gps; if no fix has arrived after
	 * 2000 ms and no error occurred, it loads without gps. For example, a fix at 800 ms sets
	 * firstLoading and this run does nothing.
	 */
	private void loadUrl(final String open_url) {
		mCurrentUrl = open_url;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!firstLoading && !isError) {
					mWebView.loadUrl(open_url);
				}
			}
		}, 2000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ZhongYiBangApplication.getInstance().removeActivities(this);
		// The script bridge is removed before the WebView is destroyed; a running animation is
		// also stopped.
		mWebView.removeJavascriptInterface("JSInvoker");
		mWebView.removeAllViews();
		mWebView.destroy();
		if (executor!=null&&!executor.isComplete()) {
            executor.stop();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Coordinates are reset so a fix from before the pause is not reused; gps() calls wait for
		// a new fix.
		geoLat = -1d;
	    geoLng = -1d;
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		mLocationManagerProxy.setGpsEnable(true);
		// Requests the "lbs" provider with the one-hour and 1000 limits; this activity receives
		// the callbacks.
		mLocationManagerProxy.requestLocationData("lbs", TIME_DURATION, DISTANCE, this);
		MobClickAgentUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop and the proxy is destroyed and nulled; onResume gets a new instance.
		if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destroy();
            mLocationManagerProxy = null;
        }
		MobClickAgentUtil.onPause(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_locate_doctor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Only fixes with error code 0 are used; others leave the coordinates unchanged.
		if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            geoLat = aMapLocation.getLatitude();
            geoLng = aMapLocation.getLongitude();
            // The shared configuration keeps the latest fix as "lng,lat".
            BaseConfigration.GPS = geoLng + "," + geoLat;
            // A pending script request is answered once, as function('lng,lat').
            if (gpsCall) {
                gpsCall = false;
                if (gpsJsCallback != null) {
                    mWebView.loadUrl("javascript:" + gpsJsCallback + "('" + geoLng + "," + geoLat + "')");
                }
            }
            // Only the first fix reloads the stored URL with gps, e.g. the default URL plus
            // "&gps=116.4,39.9", and clears history 1000 ms later, dropping earlier entries.
            if (!firstLoading) {
                firstLoading = true;
                if (mCurrentUrl != null && !isError) {
                    mWebView.loadUrl(mCurrentUrl + "&gps=" + geoLng + "," + geoLat);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            mWebView.clearHistory();
                        }
                    }, 1000);
                }
            }
        }
	}

	/**
	 * Plain Android Location updates are ignored; fixes arrive through the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("provider1", provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("provider2", provider);
	}
	
	/**
	 * Every finish, including from back(), plays the exit animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled here in both modes instead of the default behavior.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isBack) {
			    back();
			} else {
				gotoQuit();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Null titles and titles equal to the one literal string are ignored, so the bar keeps its
	 * previous text.
	 */
	private void setmTopTitle(String title) {
		if (title != null && !"找不到网页".equals(title)) {
            mTopTitle.setText(title);
        }
	}
	
	/**
	 * Each reply is decoded as UTF-8 JSON with a "code" field; only "ok" replies update state, and
	 * each request code has its own branch.
	 */
	@Override
	public void onSuccess(byte[] data, int requestcode) {
		if (requestcode == SUGGTYPE) {
			try {
				String jsonString = new String(data, "utf-8");
				JsonParser parser = new JsonParser();
				JsonElement root = parser.parse(jsonString);
				JsonObject object = root.getAsJsonObject();
				String code = object.get("code").getAsString();
				if ("ok".equals(code)) {
					// Each content element's "keyword" and "type" become one DoctorHerb added to
					// the list cleared when the request began.
					JsonArray arrays = object.get("content").getAsJsonArray();
					for (JsonElement ele:arrays) {
						object = ele.getAsJsonObject();
						String type = object.get("type").getAsString();
						String name = object.get("keyword").getAsString();
						DoctorHerb doctorHerb = new DoctorHerb(name, type);
						doctorHerbs.add(doctorHerb);
					}
				}
				doctorHerbSuggAdapter.notifyDataSetChanged();
				// An empty result, including a non-ok reply, hides the list.
				if (doctorHerbs.size() > 0) {
                    mSugg.setVisibility(View.VISIBLE);
                } else {
                	mSugg.setVisibility(View.GONE);
                }
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
			}
		} else if (requestcode == STORAGEADDTYPE) {
            try {
                String jsonString = new String(data, "utf-8");
                JsonParser parser = new JsonParser();
                JsonElement root = parser.parse(jsonString);
                JsonObject object = root.getAsJsonObject();
                String code = object.get("code").getAsString();
                if ("ok".equals(code)) {
                    // The returned content.id becomes the stored favorite id, so the next click
                    // deletes it.
                    storageCollectId = object.get("content").getAsJsonObject().get("id").getAsString();
                    mStorageBtn.setSelected(true);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
            }
        } else if (requestcode == STORAGEDELETETYPE) {
            try {
                if ("ok".equals(new JsonParser().parse(new String(data, "utf-8")).getAsJsonObject().get("code").getAsString())) {
                    // The removed id moves to deleteId and the stored id becomes "0", so the next
                    // click adds again.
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
		if (doctorHerbSuggAdapter != null) {
            doctorHerbSuggAdapter.notifyDataSetChanged();
        }
		if (mSugg != null) {
            mSugg.setVisibility(View.GONE);
        }
	}
	
	/**
	 * GPS定位JS接口
	 * @param function 回调JS
	 */
	public void gps(String function) {
		// A null function name is ignored; with a known fix the callback runs at once, otherwise
		// it waits for the next fix.
		if (function != null) {
            gpsJsCallback = function;
            if (geoLat != -1d && geoLng != -1d) {
                mWebView.loadUrl("javascript:" + gpsJsCallback + "('" + geoLng + "," + geoLat + "')");
            } else {
                gpsCall = true;
            }
        }
	}
	
	/**
	 * Opens login with the locate origin code and the current URL.
	 */
	private void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from", LoginActivity.FROM_LOCATE);
        bundle.putString("url", mCurrentUrl);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}
