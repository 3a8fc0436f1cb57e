/*
 * Home screen that wires six feature buttons and a personal-center button to their activities,
 * handles deep links and checks for app updates. onCreate registers a connectivity receiver, which
 * onDestroy unregisters. It then takes one of three paths: it opens a WebView for a deep link
 * whose url query passes WebViewActivity.isOwnPageUrl, jumps to the personal center when launched
 * with FROMINTRODUCT, or starts an update request at most once a day. The update response arrives
 * in onSuccess, which may show an UpdateDialog. init also reads the stored login flag and, when
 * logged in, fetches user info through ShowUserCallBack; onDestroy marks both network tasks as
 * stopped.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.ShowUserCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.dialogs.UpdateDialog;
import com.evrovan.zhongyibang.receivers.NetWorkChangeReceiver;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class MainActivity extends ActionBarActivity implements AsyncNetWorkTask.Callback {
	
	private NetWorkChangeReceiver receiver;
	public final static String UPDATELINK = "http://update.example/update_platform/update.php?appname=zyb&v="
		+ BaseConfigration.VERSIONCODE;
	/**
	 * Base user-info request; init appends the current uid before sending it.
	 */
	private static String PERSONSHOW = "http://zhongyi.example/tcm/?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION 
			+ "&op=zyb_show_userinfo&app=zyb&os=android";
	private static final int UPDATEREQUEST = 0;
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final int INTERVAL = 86400000;
	/**
	 * Only deep links with this scheme are handled in onCreate; links with any other scheme are
	 * ignored.
	 */
	private static final String SCHEME = "sogouzhongyibang";
	private static final String URLPARAMETER = "url";
	public static final String FROM = "from";
	/**
	 * Launch origins read from the FROM extra in init; onCreate sets FROMSCHEME itself for deep
	 * links.
	 */
	public static final int FROMNORMAL = 0;
	public static final int FROMINTRODUCT = 1;
	public static final int FROMSCHEME = 2;
	private AsyncNetWorkTask updateTask;
	private AsyncNetWorkTask showTask;
	/**
	 * Base diet page; the diet button appends the uid and the person id before opening it.
	 */
	private static String FOODURL = "http://zhongyi.example/zhongyibang/food?mid=" + BaseConfigration.MID
			 + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	private ImageButton mPersonalBtn;
	private ImageButton mBtn1;
	private ImageButton mBtn2;
	private ImageButton mBtn3;
	private ImageButton mBtn4;
	private ImageButton mBtn5;
	private ImageButton mBtn6;
	private int from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZhongYiBangApplication.getInstance().addActivities(this);
        setContentView(R.layout.activity_main);
        
        // init must run before the uri check because it reads the FROM extra into from, which the
        // non-link branch tests.
        init();
        receiver = new NetWorkChangeReceiver();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			String scheme = uri.getScheme();
			// The url query value must also pass isOwnPageUrl before it is opened; otherwise the
			// home screen simply stays.
			if (SCHEME.equals(scheme)) {
				from = FROMSCHEME;
				String url = uri.getQueryParameter(URLPARAMETER);				
				if (WebViewActivity.isOwnPageUrl(url)) {
					Intent i = new Intent(this,WebViewActivity.class);
					i.putExtra(FROM, WebViewActivity.FROMSCHEME);
					i.putExtra("open_url", url);
					startActivity(i);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}	
		} else {
			if (from == FROMINTRODUCT) {
				gotoLogin();
			} else {
				long nowTime = System.currentTimeMillis();
		        long storeTime = ZhongYiBangApplication.Preferences.getLong("today", 0);
		        // check for updates at most once per interval
		        if (storeTime + INTERVAL  < nowTime && !"gongxinbu".equals(BaseConfigration.CHANNEL)) {
					// Stores today's midnight rather than the current time, so the next check
					// passes only after the following midnight. For example, a check at 15:00
					// stores 00:00 that day; at 23:00, 23 hours have passed, which is less than
					// the interval, but at 00:30 the next day, 24.5 hours have passed, so a new
					// check starts.
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					long todayTime = c.getTimeInMillis();
					SharedPreferences.Editor edit = ZhongYiBangApplication.Preferences.edit();
					edit.putLong("today", todayTime);
					// commit writes synchronously, so the stamp is saved before the request
					// starts.
					edit.commit();
			        // Any earlier update task is marked stopped before a new one replaces it.
			        if (updateTask != null) {
						updateTask.setStopped(true);
					}
			        // This activity is the callback; the result returns to onSuccess tagged with
			        // UPDATEREQUEST.
			        updateTask = new AsyncNetWorkTask(this, UPDATELINK, AsyncNetWorkTask.GET, UPDATEREQUEST);
			        updateTask.execute();
		        } 
			}
		}	
    }
    
    private void gotoLogin() {
		Intent intent = new Intent(this, PersonalCenterActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
    
    private void dispatchActivity(Class<?> cls) {
    	Intent intent = new Intent(this, cls);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
    
    private void init() {

        mPersonalBtn = (ImageButton)findViewById(R.id.personal);
        
        mBtn1 = (ImageButton)findViewById(R.id.m01);
        mBtn2 = (ImageButton)findViewById(R.id.m02);
        mBtn3 = (ImageButton)findViewById(R.id.m03);
        mBtn4 = (ImageButton)findViewById(R.id.m04);
        mBtn5 = (ImageButton)findViewById(R.id.m05);
        mBtn6 = (ImageButton)findViewById(R.id.m06);
        
        // Read here, before onCreate's branch on it; a deep link later overwrites it with
        // FROMSCHEME.
        from = getIntent().getIntExtra(FROM, FROMNORMAL);
        
        mPersonalBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				MobClickAgentUtil.onEvent(MainActivity.this, "main_user");
				dispatchActivity(PersonalCenterActivity.class);
			}
		});
        
        mBtn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(MainActivity.this, "main_doctor");
				Intent i = new Intent(MainActivity.this,LocateDoctorActivity.class);
				// The doctor search and medicine pages get the uid appended to their base links.
				i.putExtra("open_url", LocateDoctorActivity.SEARCHURL + "&uid=" + BaseConfigration.UID);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
        
        mBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobClickAgentUtil.onEvent(MainActivity.this, "main_self");
                dispatchActivity(DiagnosisActivity.class);
            }
        });
        mBtn3.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		MobClickAgentUtil.onEvent(MainActivity.this, "main_shifang");
        		dispatchActivity(ShiFangFormActivity.class);
        	}
        });
        
        mBtn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(MainActivity.this, "main_medicine");
				Intent i = new Intent(MainActivity.this,PrescriptionActivity.class);
				i.putExtra("open_url", PrescriptionActivity.HOMELINK + "&uid=" + BaseConfigration.UID);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
        
        mBtn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(MainActivity.this, "main_constitution");
				dispatchActivity(PhysicalTestInfoActivity.class);
			}
		});
        
        mBtn6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(MainActivity.this, "main_diet");
				Intent i = new Intent(MainActivity.this,WebViewActivity.class);
				i.putExtra(FROM, WebViewActivity.FROMFOOD);
				String url = FOODURL;
				// Logged-in users get the person id stored under "personalid" in the preferences
				// file named by the uid; otherwise id is sent empty. For uid U and person id P,
				// the url ends "&uid=U&id=P".
				if (BaseConfigration.LOGIN) {
					SharedPreferences sPreferences = getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
					String person_id = sPreferences.getString("personalid", "");
					url = url + "&uid=" + BaseConfigration.UID +  "&id=" + person_id;
				} else {
					url = url + "&uid=" + BaseConfigration.UID +  "&id=";
				}
				i.putExtra("open_url", url);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
        
        // LOGIN is refreshed from stored preferences on every init; the diet button and the
        // user-info request below read it afterwards.
        BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
		// User info is fetched only when the user is logged in and fromServerALL is set; the
		// result goes to a ShowUserCallBack, not to this activity.
		if(BaseConfigration.LOGIN && BaseConfigration.fromServerALL){
			if (showTask != null) {
				showTask.setStopped(true);
			}
			 showTask = new AsyncNetWorkTask(new ShowUserCallBack(), PERSONSHOW + "&uid=" + BaseConfigration.UID, AsyncNetWorkTask.GET, ShowUserCallBack.MAINUPDATEREQ);
			 showTask.execute();
		}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobClickAgentUtil.onResume(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZhongYiBangApplication.getInstance().removeActivities(this);
        // Pairs with registerReceiver in onCreate; both tasks are then marked stopped.
        unregisterReceiver(receiver);
        if (showTask != null) {
			showTask.setStopped(true);
		}
        if (updateTask != null) {
			updateTask.setStopped(true);
		}
    }
    
	@Override
    protected void onPause() {
    	super.onPause();
        MobClickAgentUtil.onPause(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Network failures, including a failed update check, are ignored.
	 */
	@Override
	public void onFailure(Throwable ex, int requestCode) {
	}
	
	@Override
	public void onSuccess(byte[] data, int requestCode) {
		// Only update responses are handled here, since the user-info task reports to its own
		// callback.
		if (requestCode == UPDATEREQUEST) {
				String responseString;
				try {
					responseString = new String(data, "utf-8");
					// Expects a JSON object whose code is "ok" and whose content object holds url,
					// ver_num and ver_name; an empty body is skipped.
					if (!"".equals(responseString)) {
						JsonParser parser = new JsonParser();
						JsonElement jsonElement = parser.parse(responseString);
						JsonObject jsonObject = jsonElement.getAsJsonObject();
						String code = jsonObject.get("code").getAsString();
						if ("ok".equals(code)) {
							JsonObject content = jsonObject.get("content").getAsJsonObject();
							final String updateLink = content.get("url").getAsString(); 
							final int updateVersionCode =  content.get("ver_num").getAsInt();//更新版本号
							final String updateVersionName = content.get("ver_name").getAsString();//更新版本名称
							int localUpdateVersion = ZhongYiBangApplication.Preferences.getInt("updateversion", 0);//本地保存的版本号
							// Shows the dialog when the server version is at least both the
							// installed VERSIONCODE and the version saved under "updateversion".
							// For example, server 12, installed 10 and saved 11 shows it, while a
							// saved value of 13 does not.
							if (updateVersionCode >= BaseConfigration.VERSIONCODE && updateVersionCode >= localUpdateVersion) {			
								UpdateDialog updateDialog = new UpdateDialog(MainActivity.this, updateVersionCode, updateVersionName, updateLink);
								updateDialog.show();
							}
						}
					}
				} catch (UnsupportedEncodingException e) {
					// A bad encoding name only prints a trace, and malformed JSON is silently
					// ignored.
					e.printStackTrace();
				} catch (JsonSyntaxException e1) {
				}
			}
		}
   
}
