/*
 * Hosts a multi-step phone login and registration flow built from six SceneView steps that share
 * this activity's state. init creates the steps, shows the first, and links steps 4, 5 and 6 in
 * order. next(type) picks or follows the following step, and back() walks the last-view links;
 * both do nothing while a step reports that it is animating. Steps store the phone number, check
 * code, reset flag and person id here through setters. submit() reads them to either open profile
 * editing for a new registration or return to the screen named by the launching intent's FROM
 * extra.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.evrovan.zhongyibang.views.LoginView1;
import com.evrovan.zhongyibang.views.LoginView2;
import com.evrovan.zhongyibang.views.LoginView3;
import com.evrovan.zhongyibang.views.LoginView4;
import com.evrovan.zhongyibang.views.LoginView5;
import com.evrovan.zhongyibang.views.LoginView6;
import com.evrovan.zhongyibang.views.SceneView;

import java.util.HashMap;

public class LoginActivity extends ActionBarActivity {
	
	public static final String URL = "url";
	public static final String FROM = "from";
	/**
	 * Origin codes carried in the FROM extra; submit() uses them to choose the next screen after
	 * login, and FROM_NORMAL, which is also the default when the extra is absent, leads to no
	 * screen after a non-registration login.
	 */
	public static final int FROM_NORMAL = 0;
	public static final int FROM_PERSONAL = 1;
	public static final int FROM_PHYSICAL = 2;
	public static final int FROM_DIAGNOSIS = 3;
	public static final int FROM_WEB = 4;
	public static final int FROM_LOCATE = 5;
	public static final int FROM_PRESCRIPTION = 6;
	
	private SceneView mLogin1View;
	private SceneView mLogin2View;
	private SceneView mLogin3View;
	private SceneView mLogin4View;
	private SceneView mLogin5View;
	private SceneView mLogin6View;
	/**
	 * Step currently on screen; it starts as the first step and becomes null if next() follows a
	 * chain past its last step, after which the back button and back key finish the activity.
	 */
	private SceneView mCurrentLoginView;
	/**
	 * Set true by next(4) from the first step; submit() uses it to choose registration profile
	 * editing over the return path.
	 */
	private boolean isRegister = false;
	private String checkCode = "";
	/**
	 * Set by the steps around their transitions; while true, next() and back() do nothing, so a
	 * tap during an animation cannot change mCurrentLoginView.
	 */
	private boolean animating = false;
	private ImageButton mBackBtn;
	private InputMethodManager imm;
	private TextView mTitle;
	private String loginPhonenumber;
	private boolean resetPassword;
	private String person_id;
	
	private int from;
	private String url;
	
	public void setIsRegister(boolean isRegister) {
		this.isRegister = isRegister;
	}
	
	public boolean isRegister() {
		return isRegister;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ZhongYiBangApplication.getInstance().addActivities(this);
		init();
		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		// Missing entries fall back to FROM_NORMAL and an empty url.
		from = bundle.getInt(FROM,FROM_NORMAL);
		url = bundle.getString(URL,"");
	}

	private void init(){		
		mBackBtn = (ImageButton)findViewById(R.id.back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				HashMap<String, String> attrs = new HashMap<String, String>();
				attrs.put("page", "LoginActivity");
            	MobClickAgentUtil.onEvent(LoginActivity.this, "back",attrs);
            	// Delegates to the current step's own back handling rather than this activity's
            	// back(), and finishes only when no step is current.
            	if (mCurrentLoginView != null) {
            		mCurrentLoginView.back();
            	} else {
            		finish();
            	}            
			}
		});
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mTitle = (TextView)findViewById(R.id.toptitle);
		
		// The first step is made current and shown; steps 2 to 4 are linked to their predecessor
		// later in next(), while 4, 5 and 6 are linked now because they are always reached in that
		// order.
		mLogin1View = new LoginView1(this);
		mCurrentLoginView = mLogin1View;
		mLogin1View.show();
		mLogin2View = new LoginView2(this);
		
        mLogin3View = new LoginView3(this);
				
		mLogin4View = new LoginView4(this);
		mLogin5View = new LoginView5(this);
		mLogin5View.setLastView(mLogin4View);
		mLogin4View.setNextView(mLogin5View);
		
		mLogin6View = new LoginView6(this);
		mLogin6View.setLastView(mLogin5View);
		mLogin5View.setNextView(mLogin6View);

	}
	
	public void setTitle(String title) {
		mTitle.setText(title);
	}
	
	public void setLoginPhoneNumber(String t) {
		loginPhonenumber = t;
	}
	
	public String getLoginPhonenumber() {
		return loginPhonenumber;
	}
	
	public void setResetPassword(boolean b) {
		resetPassword = b;
	}
	
	public boolean getResetPassword() {
		return resetPassword;
	}
	
	public void next(int type){
		if (!animating) {
			// From the first step the type selects the branch: 2 and 3 open those steps, and 4
			// opens step 4 and marks the flow as registration. Any other type leaves the first
			// step current and only refreshes the title.
			if (mCurrentLoginView == mLogin1View) {
				switch (type) {	
				case 2:
					mLogin1View.setNextView(mLogin2View);
					mLogin2View.setLastView(mLogin1View);
					mCurrentLoginView = mLogin2View;
					mLogin2View.show();
					break;
				case 3:
					mLogin1View.setNextView(mLogin3View);
					mLogin3View.setLastView(mLogin1View);
					mCurrentLoginView = mLogin3View;
					mLogin3View.show();
					break;
				case 4:
					mLogin1View.setNextView(mLogin4View);
					mLogin4View.setLastView(mLogin1View);
					mCurrentLoginView = mLogin4View;
					setIsRegister(true);
					mLogin4View.show();
					break;
				}
				setTitle(mCurrentLoginView.getTitle());
			} else if (mCurrentLoginView == mLogin3View) {
				switch (type) {	
				case 2:
					mCurrentLoginView.setNextView(mLogin4View);
					mLogin4View.setLastView(mCurrentLoginView);
					mCurrentLoginView = mLogin4View;
					mCurrentLoginView.show();
					break;
				}
				setTitle(mCurrentLoginView.getTitle());
			} else {
				// Other steps follow the links set in init or above; for example, on step 4 this
				// moves to step 5.
				mCurrentLoginView = mCurrentLoginView.getNextView();
				if (mCurrentLoginView != null) {
					mCurrentLoginView.show();
					setTitle(mCurrentLoginView.getTitle());
				}
			}
		}
	}
	
	public void back() {
		if (!animating) {
			// Going back hides the current step and makes its last view current, without calling
			// show on it again. With no last view, as on the first step, the activity finishes.
			if (mCurrentLoginView.getLastView() != null) {
				mCurrentLoginView.hide();
				mCurrentLoginView = mCurrentLoginView.getLastView();
				setTitle(mCurrentLoginView.getTitle());
			} else {
				finish();
			}
		}
	}
	
	public void hideInputSoft(EditText et) {
		if (et != null) {
			// Uses the field's window token to close the keyboard; a null field is ignored.
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}
	
	public void setCheckCode(String s) {
		checkCode = s;
	}
	
	public String getCheckCode() {
		return checkCode;
	}
	
	public void setAnimating(boolean b) {
		animating = b;
	}
	
	public boolean getAnimating() {
		return animating;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ZhongYiBangApplication.getInstance().removeActivities(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login, menu);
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
	
	@Override
	public void finish() {
		super.finish();
		// Applies the reverse slide on every finish, including those reached through back() and
		// the back key.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Skips super.onKeyDown for the back key and routes it to the current step instead,
		// finishing only when no step is current.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCurrentLoginView != null) {
        		mCurrentLoginView.back();
        		return false;
        	} else {
        		finish();
        		return false;
        	}
		}
		return super.onKeyDown(keyCode, event);		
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
	
	public void submit() {

		String registphoneNumber = getLoginPhonenumber();
		// Does nothing until the steps have stored both the phone number and the person id.
		if (registphoneNumber != null && person_id != null) {
			if (isRegister()) {
				//跳转到编辑个人资料界面
				Intent intent = new Intent(this, PersonalCenterEditActivity.class);
				Bundle bundle = new Bundle();
				// Forwards the origin to the profile editor, and the three web-backed origins also
				// forward the url. FROM_NORMAL adds no FROM entry.
				if (from == FROM_PERSONAL) {
					bundle.putInt(FROM, FROM_PERSONAL);
				} else if (from == FROM_PHYSICAL) {
					bundle.putInt(FROM, FROM_PHYSICAL);
				} else if (from == FROM_DIAGNOSIS) {
					bundle.putInt(FROM, FROM_DIAGNOSIS);
				} else if (from == FROM_WEB) {
					bundle.putInt(FROM, FROM_WEB);
					bundle.putString(URL, url);
				} else if (from == FROM_LOCATE) {
					bundle.putInt(FROM, FROM_LOCATE);
					bundle.putString(URL, url);
				} else if (from == FROM_PRESCRIPTION) {
					bundle.putInt(FROM, FROM_PRESCRIPTION);
					bundle.putString(URL, url);
				}
				bundle.putString("registuid", registphoneNumber);
				bundle.putString("registpersonid", person_id);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				// Existing-user path: hands the login to ZhongYiBangUtil.submitEdit, then returns
				// to the originating screen.
				ZhongYiBangUtil.submitEdit(true, registphoneNumber, person_id);	
				
				Intent intent = null;
				if (from == FROM_PERSONAL) {
					intent = new Intent(this, PersonalCenterActivity.class);
				} else if (from == FROM_DIAGNOSIS) {
					intent = new Intent(this, DiagnosisActivity.class);
				} else if (from == FROM_PHYSICAL) {
					intent = new Intent(this, PhysicalTestInfoActivity.class);
				} else if (from == FROM_WEB) {
					intent = new Intent(this, WebViewActivity.class);
					// Passes the url to replaceUrl with a pattern matching a uid parameter and its
					// trailing '&', plus a replacement built from BaseConfigration.UID, so the
					// reopened page is addressed with the current uid.
					String respectiveUrl = ZhongYiBangUtil.replaceUrl(url, "uid=[^&]+&?", "uid=" + BaseConfigration.UID + "&", "uid");
					intent.putExtra("open_url", respectiveUrl);
				} else if (from == FROM_LOCATE) {					
					intent = new Intent(this,LocateDoctorActivity.class);
					String respectiveUrl = ZhongYiBangUtil.replaceUrl(url, "uid=[^&]+&?", "uid=" + BaseConfigration.UID + "&", "uid");
					intent.putExtra("open_url", respectiveUrl);
				} else if (from == FROM_PRESCRIPTION) {
					intent = new Intent(this,PrescriptionActivity.class);
					String respectiveUrl = ZhongYiBangUtil.replaceUrl(url, "uid=[^&]+&?", "uid=" + BaseConfigration.UID + "&", "uid");
					intent.putExtra("open_url", respectiveUrl);
				}
				
				// For FROM_NORMAL no target is set, so nothing starts and this activity stays
				// open. CLEAR_TOP brings an existing copy of the target in the task forward and
				// closes the activities above it, this one included.
				if (intent != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		}
	}

	public void setPerson_id(String person_id) {
		this.person_id = person_id;
	}
	
	public SceneView getmCurrentLoginView() {
		return mCurrentLoginView;
	}
	
	/**
	 * Maps server error codes 1, 3, 4, 11, 12, 13 and 14 to short toasts: invalid phone number,
	 * SMS code send failure, too many requests, user not registered, wrong password, wrong code
	 * and expired code. Any other code shows nothing.
	 */
	public void errorCodeToast(int errorcode) {
		if (errorcode == 1) {
			Toast.makeText(this, "手机号不合法", Toast.LENGTH_SHORT).show();			
		} else if (errorcode == 4) {
			Toast.makeText(this, "操作频繁，请稍后重试", Toast.LENGTH_SHORT).show();			
		}else if (errorcode == 12) {
			Toast.makeText(this, "用户密码错误", Toast.LENGTH_SHORT).show();			
		} else if (errorcode == 13) {
			Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();			
		} else if (errorcode == 14) {
			Toast.makeText(this, "验证码超时", Toast.LENGTH_SHORT).show();			
		} else if (errorcode == 11) {
			Toast.makeText(this, "用户未注册", Toast.LENGTH_SHORT).show();		
		} else if (errorcode == 3) {
			Toast.makeText(this, "验证码短信发送失败", Toast.LENGTH_SHORT).show();		
		} 
	}
}
