/*
 * Profile form for the main user, also reached right after registration and reused for family
 * members by a subclass. onCreate reads the caller's extras, then init binds the views and calls
 * load, which fills nickname, gender, birthday and head icon; the subclass hooks load and saveUrl.
 * Saving checks the nickname, builds the user info with JsonUtil, and sends it to saveUrl with
 * AsyncNetWorkTask. On an "ok" reply, submit opens the page named by the "from" extra.
 * isNetWorking keeps a second save from starting while one is in flight.
 */
package com.evrovan.zhongyibang.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.JsonUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

/**
 * 编辑个人资料（主用户），注册完成后也从这里进入；家庭成员的表单也是它
 */
public class PersonalCenterEditActivity extends ActionBarActivity implements AsyncNetWorkTask.Callback {

	/**
	 * Protected so the family-member subclass can send edits to the same endpoint.
	 */
	protected static final String MODIFYURL = "http://zhongyi.evrovan.com/tcm/?op=zyb_mod_userinfo&mid=";

	private Button mBackBtn;
	private Button mSaveBtn;
	protected EditText mNickName;
	private Button mMaleBtn;
	private Button mFemaleBtn;
	private TextView mBirthday;
	protected TextView mTitle;
	private AsyncNetWorkTask task;
	/**
	 * Set when a save request starts and cleared in both onSuccess and onFailure; while it is
	 * true, save() ignores further clicks.
	 */
	private boolean isNetWorking = false;

