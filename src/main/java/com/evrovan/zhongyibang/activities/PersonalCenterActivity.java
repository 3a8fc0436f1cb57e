/*
 * Shows the user's personal page and decides between two views from the stored login state and the
 * static flags in BaseConfigration. When logged out it sets both fetch flags and shows view1. When
 * logged in with fromServerALL set, it requests the user's profile; otherwise it shows view2
 * straight away. A successful response stores the profile's non-empty fields in a preferences file
 * named by the current UID, clears fromServer and switches to view2. The login and logout paths
 * launch other screens, and logout resets the shared flags and the persisted login before this
 * screen is started again.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.ShowUserCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.views.PersonalView1;
import com.evrovan.zhongyibang.views.PersonalView2;

import java.io.UnsupportedEncodingException;

public class PersonalCenterActivity extends ActionBarActivity implements
        AsyncNetWorkTask.Callback, ShowUserCallBack.Callback {

    /**
     * The pending profile request. It is kept so that a newer request, or onDestroy, can mark it
     * stopped.
     */
    private AsyncNetWorkTask showInfoTask;
    private PersonalView1 view1;
    private PersonalView2 view2;

    public static final String PERSONSHOWINFO = "http://zhongyi.evrovan.com/tcm/?mid="
            + BaseConfigration.MID+"&ver="+BaseConfigration.VERSION+"&op=zyb_show_mainuser&app=zyb&os=android";

    /**
     * Built once when the class loads from MID and VERSION. The uid parameter is appended to it
     * for each request in showLogInfo.
     */
    private static String PERSONSHOW = "http://zhongyi.evrovan.com/tcm/?mid=" + BaseConfigration.MID + "&ver="
            + BaseConfigration.VERSION + "&op=zyb_show_userinfo&app=zyb&os=android";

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
        // Registers with the application's activity list; onDestroy removes it again.
        ZhongYiBangApplication.getInstance().addActivities(this);
        setContentView(R.layout.activity_personal_center);
        init();
    }

    private void init() {
        view1 = new PersonalView1(this);
        view2 = new PersonalView2(this);
        // Reloads the static flag from the persisted "login" value, which defaults to false when
        // it was never written, so the branch below follows stored state.
        BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
        if(!BaseConfigration.LOGIN){
            // Setting both flags while logged out means a later logged-in visit takes the fetch
            // path in showLogInfo.
            BaseConfigration.fromServer = true;
            BaseConfigration.fromServerALL = true;
            view1.show();
        }else{
            showLogInfo();
        }
    }

    private void showLogInfo() {
        // fromServerALL chooses between a fresh server fetch and showing view2 from what is
        // already stored.
        if(BaseConfigration.fromServerALL){
            // Marks any earlier request stopped before the field is overwritten, so only the
            // newest request is unflagged.
            if(showInfoTask!=null){
                showInfoTask.setStopped(true);
            }
            // With UID "u1" the request is PERSONSHOW + "&uid=u1", sent as GET with request code
            // MAINUPDATEREQ, and its callback wraps this activity.
            showInfoTask = new AsyncNetWorkTask(new ShowUserCallBack(this), PERSONSHOW
                    + "&uid=" + BaseConfigration.UID,AsyncNetWorkTask.GET,ShowUserCallBack.MAINUPDATEREQ);
            showInfoTask.execute();
        }else{
            view2.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZhongYiBangApplication.getInstance().removeActivities(this);
        // Flags the pending request as stopped when the screen is torn down.
        if(showInfoTask!=null){
            showInfoTask.setStopped(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation that mirrors the right_in/left_out pair used when this screen opens
        // others.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_personal_center, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the edit screen, passing LoginActivity.FROM_PERSONAL as "from" so the next screen
     * knows where it was opened from.
     */
    public void edit(){
        Intent intent = new Intent(PersonalCenterActivity.this, PersonalCenterEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from", LoginActivity.FROM_PERSONAL);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
    public void login(){
        Intent intent = new Intent(PersonalCenterActivity.this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from", LoginActivity.FROM_PERSONAL);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Resets login state both in memory and in preferences. UID falls back to MID, and both fetch
     * flags are set so the next login fetches fresh data.
     */
    public void logout(){
        BaseConfigration.fromServer = true;
        BaseConfigration.fromServerALL = true;
        BaseConfigration.LOGIN = false;
        BaseConfigration.UID = BaseConfigration.MID;
        SharedPreferences.Editor editor = ZhongYiBangApplication.Preferences.edit();
        editor.putBoolean("login", false);
        editor.putString("uid", BaseConfigration.UID);
        // commit writes synchronously, so the "login" value is already false when init reads it
        // after the restart below.
        editor.commit();

        Intent intent = new Intent(PersonalCenterActivity.this, PersonalCenterActivity.class);
        // CLEAR_TOP removes any activities above an existing instance of this screen in the task
        // before it is shown again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onSuccess(byte[] response, int requestcode) {
        try {
            String content = new String(response, "utf-8");
            JsonParser parser = new JsonParser();
            JsonElement el = parser.parse(content);
            JsonObject obj = el.getAsJsonObject();
            // Only encoding and JSON syntax errors are caught. A missing or null member here, or
            // in the reads below, throws out of this method.
            String code = obj.get("code").getAsString();
            if ("ok".equals(code)) {
                obj = obj.get("content").getAsJsonObject();
                String head_url = obj.get("head_url").getAsString();
                String birthday = obj.get("birthday").getAsString();
                String gender = obj.get("sex").getAsString();
                String nickname = obj.get("nick_name").getAsString();
                String person_id = obj.get("person_id").getAsString();
                // The preferences file is named by UID, so each user id keeps its own stored
                // profile.
                SharedPreferences preferences = getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Empty or null fields are not written, so any value stored earlier under that key
                // is kept.
                if (nickname != null && !"".equals(nickname)) {
                    editor.putString("nickname", nickname);
                }
                if (gender != null && !"".equals(gender)) {
                    editor.putString("gender", gender);
                }
                if (birthday != null && !"".equals(birthday)) {
                    editor.putString("birthday", birthday);
                }
                if (head_url != null && !"".equals(head_url)) {
                    editor.putString("headiconurl", head_url);
                }
                if(person_id!=null && !"".equals(person_id)){
                    editor.putString("personalid",person_id);
                }
                editor.commit();
                // The views are swapped only if the user is still logged in when the response
                // arrives.
                if (BaseConfigration.LOGIN) {
                    view1.hide();
                    view2.show();
                }
            }
            // Cleared whether or not the code was "ok", once the body parsed.
            BaseConfigration.fromServer = false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are ignored, so the current view stays as it is.
     */
    @Override
    public void onFailure(Throwable error, int requestcode) {

    }

    @Override
    public void showUserCallback(int requestCode) {
        if (BaseConfigration.LOGIN) {
            view2.show();
        } else {
            view1.show();
        }
    }
}
