/*
 * Runs a multi-step self-diagnosis wizard whose steps are SceneView objects linked through
 * setLastView/setNextView. next and back move mCurrentDiagnosisView along those links, and step 1
 * picks its successor from the caller code: disease, step 2_1 or step 2_2. The steps store the
 * user's answers (age, gender, disease, symptom name, symptoms, tongue names) through the setters
 * here. An optional tongue photo goes camera or album, then crop, then an async read of imguri,
 * then a compressed Bitmap, then next(0). submit packs everything into a query URL, plus JPEG
 * bytes when a photo exists, and opens WebViewActivity. Global flags in BaseConfigration are
 * raised in onCreate and cleared in onDestroy.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.android.camera.CropImageIntentBuilder;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncIOTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.Tongue;
import com.evrovan.zhongyibang.models.UserInfo;
import com.evrovan.zhongyibang.utils.JsonUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.evrovan.zhongyibang.views.DiagnosisViewDisease;
import com.evrovan.zhongyibang.views.DiagnosisViewStep1;
import com.evrovan.zhongyibang.views.DiagnosisViewStep2_1;
import com.evrovan.zhongyibang.views.DiagnosisViewStep2_2;
import com.evrovan.zhongyibang.views.DiagnosisViewStep3_1;
import com.evrovan.zhongyibang.views.DiagnosisViewStep3_2;
import com.evrovan.zhongyibang.views.SceneView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Main Activity for diagnosis,which contains some
 * SceneView that is act like sub diagnosis activity.
 * 
 */

