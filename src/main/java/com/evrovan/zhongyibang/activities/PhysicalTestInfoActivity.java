/*
 * Shows a login prompt when nobody is logged in; otherwise shows one row for the main user and one
 * for each added family member, each with their constitution-test status. On every resume, show()
 * reloads the persisted "login" flag into BaseConfigration.LOGIN and switches between the two
 * panels. When logged in, showLoginInfo() either builds rows from per-person SharedPreferences
 * files or, while BaseConfigration.fromServerALL is set, starts a network request whose
 * ShowUserCallBack result re-enters showLoginInfo(). addMember() stores a UserInfo in each row's
 * tag, and the row's buttons pass it on to the edit, test and web screens.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.ShowUserCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.UserInfo;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

public class PhysicalTestInfoActivity extends ActionBarActivity implements ShowUserCallBack.Callback{
    /**
     * Query prefix for the user-info request; showLoginInfo() appends "&uid=" plus the current UID
     * before sending it.
     */
    private static String PERSONSHOW = "http://tcm-service.example/tcm/?mid=" + BaseConfigration.MID
            + "&ver=" + BaseConfigration.VERSION
            + "&op=zyb_show_userinfo"
            + "&app=zyb"
            + "&os=android";
    /**
     * Ends with "&answer=", so the URL-encoded constitution string is appended directly, followed
     * by uid, id and a timestamp at click time.
     */
    private static String PHYSICALURI = "http://tcm-service.example/zhongyibang/constitution?mid=" + BaseConfigration.MID
            + "&ver=" + BaseConfigration.VERSION
            + "&app=zyb"
            + "&os=android"
            + "&from=history"
            + "&answer=";
    /**
     * History page prefix; the member's person id is appended as "&id=" when the history link is
     * clicked.
     */
    private static String PHYSICALHISTORY = "http://tcm-service.example/zhongyibang/constitution/history?mid=" + BaseConfigration.MID
            + "&ver=" + BaseConfigration.VERSION
            + "&app=zyb"
            + "&os=android";
    private ImageButton mBackBtn;
    private RelativeLayout mHasLogin;
    private RelativeLayout mUnLogin;
    private Button mLoginBtn;
    /**
     * Latest user-info request; it is stopped before being replaced and in onDestroy, so an older
     * request is flagged as stopped.
     */
    private AsyncNetWorkTask showTask;

    /**
     * Snapshot of BaseConfigration.LOGIN taken in show(), used to pick which panel is visible.
     */
    private boolean login;
    private LinearLayout mMembers;
    private RelativeLayout mAddMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_test_info);
        init();
        ZhongYiBangApplication.getInstance().addActivities(this);
        // Reads the persisted flag; a logged-out state forces the next logged-in display to fetch
        // from the server instead of the local cache.
        BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
        if (!BaseConfigration.LOGIN) {
            BaseConfigration.fromServerALL = true;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // The activity can be reused with a new intent, so the login flag is refreshed here too;
        // onResume then calls show() to redraw.
        super.onNewIntent(intent);
        BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
        if (!BaseConfigration.LOGIN) {
            BaseConfigration.fromServerALL = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on every resume picks up changes made in the login, edit and test screens
        // launched from here.
        show();
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZhongYiBangApplication.getInstance().removeActivities(this);
        if (showTask!=null) {
            // Flags the pending request as stopped so it no longer has to deliver to a destroyed
            // activity.
            showTask.setStopped(true);
        }
    }

    private void init() {
        mBackBtn = (ImageButton) findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> attrs = new HashMap<String, String>();
                attrs.put("page","PhysicalTestInfoActivity");
                MobClickAgentUtil.onEvent(PhysicalTestInfoActivity.this,"back",attrs);
                finish();
            }
        });

        mHasLogin = (RelativeLayout) findViewById(R.id.haslogin);
        mUnLogin = (RelativeLayout) findViewById(R.id.unlogin);
        mLoginBtn = (Button) findViewById(R.id.login);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobClickAgentUtil.onEvent(PhysicalTestInfoActivity.this, "constitution_login");
                gotoLogin();
            }
        });

        mMembers = (LinearLayout) findViewById(R.id.members);
        mAddMember = (RelativeLayout) findViewById(R.id.add_member);
        mAddMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobClickAgentUtil.onEvent(PhysicalTestInfoActivity.this,"constitution_add_member");
                // Passing null adds no "userinfo" extra, so the assist editor gets no existing
                // member record.
                gotoEditAssist(null);
            }
        });
    }

    /**
     * Interval is whole seconds, truncated by long division. Examples: 999 ms gives 0 and
     * "刚刚测试完成"; 60 s stays in the seconds branch because of <=; 150 s gives 2 minutes; 7200 s
     * gives 2 hours; 86400 s gives 1 day. A test time later than current_time also lands in the
     * first branch.
     */
    private String getUpdate(long current_time, long constitution_time) {
        long interval = (current_time-constitution_time)/1000;
        if (interval <= 0) {
            return "刚刚测试完成";
        } else {
            if (interval<=60) {
                return "测试于" + interval + "秒前";
            }
            if (interval<3600) {
                return "测试于" + interval/60 + "分前";
            }
            if (interval<86400) {
                return "测试于" + interval/3600 + "小时前";
            }
            return "测试于" + interval/86400 + "天前";
        }
    }

    private void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from",LoginActivity.FROM_PHYSICAL);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void gotoEditMain() {
        Intent intent = new Intent(this, PersonalCenterEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from",LoginActivity.FROM_PHYSICAL);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void gotoEditAssist(UserInfo userInfo) {
        Intent intent = new Intent(this, PersonalCenterAssistEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from",LoginActivity.FROM_PHYSICAL);
        if (userInfo != null) {
            bundle.putParcelable("userinfo", userInfo);
        }
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * A main user (isMain 1) opens the main-profile editor, which gets no UserInfo; everyone else
     * opens the assist editor with their record.
     */
    private void gotoEdit(UserInfo userInfo) {
        int isMain = userInfo.getIsMain();
        if (isMain == 1) {
            gotoEditMain();
        } else {
            gotoEditAssist(userInfo);
        }
    }

    /**
     * The test screen receives the member's UserInfo under the "userinfo" key.
     */
    private void gotoTest(final UserInfo userInfo) {
            Intent intent = new Intent(PhysicalTestInfoActivity.this,PhysicalTestActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("userinfo", userInfo);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void show() {
        BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
        if (!BaseConfigration.LOGIN) {
            BaseConfigration.fromServerALL = true;
        }
        login = BaseConfigration.LOGIN;
        // Both panels are hidden first, so exactly one is visible after the branch below.
        mUnLogin.setVisibility(View.GONE);
        mHasLogin.setVisibility(View.GONE);
        if (!login) {
            mUnLogin.setVisibility(View.VISIBLE);
        } else {
            mHasLogin.setVisibility(View.VISIBLE);
            showLoginInfo();
        }
    }

    private void addMember(final String key,final String personalId) {
        if (key==null || personalId==null) {
            return;
        }
        // Inflated against mMembers for layout params but not attached; addView at the end appends
        // it once it is filled in.
        final RelativeLayout memberInfo = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.physical_member,mMembers,false);
        SharedPreferences sharedPreferences = getSharedPreferences(key,MODE_PRIVATE);
            String nickname = sharedPreferences.getString("nickname", "");
            String gender = sharedPreferences.getString("gender", "");
            final String person_id = sharedPreferences.getString("personalid", "");
            final String constitution = sharedPreferences.getString("constitution", "");
            String age = sharedPreferences.getString("age", "");
            String birthday = sharedPreferences.getString("birthday", "");
            String head_url = sharedPreferences.getString("headiconurl", "");
            String constitution_name = sharedPreferences.getString("constitutionname", "");
            String constitution_info = sharedPreferences.getString("constitutioninfo", "");
            // -1 when no test time is stored; it is only formatted when a constitution name
            // exists.
            long constitution_time = sharedPreferences.getLong("constitutiontime", -1);
            int isMain = 0;
            // Only the file named exactly by the UID counts as the main user.
            if (key.equals(BaseConfigration.UID)) {
                isMain = 1;
            }
            UserInfo userInfo = new UserInfo(nickname,age,gender,head_url,isMain,personalId,birthday,constitution_name,constitution_info,constitution_time);
            // The tag carries the UserInfo built here; each click handler reads it back instead of
            // capturing the local.
            memberInfo.setTag(userInfo);
        NetWorkImageView imageView = (NetWorkImageView) memberInfo.findViewById(R.id.head_icon);
        // Each loaded bitmap goes through BitmapUtils.getCroppedBitmap, and that result is
        // returned to the view. Load failures are ignored, so whatever image is already set stays.
        imageView.setCallback(new NetWorkImageView.Callback(){
            @Override
            public Bitmap onLoadImageFinished(Bitmap bitmap){
                return BitmapUtils.getCroppedBitmap(bitmap);
            }
            @Override
            public void onLoadImageFailed() {
            }
        });
        // With an empty URL no load starts, leaving room for the gender default below.
        if (!"".equals(head_url)) {
            imageView.setUrl(head_url);
        }
            // The birthday's first dot-separated field is the year. Date.getYear() counts from
            // 1900, so 1900 is subtracted from the birth year too: a leading 1990 gives 90, and
            // with getYear() of 120 the age is 30. A parse failure silently leaves 0.
            int age_number = 0;
            if (!"".equals(birthday)) {
                try {
                    int now_year = new Date().getYear();
                    int birth_year = Integer.parseInt(birthday.split("\\.")[0])-1900;
                    age_number = now_year - birth_year;
                } catch (Throwable t) {
                }
            }
            ImageView genderView = (ImageView) memberInfo.findViewById(R.id.gender_image);
            // "0" is male and "1" is female; any other value leaves the layout's icons untouched.
            // A default avatar replaces the layout's image only when there is no head URL and the
            // computed age is over 12.
            if ("0".equals(gender)) {
                genderView.setImageResource(R.drawable.personal_icon_male);//man
                if ("".equals(head_url) && age_number>12) {
                    imageView.setImageResource(R.drawable.male_default_s);
                }
            } else if ("1".equals(gender)){
                genderView.setImageResource(R.drawable.personal_icon_disable_female);//women
                if ("".equals(head_url) && age_number>12) {
                    imageView.setImageResource(R.drawable.female_default_s);
                }
            }
            TextView mNickName = (TextView) memberInfo.findViewById(R.id.nickname);
            if (!"".equals(nickname)) {
                mNickName.setText(nickname);
            }
            TextView mBirthday = (TextView) memberInfo.findViewById(R.id.birthday);
            if (!"".equals(birthday)) {
                // Only the year part is shown, with the 年 suffix.
                mBirthday.setText(birthday.split("\\.")[0]+"年");
            }
            Button mEditUser = (Button) memberInfo.findViewById(R.id.edituser);
            mEditUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobClickAgentUtil.onEvent(PhysicalTestInfoActivity.this,"constitution_edit");
                    gotoEdit((UserInfo) memberInfo.getTag());
                }
            });
            Button mTestBtn = (Button) memberInfo.findViewById(R.id.physical_test);
            mTestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobClickAgentUtil.onEvent(PhysicalTestInfoActivity.this

                            ,"constitution_test");
                    gotoTest((UserInfo) memberInfo.getTag());
                }
            });
        RelativeLayout mEdit_again = (RelativeLayout) memberInfo.findViewById(R.id.edit_again);
        // This button opens the test screen just like the physical_test button above.
        mEdit_again.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobClickAgentUtil.onEvent(PhysicalTestInfoActivity.this,"constitution_test");
                        gotoTest((UserInfo) memberInfo.getTag());
                    }
                });
            TextView mPhysicalTitle = (TextView) memberInfo.findViewById(R.id.physical_title);
        TextView mPhysicalDescription = (TextView) memberInfo.findViewById(R.id.physical_description);
        final Button mPhysicalLink = (Button) memberInfo.findViewById(R.id.physical_link);
            Button mDesPhysicalLink = (Button) memberInfo.findViewById(R.id.physical_description_link);
            // Opens the member's test-history page in the web view.
            mDesPhysicalLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobClickAgentUtil.onEvent(PhysicalTestInfoActivity.this,"constitution_history");
                    String uri = PHYSICALHISTORY + "&id="+person_id;
                    gotoWeb(uri);
                }
            });
            RelativeLayout mPersonalPhysical = (RelativeLayout) memberInfo.findViewById(R.id.login_column_title);
            // The constitution string is URL-encoded as UTF-8, which Java always supports, so the
            // catch only logs. The timestamp makes each opened URL distinct.
            mPersonalPhysical.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobClickAgentUtil.onEvent(PhysicalTestInfoActivity.this, "constitution_detail");
                        String uri = null;
                    try {
                        uri = PHYSICALURI + URLEncoder.encode(constitution, "utf-8") + "&uid=" + BaseConfigration.UID + "&id=" + person_id + "&timestamp=" + System.currentTimeMillis();
                        gotoWeb(uri);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        RelativeLayout mPhysicalTest = (RelativeLayout) memberInfo.findViewById(R.id.physical_test_container);
        RelativeLayout mEditagain = (RelativeLayout) memberInfo.findViewById(R.id.edit_again_container);
        // No constitution name means no test yet, so the test prompt is shown. Otherwise the
        // result title (with 质), description and elapsed-time label are filled in, and the re-test
        // container is shown.
        if ("".equals(userInfo.getConstitution_name())) {
                mPhysicalTest.setVisibility(View.VISIBLE);
            } else {
                mPhysicalTitle.setText(userInfo.getConstitution_name()+"质");
                mPhysicalDescription.setText(userInfo.getConstitution_info());
                mPhysicalLink.setText(getUpdate(System.currentTimeMillis(), constitution_time));
                mEditagain.setVisibility(View.VISIBLE);
            }
        mMembers.addView(memberInfo);
    }

    /**
     * WebViewActivity receives the page address under "open_url".
     */
    private void gotoWeb(String uri) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("open_url", uri);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * The cached path clears existing rows first, so repeated resumes don't stack duplicates.
     */
    private void showLoginInfo() {
        if (!BaseConfigration.fromServerALL) {
            mMembers.removeAllViews();
            SharedPreferences sharedPreferences = getSharedPreferences(BaseConfigration.UID, MODE_PRIVATE);
            // When no person id is cached, the UID itself serves as the main user's id.
            String personalId = sharedPreferences.getString("personalid", BaseConfigration.UID);
            addMember(BaseConfigration.UID, personalId);
            // "assists" is a comma-separated list of member ids. For example, "a,b" adds rows for
            // files "UID@@@a" and "UID@@@b" after the main row, while an empty string adds only
            // the main row.
            String assists = sharedPreferences.getString("assists", "");
            if (!("".equals(assists))) {
                String[] personIds = assists.split(",");
                for (String id : personIds) {
                    addMember(BaseConfigration.UID + "@@@" + id, id);
                }
            }
        } else {
            // Stopping the previous request before replacing it leaves only the newest one active.
            if(showTask!=null){
                showTask.setStopped(true);
            }
            // GET request tagged MAINUPDATEREQ; its result arrives through showUserCallback.
            showTask = new AsyncNetWorkTask(new ShowUserCallBack(this), PERSONSHOW+ "&uid=" + BaseConfigration.UID, AsyncNetWorkTask.GET, ShowUserCallBack.MAINUPDATEREQ);
            showTask.execute();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Reverse slide animation, mirroring the right_in/left_out used when opening the other
        // screens.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_physical_test_info, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showUserCallback(int requestCode) {
        showLoginInfo();
    }
}
