/*
 * Drives the first part of the symptom step: a left column of body positions and a right column of
 * the symptoms under the highlighted position, which slides in from the right. show fills both
 * columns from DataFactory for the current gender, with position 0 highlighted. Tapping a position
 * refills the right column through afterSelect. Tapping a symptom stores its name and calls next,
 * which shows a spinning loading circle and hands the name to the activity. Slides set the
 * activity's animating flag, and back and next do nothing until completeCallback clears it.
 */
package com.evrovan.zhongyibang.views;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.DiagnosisActivity;
import com.evrovan.zhongyibang.anims.Animation;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.InAnimation;
import com.evrovan.zhongyibang.anims.OutAnimation;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.SuperSymptom;
import com.evrovan.zhongyibang.models.SymptomPos;
import com.evrovan.zhongyibang.models.UserInfo;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.util.ArrayList;

public class DiagnosisViewStep2_1  extends  SceneView implements Animation.AnimationCallBack{
	
	protected DiagnosisActivity activity;
    private View inflatedView;
    private ImageView mLoadingCircle;
    private RelativeLayout currentSelect;
    private LinearLayout mLeftContainer;
    private LinearLayout mRightContainer;
    private String symtomname;
    private String symtompos;
    /**
     * Right-column rows stored by the first fill in show and reused by index when another position
     * is picked.
     */
    private ArrayList<LinearLayout> recycledContainers=new ArrayList<LinearLayout>();
    private FrameLayout mLoadingContainer;
    private String gender;
    private android.view.animation.Animation anim_rotate;
    
    public DiagnosisViewStep2_1(DiagnosisActivity activity) {
    	this.activity=activity;
    }

    @Override
    public void back(){
    	// Ignored while a slide runs; clearing the name keeps an old symptom from reaching the
    	// activity.
    	if (!activity.getAnimating()) {
    		cancelLoadingAnim();
    		activity.setSymptomname(null);
    		activity.back();
		}
    }
    
    
    @Override
    public void next(){
    	// activited is set in show and cleared here, so repeated taps advance only once per
    	// showing; the loading circle stays up until cancelLoadingAnim.
    	if (!activity.getAnimating()&&activited) {
    		activited=false;
    		showLoadingAnim();
    		activity.setSymptomname(symtomname);
    		activity.next(0);
		}
    }
    