public class DiagnosisActivity extends ActionBarActivity implements
		AsyncIOTask.Callback {
	private ImageButton mBackBtn;
	/**
	 * Set by the scene views. While true, next, back and submit all do nothing, so a tap during a
	 * transition cannot skip or double-push a step.
	 */
	private boolean animating = false;
	/**
	 * Snapshot of the login preference taken in onCreate/onNewIntent. submit uses it to choose
	 * between userInfo and the locally chosen age and gender.
	 */
	private boolean login=false;
	
	private SceneView mDiagnosisViewStep1, mDiagnosisViewStep2_1,
			mDiagnosisViewStep2_2, mDiagnosisViewStep3_1, mDiagnosisViewStep3_2,
			mDiagnosisViewDisease, mCurrentDiagnosisView;
	/**用于裁剪图像后的保存与读取*/
	private Uri imguri;

	private Bitmap mTongueBitmap = null;

	/** 保存用户选择的检测项目,此处暂时保存用户所选舌象名称 */
	private String[] tongues;
	/** 保存用户选择的症状 */
	private ArrayList<String> selectedSymptoms = new ArrayList<String>();
	/** 保存用户个人信息 */
	private UserInfo userInfo;
	/** 保存所选的疾病 */
	private String disease;
	/** 所选症状名称 */
	private String symptomname;
	/**选择的年龄*/
	private  String age;
	/** 选择的性别*/
	private String gender;
	private AsyncIOTask ioTask;
	private ArrayList<Tongue> selectedTongues = new ArrayList<Tongue>();
	
	/**
	 * Built once when the class loads, so MID and VERSION are the values present at that moment,
	 * not at submit time.
	 */
	private static String DIAGNOSISLINK = "http://diagnosis.example/zhongyibang/autognosis?mid="+BaseConfigration.MID+"&ver="+BaseConfigration.VERSION+"&app=zyb&os=android";
	
	private static final String IMGNAME = "tongue.jpg";
	
	private static final int SYSTEM_CAMERA_REQUESTCODE = 1;
	private static final int SYSTEM_ALBUM_REQUESTCODE = 2;
	private static final int SYSTEM_CROP_REQUESTCODE = 3;
	
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZhongYiBangApplication.getInstance().addActivities(this);
		setContentView(R.layout.activity_diagnosis);
		// Cleared again only in onDestroy.
		BaseConfigration.DIAGONOSISRUNNING = true;
		init();
	    BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
	    login = BaseConfigration.LOGIN;
	    // Logged-out users get fromServerALL set. Nothing here resets it when the user is logged
	    // in.
	    if(! BaseConfigration.LOGIN) {
          BaseConfigration.fromServerALL = true;  
        }
	    mDiagnosisViewStep1.show();
		mCurrentDiagnosisView = mDiagnosisViewStep1;

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	      // Re-read login and restart at step 1 whenever the activity is brought back with a new
	      // intent, for example after LoginActivity.
	      BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
	      login = BaseConfigration.LOGIN;
	      if(! BaseConfigration.LOGIN) {
	          BaseConfigration.fromServerALL = true;  
	      }
	      mDiagnosisViewStep1.show();
		  mCurrentDiagnosisView = mDiagnosisViewStep1;
	       
	}
	
	public  boolean getLogin(){
		return login;
	}

	private void init() {
		mBackBtn = (ImageButton) findViewById(R.id.back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> options = new HashMap<String, String>();
				options.put("page", "DiagnosisActivity");
				MobClickAgentUtil.onEvent(DiagnosisActivity.this, "back", options);
				if (mCurrentDiagnosisView != null)
					mCurrentDiagnosisView.back();
				else {
					finish();
				}

			}
		});

		//初始化图像存储路径并获得对应Uri
		File file = ZhongYiBangUtil.getExtenalFilePath(Environment.DIRECTORY_PICTURES,"zhongyibang",IMGNAME);
		// Falls back to a file named IMGNAME in the app's /data/data directory when no external
		// pictures path is returned. The same Uri is the camera output, the crop output and the
		// input of AsyncIOTask.
		if( file != null){
			imguri = Uri.fromFile(file);
		}else{
			imguri = Uri.fromFile( new File("/data/data/"+this.getPackageName(),IMGNAME));
		}

		//各个界面的初始化
		mDiagnosisViewStep1 = new DiagnosisViewStep1(this);
		mDiagnosisViewStep2_1 = new DiagnosisViewStep2_1(this);
		mDiagnosisViewStep2_2 = new DiagnosisViewStep2_2(this);
		mDiagnosisViewStep3_1 = new DiagnosisViewStep3_1(this);
		mDiagnosisViewStep3_2 = new DiagnosisViewStep3_2(this);
		mDiagnosisViewDisease = new DiagnosisViewDisease(this);
		// Only fixed links are wired here. Step 1's next view, and step 2_2's previous view, are
		// set at run time in next().
		mDiagnosisViewDisease.setLastView(mDiagnosisViewStep1);
		mDiagnosisViewStep2_1.setLastView(mDiagnosisViewStep1);
		mDiagnosisViewStep2_1.setNextView(mDiagnosisViewStep2_2);
		mDiagnosisViewStep2_2.setNextView(mDiagnosisViewStep3_1);
		mDiagnosisViewStep3_1.setLastView(mDiagnosisViewStep2_2);
		mDiagnosisViewStep3_1.setNextView(mDiagnosisViewStep3_2);
		mDiagnosisViewStep3_2.setLastView(mDiagnosisViewStep3_1);
		
		
	}

	/**
	 * 调用系统相机拍照
	 */
	public void CallSystemCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		//请求使用前置摄像头
		intent.putExtra("camerasensortype", 2);
		intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		//指定图像存储路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imguri);
		startActivityForResult(intent,SYSTEM_CAMERA_REQUESTCODE);
	}

	/**
	 * 	从相册中选择图像
	 */
	public void CallSystemAlbum(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent,SYSTEM_ALBUM_REQUESTCODE);
	}

	@Override
	protected  void onActivityResult(int requestCode,int resultCode,Intent imageReturnIntent){
		super.onActivityResult(requestCode,resultCode,imageReturnIntent);
		// Camera results are read back from imguri, where EXTRA_OUTPUT told the camera to write.
		// Album results come from the returned Intent's data Uri. Both are then cropped.
		if(requestCode == SYSTEM_CAMERA_REQUESTCODE ){
			if(resultCode == RESULT_OK){
				//拍照后裁剪
				gotoCrop(imguri);
			}
		}
		else if(requestCode == SYSTEM_ALBUM_REQUESTCODE ){
			if(resultCode == RESULT_OK){
				//照片选择后，裁剪
				Uri imageUri = imageReturnIntent.getData();
				gotoCrop(imageUri);
			}
		}
		else if (requestCode ==SYSTEM_CROP_REQUESTCODE ){
			if(resultCode ==  RESULT_OK ){
				// Any earlier read is marked stopped so only the latest crop feeds onIOComplete.
				if(ioTask != null) ioTask.setStopped(true);
				ioTask = new AsyncIOTask(this,imguri);
				ioTask.execute();
			}
		}
	}

	public void setAnimating(boolean flag) {
		animating = flag;
	}

	public boolean getAnimating() {
		return animating;
	}

	public void setmTongueBitmap(Bitmap tempbitmap){
		mTongueBitmap = tempbitmap;
	}

	public Bitmap getmTongueBitmap(){
		return mTongueBitmap;
	}

	/**
	 * caller picks step 1's successor: 1 is the disease page, 2 is step 2_1 and 3 skips straight
	 * to step 2_2. Any other value, such as 0 from onIOComplete, keeps whatever next view was set
	 * before. Leaving step 2_1 re-points step 2_2's previous view back to 2_1, undoing a case 3
	 * link to step 1. If the next view is null, mCurrentDiagnosisView becomes null, and the back
	 * button and key then finish the activity.
	 */
	public void next(int caller) {
		if (animating == false) {
			if (mCurrentDiagnosisView == mDiagnosisViewStep1) {
				switch (caller) {
				case 1:
					mDiagnosisViewStep1.setNextView(mDiagnosisViewDisease);
					mDiagnosisViewDisease
							.setLastView(mDiagnosisViewStep1);
					break;
				case 2:
					mDiagnosisViewStep1.setNextView(mDiagnosisViewStep2_1);
					mDiagnosisViewStep2_1.setLastView(mDiagnosisViewStep1);
					break;
				case 3:
					mDiagnosisViewStep1.setNextView(mDiagnosisViewStep2_2);
					mDiagnosisViewStep2_2.setLastView(mDiagnosisViewStep1);
					break;
				}
			} else if (mCurrentDiagnosisView == mDiagnosisViewStep2_1) {
				mCurrentDiagnosisView.getNextView().setLastView(
						mDiagnosisViewStep2_1);
			}

			mCurrentDiagnosisView = mCurrentDiagnosisView.getNextView();

			if (mCurrentDiagnosisView != null)
				mCurrentDiagnosisView.show();
		}
	}

	public void back() {
		if (animating == false) {
			// Hides the current scene and moves back one link. The first scene has no previous
			// view, so backing out of it closes the activity.
			if (mCurrentDiagnosisView.getLastView() != null) {
				mCurrentDiagnosisView.hide();
				mCurrentDiagnosisView = mCurrentDiagnosisView.getLastView();
			} else {
				finish();
			}
		}
	}

	public void submit(boolean omit){
		if(animating==false){
			String age = "";
			String gender = "";
			String personId = "";

			// Logged in with userInfo uses the profile values. Logged out uses setAge/setGender.
			// Logged in without userInfo leaves age and gender empty. personId is sent only for
			// logged-in users.
			if(userInfo!=null&&login){
				age=userInfo.getAge();
				gender=userInfo.getGender();
				personId=userInfo.getPersonId();
			}else if(!login){

				age=this.age;
				gender=getGender();	
			}

			if(age==null) age="";
			if(gender==null) gender="";
			if(personId==null) personId="";

			String disease = this.disease;
			String symptom = symptomname;
			if(disease==null) disease="";
			if(symptom==null) symptom="";
			Intent intent = new Intent(DiagnosisActivity.this,WebViewActivity.class);
			intent.putExtra("from", WebViewActivity.FROMDIAGNOSIS);
			
			// omit leaves tongue names out of the query and never attaches the photo.
			if(omit){
				String qtext = JsonUtil.makeDiagnosisInfo(gender, age, disease, symptom, selectedSymptoms,true);
				intent.putExtra("open_url", DIAGNOSISLINK + "&query="+ qtext+ "&uid="+ BaseConfigration.UID+"&id="+personId+"&timestamp="+System.currentTimeMillis());
			}else{
				String qtext = JsonUtil.makeDiagnosisInfo(gender, age, disease,
						symptom, selectedSymptoms, tongues, true);
				if(mTongueBitmap==null){
					intent.putExtra("open_url", DIAGNOSISLINK + "&query="+ qtext+
							"&uid="+ BaseConfigration.UID+"&id="+personId+"&timestamp="+System.currentTimeMillis());
				}else{
					// With a photo, the URL gains content_type=binary and the full-quality JPEG
					// bytes ride along as the "bytes" extra.
					intent.putExtra("open_url", DIAGNOSISLINK+ "&query="+ qtext+ 
							"&uid="+BaseConfigration.UID+"&id="+personId+"&content_type=binary&timestamp="+System.currentTimeMillis());
					try {
						ByteArrayOutputStream bout = new ByteArrayOutputStream();
						mTongueBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bout);
						byte[] bytes = bout.toByteArray();
						intent.putExtra("bytes", bytes);
						bout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			startActivity(intent);
			this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_diagnosis, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	 protected void onDestroy() {
		super.onDestroy();
		ZhongYiBangApplication.getInstance().removeActivities(this);
		BaseConfigration.DIAGONOSISRUNNING = false;
		// When newer symptom data was loaded during this session, the backed-up version and
		// symptom list are swapped in now that the diagnosis screen is gone.
		if(BaseConfigration.ISUPDATED){
			BaseConfigration.ISUPDATED = false;
			DataFactory.SYMPTOMDATAVERSION = DataFactory.BACKSYMPTOMDATAVERSION;
			DataFactory.SUPER_SYMPTOMS = DataFactory.BACKSUPER_SYMPTOMS;
		}
		selectedSymptoms.clear();
		selectedTongues.clear();
		System.gc();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same scene-by-scene path as the on-screen back button
		// instead of closing the activity directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCurrentDiagnosisView != null)
				mCurrentDiagnosisView.back();
			else
				finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void Login() {
		Intent intent = new Intent(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("from", LoginActivity.FROM_DIAGNOSIS);
		intent.putExtras(bundle);
		startActivity(intent);
		this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	public void EditMain(){
		Intent intent = new Intent(this,PersonalCenterEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("from",LoginActivity.FROM_DIAGNOSIS);
		intent.putExtras(bundle);
		startActivity(intent);
		this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	public void EditAssit(UserInfo userInfo){
		Intent intent = new Intent(this,PersonalCenterAssistEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("from",LoginActivity.FROM_DIAGNOSIS);
		if(userInfo!=null)
	    	 bundle.putParcelable("userinfo", userInfo);
		intent.putExtras(bundle);
		startActivity(intent);
		this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
		
	}
	
	public void setAge(String age) {
		this.age = age;
	}

	public String getAge() {
		return age;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getGender() {
		return gender;
	}

	public void setDisease(String d) {
		disease = d;
	}

	public String getDisease() {
		return disease;
	}

	/**
	 * The disease choice is forwarded to step 1's view. The activity's own disease field is set
	 * separately through setDisease.
	 */
	public void selectDisease(String d) {
		((DiagnosisViewStep1) mDiagnosisViewStep1).setDisease(d);
	}

	public void cancelDisease() {
		((DiagnosisViewStep1) mDiagnosisViewStep1).cancelDisease();
	}

	/**
	 * Age and gender are mirrored into the local fields, so getAge/getGender agree with the
	 * profile.
	 */
	public void setUserInfo(UserInfo userInfo){
		this.userInfo = userInfo;
		this.setAge(userInfo.getAge());
		this.setGender(userInfo.getGender());
	}
	
	public UserInfo getUserInfo(){
		return userInfo;
	}
	
	public void setSymptomname(String name) {
		this.symptomname = name;
	}

	public String getSymtomname() {
		return symptomname;
	}
	
	public SceneView getmCurrentDiagnosisView(){
		return this.mCurrentDiagnosisView;
	}
	
	/**
	 * Copies the names into the activity's own list, so the caller's list may change afterwards. A
	 * null argument keeps the previous selection.
	 */
	public void  setSelectedSymptoms(ArrayList<String> symptomsName){
		if(symptomsName!=null){
			this.selectedSymptoms.clear();
			for(String name:symptomsName){
				this.selectedSymptoms.add(name);
			}
		}
	}
	
	/**
	 * Returns the live list, so callers' edits affect what submit sends.
	 */
	public ArrayList<String> getSelectedSymptoms(){
		return this.selectedSymptoms;
	}
	
	//异步读取裁剪后图像完成的回调
	@Override
	public void onIOComplete(byte[] data,int requestCode){
		// A null result from compressImage clears any earlier photo, so submit falls back to the
		// URL without bytes.
		byte[] tmpdata = ZhongYiBangUtil.compressImage(data, 4, 100);
		if(tmpdata!=null) setmTongueBitmap(BitmapFactory.decodeByteArray(tmpdata, 0, tmpdata.length));
		else setmTongueBitmap(null);
		Handler hander = new Handler();
        // After 100 ms the wizard advances with caller 0, which follows the next view already
        // linked from the current scene.
        hander.postDelayed(new Runnable() {
            @Override
            public void run() {
                //切换到下一界面
            	next(0);
            }
        }, 100);
	}
	
	public void setTongues(String[] tongues){
		this.tongues = tongues;
	}

	/**
	 * 裁剪照片
	 * @param uri 对应需要裁剪图像的Uri，裁剪结果保存到imguri
	 */
	private void gotoCrop(Uri uri) {
		// The crop is fixed at 200x200 and written to imguri. The builder's intent is redirected
		// to the app's own ZhongYiBangCropImage activity.
		CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200,imguri);
		cropImage.setOutlineColor(0xFF03A9F4); // 亮蓝色
		cropImage.setSourceImage(uri);
		Intent cropIntent = cropImage.getIntent(DiagnosisActivity.this);
		cropIntent.setClass(this,ZhongYiBangCropImage.class);
		startActivityForResult(cropIntent,SYSTEM_CROP_REQUESTCODE);
	}

	public void setSelectedTongues(ArrayList<Tongue> tongues) {
		selectedTongues.clear();
		// Copies the entries, so later changes to the caller's list do not reach this one.
		for(Tongue tongue : tongues){
		    selectedTongues.add(tongue);
		}
	}
	
	public ArrayList<Tongue> getSelectedTongues(){
		return selectedTongues;
	}

}