	/**
	 * One of the LoginActivity.FROM_* values and FROM_NORMAL when absent; submit() uses it to
	 * choose the page to open after saving.
	 */
	private int from;
	private String url;
	/**
	 * Present only when the form follows registration; load then reads that user's preferences
	 * instead of those of BaseConfigration.UID, and submit reports the edit under these ids.
	 */
	private String registuid;
	private String registpersonid;
	private String uid;
	private String personId;
	/**
	 * headIcon, gender and birthday are filled by load, changed by the form and sent with the
	 * save; gender is "0" for male, "1" for female or "" for none, and birthday is "yyyy.MM.dd" or
	 * "".
	 */
	protected String headIcon;
	protected String gender;
	protected String birthday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center_edit);
		ZhongYiBangApplication.getInstance().addActivities(this);
		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras: getExtras() returns null when it has none, and these reads
		// would then throw.
		from = bundle.getInt(LoginActivity.FROM, LoginActivity.FROM_NORMAL);
		url = bundle.getString(LoginActivity.URL, "");
		registuid = bundle.getString("registuid");
		registpersonid = bundle.getString("registpersonid");
		init();
	}

	private void init() {
		mBackBtn = (Button) findViewById(R.id.back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> attrs = new HashMap<String, String>();
				attrs.put("page", "PersonalCenterEditActivity");
				MobClickAgentUtil.onEvent(PersonalCenterEditActivity.this, "back", attrs);
				finish();
			}
		});

		mTitle = (TextView) findViewById(R.id.toptitle);
		mNickName = (EditText) findViewById(R.id.edit_nickname);
		// load must run here, after mTitle and mNickName are found because it writes to them, and
		// before setGender and mBirthday.setText because they read the gender and birthday it
		// sets.
		load();

		mMaleBtn = (Button) findViewById(R.id.edit_gender_male);
		mFemaleBtn = (Button) findViewById(R.id.edit_gender_female);
		mMaleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setGender("0");
			}
		});
		mFemaleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setGender("1");
			}
		});
		// Shows the loaded gender; any value other than "0" or "1" leaves both buttons unselected.
		setGender(gender);

		mBirthday = (TextView) findViewById(R.id.edit_birthday);
		mBirthday.setText(birthday);
		mBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickBirthday();
			}
		});

		mSaveBtn = (Button) findViewById(R.id.edit_save);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(PersonalCenterEditActivity.this, "person_edit_submit");
				save();
			}
		});
	}

	// 注册后进入时本地还未登录，资料按注册的手机号读取
	protected void load() {
		// The preferences file is named after the uid, so each user's profile is kept in its own
		// file.
		uid = registuid != null ? registuid : BaseConfigration.UID;
		SharedPreferences preferences = getSharedPreferences(uid, Context.MODE_PRIVATE);
		personId = registpersonid != null ? registpersonid : preferences.getString(BaseConfigration.PERSONALID, "");
		headIcon = preferences.getString(BaseConfigration.HEADICONURL, "");
		gender = preferences.getString(BaseConfigration.GENDER, "");
		birthday = preferences.getString(BaseConfigration.BIRTHDAY, "");
		mNickName.setText(preferences.getString(BaseConfigration.NICKNAME, ""));
	}

	protected String saveUrl(String info) {
		return MODIFYURL + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
				+ "&uid=" + uid + "&person_id=" + personId + "&info=" + info + "&app=zyb&os=android";
	}

	/**
	 * Updates the field and both buttons together so the value sent on save always matches what is
	 * shown.
	 */
	private void setGender(String g) {
		gender = g;
		mMaleBtn.setSelected("0".equals(g));
		mFemaleBtn.setSelected("1".equals(g));
	}

	// 生日格式为 yyyy.mm.dd
	private void pickBirthday() {
		// Starts the picker at 1 Jan 1980 when there is no birthday; otherwise "1990.05.20" gives
		// year 1990, month 4 (zero-based) and day 20. A malformed value keeps whatever parsed
		// before the failure, e.g. "1990" gives 1 Jan 1990.
		int year = 1980;
		int month = 0;
		int day = 1;
		if (birthday != null && !"".equals(birthday)) {
			try {
				String[] ary = birthday.split("\\.");
				year = Integer.parseInt(ary[0]);
				month = Integer.parseInt(ary[1]) - 1;
				day = Integer.parseInt(ary[2]);
			} catch (Throwable e) {
			}
		}
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker's month is zero-based, so 1 is added back: year 1990, month 4, day 20
				// becomes "1990.05.20".
				birthday = String.format("%04d.%02d.%02d", year, monthOfYear + 1, dayOfMonth);
				mBirthday.setText(birthday);
			}
		}, year, month, day);
		dialog.show();
	}

	// 由生日中的年份推算年龄
	private String getAge() {
		// Returns "" when there is no birthday or its year cannot be parsed.
		String age = "";
		if (birthday != null && !"".equals(birthday)) {
			try {
				// Date.getYear counts years from 1900, so 1900 is also taken off the birth year;
				// for "1990.05.20" birthyear is 90. The age is the current year minus 1990,
				// whether or not the birthday has passed this year.
				int now = new Date().getYear();
				int birthyear = Integer.parseInt(birthday.split("\\.")[0]) - 1900;
				age = (now - birthyear) + "";
			} catch (Throwable e) {
			}
		}
		return age;
	}

	private void save() {
		// Trimmed first, so a nickname of only spaces counts as empty and nothing is sent.
		String nickname = mNickName.getText().toString().trim();
		if ("".equals(nickname)) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isNetWorking) {
			String info = JsonUtil.makeUserInfo(nickname, gender, headIcon, birthday, getAge(), true);
			task = new AsyncNetWorkTask(this, saveUrl(info));
			task.execute();
			isNetWorking = true;
		}
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// Cleared before parsing so a later save is still possible even if the reply cannot be
		// read.
		isNetWorking = false;
		try {
			String str = new String(data, "utf-8");
			JsonParser parser = new JsonParser();
			JsonElement jsonElement = parser.parse(str);
			JsonObject obj = jsonElement.getAsJsonObject();
			// The reply must be a JSON object with a "code" member. Any code other than "ok" shows
			// the failure toast; a JsonSyntaxException is only printed, with no toast, and other
			// exceptions are not caught here.
			String code = obj.get("code").getAsString();
			if ("ok".equals(code)) {
				BaseConfigration.fromServerALL = true;
				// Navigation happens only after the server confirms, so a failed save leaves the
				// user on the form.
				submit();
			} else {
				Toast.makeText(this, "保存失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		isNetWorking = false;
		Toast.makeText(this, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
	}

	// 返回到来源页面，与LoginActivity.submit相同
	private void submit() {
		// After registration, the registration ids are passed to ZhongYiBangUtil.submitEdit before
		// the next page opens.
		if (registuid != null) {
			ZhongYiBangUtil.submitEdit(true, registuid, registpersonid);
		}
		Intent intent = null;
		if (from == LoginActivity.FROM_PERSONAL) {
			intent = new Intent(this, PersonalCenterActivity.class);
		} else if (from == LoginActivity.FROM_DIAGNOSIS) {
			intent = new Intent(this, DiagnosisActivity.class);
		} else if (from == LoginActivity.FROM_PHYSICAL) {
			intent = new Intent(this, PhysicalTestInfoActivity.class);
		} else if (from == LoginActivity.FROM_WEB) {
			intent = new Intent(this, WebViewActivity.class);
			// For the web, locate and prescription pages, the first "uid=...&" in the saved url is
			// replaced with the current UID, e.g. "?uid=abc&x=1" becomes "?uid=<UID>&x=1", so the
			// reopened page uses the logged-in user.
			String respectiveUrl = ZhongYiBangUtil.replaceUrl(url, "uid=[^&]+&?", "uid=" + BaseConfigration.UID + "&", "uid");
			intent.putExtra("open_url", respectiveUrl);
		} else if (from == LoginActivity.FROM_LOCATE) {
			intent = new Intent(this, LocateDoctorActivity.class);
			String respectiveUrl = ZhongYiBangUtil.replaceUrl(url, "uid=[^&]+&?", "uid=" + BaseConfigration.UID + "&", "uid");
			intent.putExtra("open_url", respectiveUrl);
		} else if (from == LoginActivity.FROM_PRESCRIPTION) {
			intent = new Intent(this, PrescriptionActivity.class);
			String respectiveUrl = ZhongYiBangUtil.replaceUrl(url, "uid=[^&]+&?", "uid=" + BaseConfigration.UID + "&", "uid");
			intent.putExtra("open_url", respectiveUrl);
		}

		// Any other "from", FROM_NORMAL included, leaves intent null: nothing opens and the form
		// stays on screen.
		if (intent != null) {
			// If the target page is already in the back stack, CLEAR_TOP finishes every activity
			// above it, this form included.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ZhongYiBangApplication.getInstance().removeActivities(this);
		// task is null when no save was ever started; otherwise it is marked stopped once the form
		// is gone.
		if (task != null) {
			task.setStopped(true);
		}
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