    /**
     * Taps on the row already highlighted change nothing; otherwise the highlight moves and the
     * right column is refilled in recycle mode.
     */
    private void afterSelect(final RelativeLayout select,int index){
    	if (select!=currentSelect) {
    		currentSelect.setSelected(false);
    		currentSelect=select;
    		currentSelect.setSelected(true);
    		mRightContainer.removeAllViews();
    		SymptomPos symptom=DataFactory.getSymptomPos(gender).get(index);
    		for(int i=0;i<symptom.getSuperSymptoms().size();i++)
    			addRightItems(index,i,symptom.getSuperSymptoms().get(i).getName(), true);
    	}
    	
    }
    
    
    /**
     * In recycle mode a stored row is reused while index is below recycledContainers' size, else a
     * fresh row is inflated but not stored; otherwise a fresh row is inflated and stored. With 3
     * stored rows and 5 symptoms, rows 0 to 2 are reused and rows 3 and 4 are new. Reuse works
     * because afterSelect removes every row from mRightContainer first, and the click listener is
     * replaced, so a reused row reports its new name.
     */
    private void addRightItems(int parentIndex,int index,final String name,boolean isRecycle){
    	LinearLayout container;
    	if (isRecycle) {
    		if(index<recycledContainers.size())
        		container=recycledContainers.get(index);
        	else 
        		container=(LinearLayout)LayoutInflater.from(activity)
    				.inflate(R.layout.diagnosis_step2_1_item_right, mRightContainer, false);
		} else {
			container = (LinearLayout) LayoutInflater.from(activity)
					.inflate(R.layout.diagnosis_step2_1_item_right,
							mRightContainer, false);
			recycledContainers.add(container);
		}
    	
    	TextView textView=(TextView)container.findViewById(R.id.step2_1_title);
    	textView.setText(name);
    	container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(activity, "diagnosis_symptom");
				symtomname=name;
				next();
			}
		});
    	mRightContainer.addView(container);
    }
    
    
    @Override
	public void show() {
    	activited=true;
    	if (inflatedView==null) {
    		inflatedView=((ViewStub) activity.findViewById(R.id.step2_1)).inflate();
			// Consuming every touch keeps taps from reaching the views beneath this scene.
			inflatedView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			mLoadingContainer=(FrameLayout)inflatedView.findViewById(R.id.diagnosis_loading_container);
			mLoadingCircle=(ImageView)inflatedView.findViewById(R.id.loading_circle);
			// One turn, 0 to 359 degrees about the circle's centre, every 400 ms, repeated without
			// end.
			anim_rotate=new RotateAnimation(0.0f, 359.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,0.5f);
			anim_rotate.setDuration(400L);
			anim_rotate.setRepeatCount(RotateAnimation.INFINITE);
			mLoadingCircle.setAnimation(anim_rotate);
			mLeftContainer=(LinearLayout)inflatedView.findViewById(R.id.step2_1_left_container);
			mRightContainer=(LinearLayout)inflatedView.findViewById(R.id.step2_1_right_container);    		
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) inflatedView.getLayoutParams();
			// A left margin of one screen width with a matching negative right margin places the
			// view just off the right edge, where the slide-in starts.
			params.setMargins((int)DeviceUtil.ScreenWidthInPixels, 0, -(int)DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout(); 
		}
    	// Both columns are rebuilt on each show because the gender, and so the position list, may
    	// have changed.
    	mLeftContainer.removeAllViews();
    	mRightContainer.removeAllViews();
    	currentSelect=null;
    	// Gender comes from the picked member, else from the form. An empty gender falls back
    	// to "0".
			UserInfo userInfo = activity.getUserInfo();
			if (userInfo != null)
				gender = userInfo.getGender();
			else
				gender = activity.getGender();
		if("".equals(gender))
			gender="0";
    	for(int i=0;i<DataFactory.getSymptomPos(gender).size();i++){
    		SymptomPos symptom=DataFactory.getSymptomPos(gender).get(i);
    		final RelativeLayout select=(RelativeLayout)LayoutInflater.from(activity).inflate(R.layout.diagnosis_step2_1_item, mLeftContainer, false);
    		ImageView imageView=(ImageView)select.findViewById(R.id.icon);
    		imageView.setImageResource(symptom.getDrawableId(gender));
    		TextView textView=(TextView)select.findViewById(R.id.item_left_title);
    		textView.setText(symptom.getName());
    		if(i==0){
        		select.setSelected(true);
        		currentSelect=select;
        	}
    		mLeftContainer.addView(select);
    		final int index=i;
    		select.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					afterSelect(select,index);
				}
			});
    	}
    	// The first fill uses non-recycle mode, which stores each row in recycledContainers.
    	SymptomPos symptom=DataFactory.getSymptomPos(gender).get(0);
    	for(int i=0;i<symptom.getSuperSymptoms().size();i++)
			addRightItems(0,i,symptom.getSuperSymptoms().get(i).getName(), false);
		activity.setAnimating(true);
    	// 0 is the request code completeCallback receives for a slide-in; hide passes 1.
    	AnimationExecutor executor=new AnimationExecutor(new InAnimation((RelativeLayout)inflatedView,(int)DeviceUtil.ScreenWidthInPixels,Animation.INTERVAL,Animation.STEP,this,0));
		executor.execute();
	}

	@Override
	public void hide() {
		activity.setAnimating(true);
		AnimationExecutor executor=new AnimationExecutor(new OutAnimation((RelativeLayout)inflatedView,(int)DeviceUtil.ScreenWidthInPixels,Animation.INTERVAL,Animation.STEP,this,1));
		executor.execute();
	}

	private void showLoadingAnim() {		
		mLoadingContainer.setVisibility(View.VISIBLE);
		anim_rotate.start();
	}
	
	@Override
	public void cancelLoadingAnim() {
		mLoadingContainer.setVisibility(View.GONE);
		// reset clears the animation's progress and cancel stops it, leaving the circle hidden
		// until showLoadingAnim.
		anim_rotate.reset();
		anim_rotate.cancel();
	}
	
	@Override
	public void completeCallback(int requestcode) {
		activity.setAnimating(false);
		// Only after a slide-out does the previous scene get activited back, so it accepts next
		// again.
		if (requestcode==1&&getLastView()!=null) {
			getLastView().setActivited(true);
		}
	}

}
