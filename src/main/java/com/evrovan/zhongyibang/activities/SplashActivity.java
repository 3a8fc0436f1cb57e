/*
 * Picks the first screen on launch from two stored flags: MainActivity once both the splash and
 * the intro are recorded, and IntroductActivity after the splash alone. On the first launch it
 * shows the splash image, then after a delay records the splash flag and opens the intro. Each
 * route goes through dispatchActivity, which finishes this activity.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;

public class SplashActivity extends ActionBarActivity {

    private ImageView mSplashView;
    /**
     * Posts the delayed dispatch; onDestroy removes anything still pending.
     */
    private Handler handler=new Handler();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flags are copied into BaseConfigration statics before the choice; a missing key
		// counts as false.
		BaseConfigration.SPLASHED=ZhongYiBangApplication.Preferences.getBoolean("splash",false);
        BaseConfigration.INTRO=ZhongYiBangApplication.Preferences.getBoolean("intro",false);
        if(BaseConfigration.SPLASHED){
            if(BaseConfigration.INTRO){
                dispatchActivity(MainActivity.class);
            }else{
                dispatchActivity(IntroductActivity.class);
            }
        }else{
            setContentView(R.layout.activity_splash);
            mSplashView=(ImageView)findViewById(R.id.splashview);
            // After 3000 ms, the splash is recorded as seen before moving on to the intro, unless
            // the splash was closed first.
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    registSplash();
                    dispatchActivity(IntroductActivity.class);
                }
            },3000);
        }
        ZhongYiBangApplication.getInstance().addActivities(this);
	}

    /**
     * Starts the target, drops the splash bitmap, requests a garbage collection and finishes, so
     * Back does not return here.
     */
    private void dispatchActivity(Class<?> clazz){
        Intent intent=new Intent(this,clazz);
        startActivity(intent);
        if(mSplashView!=null){
            mSplashView.setImageBitmap(null);
        }
        System.gc();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        ZhongYiBangApplication.getInstance().removeActivities(this);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_splash, menu);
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
     * 登记曾打开过应用，以后不再显示splash
     */
    private void registSplash(){
        SharedPreferences.Editor editor=ZhongYiBangApplication.Preferences.edit();
        editor.putBoolean("splash",true);
        // commit() writes synchronously, so the flag is stored before the intro opens.
        editor.commit();
    }
	
}
