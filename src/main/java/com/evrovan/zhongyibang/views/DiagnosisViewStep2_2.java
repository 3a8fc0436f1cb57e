/*
 * Second part of the symptom step: it asks the server, for the chosen symptom or disease, for
 * groups of sub-symptoms and tongue options, and lets the user toggle sub-symptoms before moving
 * on. show resets state and starts an AsyncNetWorkTask. The view slides in only from the reply
 * paths, which also stop the previous scene's loading circle. When the reply holds no content or
 * no groups, isNext is set and the step advances at once; lastCallback later passes back through
 * it. next hands the selected sub-symptoms and parsed tongues to the activity.
 */
package com.evrovan.zhongyibang.views;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.DiagnosisActivity;
import com.evrovan.zhongyibang.anims.Animation;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.InAnimation;
import com.evrovan.zhongyibang.anims.OutAnimation;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.Tongue;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DiagnosisViewStep2_2 extends SceneView implements Animation.AnimationCallBack,AsyncNetWorkTask.Callback {

	/**
	 * Base addresses for a symptom query and a disease query; show appends the user id, data
	 * version and an encoded query to one of them.
	 */
	private static String MAIN_TAG="http://herbs.example/tcm/?mid="+
			BaseConfigration.MID+"&ver="+BaseConfigration.VERSION+"&op=zyb_main_tag&app=zyb&os=android"; 
	
	private static String DISEASE="http://herbs.example/tcm/?mid="+
			BaseConfigration.MID+"&ver="+BaseConfigration.VERSION+"&op=zyb_disease_tag&app=zyb&os=android";

	protected DiagnosisActivity activity;
	private View inflatedView;
	private Button mEditTagDisease;
	private Button next;
	private LinearLayout mSubsymtomDescription;
	private TextView mTagDiseaseView;
	private LinearLayout mGroupedSubsymptoms;
	private AsyncNetWorkTask subsymptomTask;
	private boolean isShown = false;
	private ArrayList<String> selectedSubsymptoms = new ArrayList<String>();
	/**
	 * One inner list per entry of the reply's tags array, in reply order; showSubSymptoms lays
	 * each out as rows of three buttons.
	 */
	private ArrayList<ArrayList<String>> groupedSubsymptoms=new ArrayList<ArrayList<String>>();
	/**
	 * Gates the next button; it turns true on a selection and false when the last selection is
	 * removed.
	 */
	private boolean mNextSwitch=false;
	/**
	 * Set when the slide-in completes (code 0) and cleared after the slide-out (code 1), so hide
	 * slides out only a view that finished sliding in.
	 */
	private boolean isLoaded;
	/**
	 * True when the reply left nothing to choose and the step advanced without being shown.
	 */
	private boolean isNext=false;
	private ArrayList<Tongue> tongues=new ArrayList<Tongue>();
	
	public DiagnosisViewStep2_2(DiagnosisActivity activity) {
		this.activity=activity;
	}
	

	@Override
	public void back() {
		if (!activity.getAnimating()) {
			mNextSwitch=false;
			isShown=false;
			// Stopping the pending request keeps a late reply from filling or sliding in a step
			// the user has left.
			if(subsymptomTask!=null)
				subsymptomTask.setStopped(true);
			selectedSubsymptoms.clear();
			groupedSubsymptoms.clear();
			tongues.clear();
			activity.setDisease(null);
			if (next.isSelected()) {
				next.setSelected(false);
			}
			mGroupedSubsymptoms.removeAllViews();
			activity.back();
		}
	}
 
	@Override
	public void next() {
		if (!activity.getAnimating()&&activited) {
			activited=false;
			// Stopping the task first means a reply arriving after this call can't rebuild the
			// step.
			if(subsymptomTask!=null)
				subsymptomTask.setStopped(true);
			activity.setSelectedSymptoms(selectedSubsymptoms);
			activity.setSelectedTongues(tongues);
			activity.next(0);
		}
	}

	@Override
	public void show() {
		activited = true;
		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.step2_2)).inflate();
			inflatedView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			mEditTagDisease = (Button) inflatedView.findViewById(R.id.editTagDisease);
			mEditTagDisease.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "diagnosis_self_edit");
					back();
				}
			});
			// Description header, inflated without a parent and re-added as the first child on
			// each showSubSymptoms.
			mSubsymtomDescription = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.subsymptom_descript, null, false);
			next = (Button) inflatedView.findViewById(R.id.next);
			next.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "diagnosis_next");
					if (mNextSwitch) {
						next();
					}
				}
			});
			mTagDiseaseView = (TextView) inflatedView.findViewById(R.id.tag_disease);
			mGroupedSubsymptoms = (LinearLayout) inflatedView.findViewById(R.id.groupsubsymptoms);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedView.getLayoutParams();
			params.setMargins((int) DeviceUtil.ScreenWidthInPixels, 0, -(int) DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();
		}
		// Each show starts from empty lists and drops any request still running from an earlier
		// show.
		mNextSwitch = false;
		isNext=false;
		isLoaded=false;
		selectedSubsymptoms.clear();
		groupedSubsymptoms.clear();
		tongues.clear();
		if (subsymptomTask != null) {
			subsymptomTask.setStopped(true);
			subsymptomTask = null;
		}
		// A symptom name takes precedence over a disease, and an empty string counts as unset. If
		// neither is set, no request is made and the view does not slide in.
		if(activity.getSymtomname()!=null&&!"".equals(activity.getSymtomname())){
			mTagDiseaseView.setText(activity.getSymtomname());
			subsymptomTask = new AsyncNetWorkTask(this, MAIN_TAG +
					"&uid="+BaseConfigration.UID+"&dataversion="+DataFactory.SYMPTOMDATAVERSION+
					"&query=" + getParam(activity.getSymtomname(), 
							activity.getAge(), activity.getGender()));
		}else if (activity.getDisease()!=null&&!"".equals(activity.getDisease())) {
			mTagDiseaseView.setText(activity.getDisease());
			subsymptomTask = new AsyncNetWorkTask(this, DISEASE +
					"&uid="+BaseConfigration.UID+"&dataversion="+DataFactory.SYMPTOMDATAVERSION+
					"&query=" + getParam(activity.getDisease(), 
							activity.getAge(), activity.getGender()));
		}
		if(subsymptomTask!=null)
			subsymptomTask.execute();
	}
	

	// 显示组合症候信息
	private void showSubSymptoms() {
		mGroupedSubsymptoms.removeAllViews();
		mGroupedSubsymptoms.addView(mSubsymtomDescription);
		/** 动态显示后台计算的组合症状信息 */
		for (ArrayList<String> subsymtoms : groupedSubsymptoms) {
			int index = 0;
			LinearLayout mSubSymptom = null;
			Button mBtn = null;
			for (final String subsymptom : subsymtoms) {
				// Every third name starts a new row, and names take the row's three buttons in
				// turn. With five names, names 1 to 3 fill row one and names 4 and 5 take the
				// first two buttons of row two, leaving its third button as inflated.
				if (index % 3 == 0) {
					mSubSymptom = (LinearLayout) LayoutInflater.from(activity)
							.inflate(R.layout.subsymptom, mGroupedSubsymptoms, false);
					mGroupedSubsymptoms.addView(mSubSymptom);
					mBtn = (Button) mSubSymptom.findViewById(R.id.symptom1);
				} else if (index % 3 == 1){
					mBtn = (Button) mSubSymptom.findViewById(R.id.symptom2);
				}else if (index % 3 == 2) {
					mBtn = (Button) mSubSymptom.findViewById(R.id.symptom3);
				}
				mBtn.setVisibility(View.VISIBLE);
				mBtn.setText(subsymptom);
				final Button finalMBtn = mBtn;
				mBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggling keeps selectedSubsymptoms and the next button in step: any
						// selection enables next, removing the last one disables it. A name listed
						// in two groups can be added twice, and remove drops one copy at a time.
						if (finalMBtn.isSelected()) {							
							MobClickAgentUtil.onEvent(activity, "diagnosis_subsymptom_cancel");
							finalMBtn.setSelected(false);
							selectedSubsymptoms.remove(subsymptom);
							if (selectedSubsymptoms.size() <= 0) {
								mNextSwitch = false;
								if (next.isSelected()) {
									next.setSelected(false);
								}
							}
						} else {
							finalMBtn.setSelected(true);
							mNextSwitch = true;
							MobClickAgentUtil.onEvent(activity, "diagnosis_subsymptom_selected");
							selectedSubsymptoms.add(subsymptom);
							if (!next.isSelected()) {
								next.setSelected(true);
							}
						}
					}
				});
				index++;
			}
			LinearLayout mDelimit = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.symptomdelimit, mGroupedSubsymptoms, false);
			mDelimit.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			mGroupedSubsymptoms.addView(mDelimit);
		}
		// Once every group is shown, the view slides in once.
		activity.setAnimating(true);
		getLastView().cancelLoadingAnim();
		AnimationExecutor executor=new AnimationExecutor(new InAnimation((RelativeLayout)inflatedView,(int)DeviceUtil.ScreenWidthInPixels,Animation.INTERVAL,Animation.STEP,this,0));
		executor.execute();
	}

	@Override
	public void hide() {
		// A skipped step, or one that never finished sliding in, has nothing on screen to slide
		// out, so the previous scene is reactivated directly.
		if(!isNext&&isLoaded){
			activity.setAnimating(true);
			AnimationExecutor executor=new AnimationExecutor(new OutAnimation((RelativeLayout)inflatedView,(int)DeviceUtil.ScreenWidthInPixels,Animation.INTERVAL,Animation.STEP,this,1));
			executor.execute();
		}else {
			if (getLastView()!=null) {
				getLastView().setActivited(true);
			}
		}
	}

	@Override
	public void completeCallback(int requestcode) {
		activity.setAnimating(false);
		if(requestcode==1&&getLastView()!=null){
			getLastView().setActivited(true);
			isLoaded=false;
		}else if (requestcode==0) {
			isLoaded=true;
		}
	}

	@Override
	public void onSuccess(byte[] ret, int requestcode) {
		try {			
			// Expected reply: an object with code; when it is ok, content holds tags, an array of
			// groups each made of objects with a names string, and tongue, an object from tongue
			// type to an array of attribute strings.
			String jsonStr=new String(ret,"utf-8");
			JsonParser parser=new JsonParser();
			JsonObject obj=parser.parse(jsonStr).getAsJsonObject();
			String code=obj.get("code").getAsString();
			if("ok".equals(code)){
				// Without content there is nothing to ask, so the loading circle is stopped and
				// the step advances at once.
				if (obj.get("content")==null) {
					isNext=true;
					getLastView().cancelLoadingAnim();
					next();
					return;
				}
				obj=obj.get("content").getAsJsonObject();
				JsonArray array=obj.get("tags").getAsJsonArray();
				// Tongues are parsed before the tags check, so a skipped step still hands them to
				// the activity in next.
				obj=obj.get("tongue").getAsJsonObject();
				for(Map.Entry<String, JsonElement> entry:obj.entrySet()){
					addTongues(entry.getKey(), entry.getValue());
				}
				if (array.size()>0) {
					for( JsonElement element :array){
						JsonArray subarray=element.getAsJsonArray();
						ArrayList<String> subSymptoms=new ArrayList<String>();
						for(JsonElement ele :subarray){
							JsonObject n=ele.getAsJsonObject();
							String name=n.get("names").getAsString();
							subSymptoms.add(name);
						}
						groupedSubsymptoms.add(subSymptoms);
					}
					showSubSymptoms();
					
				}else {
					isNext=true;
					getLastView().cancelLoadingAnim();
					next();
				}
			}else {
				// Any code other than ok stops the loading circle and slides the step in without
				// groups.
				getLastView().cancelLoadingAnim();
				activity.setAnimating(true);
				AnimationExecutor executor=new AnimationExecutor(new InAnimation((RelativeLayout)inflatedView,(int)DeviceUtil.ScreenWidthInPixels,Animation.INTERVAL,Animation.STEP,this,0));
				executor.execute();
			}
		} catch (UnsupportedEncodingException e) {
			getLastView().cancelLoadingAnim();
			e.printStackTrace();
		}catch (JsonSyntaxException e) {
			getLastView().cancelLoadingAnim();
			e.printStackTrace();
			// as for an error code, the empty step slides in so it can be left with back
			activity.setAnimating(true);
			AnimationExecutor executor=new AnimationExecutor(new InAnimation((RelativeLayout)inflatedView,(int)DeviceUtil.ScreenWidthInPixels,Animation.INTERVAL,Animation.STEP,this,0));
			executor.execute();
		}
	}
	
	/**
	 * Builds one Tongue per tongue type, starting with a normal entry, then adds each attribute
	 * whose picture is found in DataFactory.TONGUEMAPS for that type. Each attribute X is tried as
	 * X苔, then X舌, then X alone, and the first hit is added under that key. Attributes with no hit
	 * are dropped.
	 */
	private void addTongues(String type,JsonElement element){
		Tongue tongue =new Tongue("选择"+type, type);
		tongue.addTongueattr("正常", R.drawable.normal);
		JsonArray array=element.getAsJsonArray();
		HashMap<String, Integer> tonguemaps=DataFactory.TONGUEMAPS.get(type);
		for(JsonElement ele :array){
			String attr=ele.getAsString();
			Integer drawbleId;
			drawbleId=tonguemaps.get(attr+"苔");
			if (drawbleId!=null) {
				tongue.addTongueattr(attr+"苔", drawbleId);
				continue;
			}
			drawbleId=tonguemaps.get(attr+"舌");
			if (drawbleId!=null) {
				tongue.addTongueattr(attr+"舌", drawbleId);
				continue;
			}
			drawbleId=tonguemaps.get(attr);
			if (drawbleId!=null) {
				tongue.addTongueattr(attr, drawbleId);
			}
		}
		tongues.add(tongue);
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		// A failed request still stops the loading circle and slides the step in, empty.
		getLastView().cancelLoadingAnim();
		activity.setAnimating(true);
		AnimationExecutor executor=new AnimationExecutor(new InAnimation((RelativeLayout)inflatedView,(int)DeviceUtil.ScreenWidthInPixels,Animation.INTERVAL,Animation.STEP,this,0));
		executor.execute();
	}
	
	@Override
	public void lastCallback() {
		super.lastCallback();
		// When the step was skipped, this passes straight on through back, so the user never lands
		// on the empty step.
		if (isNext) {
			back();
		}
	} 
	
	   /**
	    * 将请求参数编码
	    */
		private String getParam(String name, String age, String gender) {
			// Null values become empty, the rest are escaped, then the JSON object is URL-encoded
			// as one query value. For name a"b, age 30 and sex 1 the text before encoding is
			// {"name":"a\"b","age":"30","sex":"1"}. On an encoding failure the result is an empty
			// string.
			try {
				name = name == null ? "" : escapeJson(name);
				age = age == null ? "" : escapeJson(age);
				gender = gender == null ? "" : escapeJson(gender);
				return URLEncoder.encode("{\"name\":\"" + name + "\",\"age\":\"" + age
						+ "\",\"sex\":\"" + gender + "\"" + "}", "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return "";
		}

		// Escapes backslashes and quotes so a value stays inside its JSON string
		private static String escapeJson(String value) {
			// Backslashes are doubled before quotes are escaped; in the other order the backslash
			// added before each quote would be doubled too.
			return value.replace("\\", "\\\\").replace("\"", "\\\"");
		}
}
