/*
 * Lets the user build a list of herbs with weights, shows them as removable chips wrapped into
 * rows, and submits the list for matching. Typing in the herb box sends a GET suggestion request,
 * and its reply fills a drop-down list. Picking an entry fills the box without a new lookup and
 * moves focus to the weight box. Herbs come from the PRESCRIPTIONDATA extra of the starting or a
 * new intent, or from the add button and the Enter key, and each change rebuilds every chip from
 * herbdata. Submit posts the herbs as numbered form fields while a progress animation runs, and
 * onSuccess and onFailure send the reply to a report page in WebViewActivity or to
 * ShiFangErrorActivity.
 */
package com.evrovan.zhongyibang.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.adapter.HerbSuggAdapter;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.ProgressBarAnimation;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ShiFangFormActivity extends ActionBarActivity implements AsyncNetWorkTask.Callback{

	/**
	 * Intent extra key holding a JSON array of objects with "herb" and "weight" string fields,
	 * read by refreshHerbData.
	 */
	public static final String PRESCRIPTIONDATA="prescriptionData";
	
	/**
	 * Request codes handed to AsyncNetWorkTask and passed back to onSuccess and onFailure, so
	 * suggestion replies can be told apart from match replies.
	 */
	private static final int SUGGREQUEST=0;
	private static final int MATCHREQUEST=1;

    /**
     * Base of the report page opened after a successful match; onSuccess appends match_id and uid
     * to it.
     */
    private static final String PRESCRPBELINK="http://tcm.example/shifang/prescription.php?mid="
            +BaseConfigration.MID+"&app=zyb&os=android&ver="+BaseConfigration.VERSION+"&id=";//处方报告
    /**
     * Match endpoint; the submit handler appends uid and posts the herb fields to it.
     */
    private static final String MATCHLINK="http://tcm.example/tcm/?mid="
            +BaseConfigration.MID+"&app=zyb&os=android&ver="+BaseConfigration.VERSION+"&op=match";
	/**
	 * Suggestion endpoint; the URL-encoded query text is appended to it.
	 */
	private static String SUGG="http://tcm.example/tcm_sugg?reqtype=shifang_suggestion&num=10&app=zyb&os=android&querystr=";

	/**
	 * Timeouts in milliseconds, set only on the match request.
	 */
	private static final int CONNECTTIMEOUT=10000;
	private static final int READTIMEOUT=60000;
	
	private RelativeLayout mInput1,mInput2;
	private Button mSubmit;
	private ImageButton mBackbtn,mAddbtn,mClearbtn;
	private WebView mWebView;
	private LinearLayout mPrescribeLayout;
	private RelativeLayout mProgressContainer;
	private EditText mEditText;
	private EditText mEditWeight;
	private InputMethodManager inputMethodManager;
	private ArrayList<String> herbsuggs;
	/**
	 * Herbs in chip order; addView() inserts new entries at index 0, so the newest comes first.
	 */
	private ArrayList<Herb> herbdata;
	private HerbSuggAdapter arrayAdapter;
	private ListView mListView;
	/**
	 * Width available for one chip row, taken on the first global layout or, if still zero, from
	 * the container's measured width in addView(herb, weight).
	 */
	private int mHerbwidth;
    private AnimationExecutor progressBarAnimationExecutor;
	
	private AsyncNetWorkTask matchTask;
	private AsyncNetWorkTask suggTask;
	
	/**
	 * Lets the global layout listener load the intent's herbs only once, on the first layout pass,
	 * when the container width is known.
	 */
	private boolean globalListen=false;
	private View mProgressBar;
	
	/**
	 * Row being filled with chips and the width used in it so far; both are reset whenever the
	 * chips are rebuilt.
	 */
	private LinearLayout currentLayout;
	private int currentWidth;
	

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shi_fang_form);
		ZhongYiBangApplication.getInstance().addActivities(this);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ZhongYiBangApplication)getApplication()).removeActivities(this);
		if(suggTask!=null){//取消之前的
			suggTask.setStopped(true);
		}
		if(matchTask!=null){
			matchTask.setStopped(true);
		}
        progressBarAnimationExecutor.stop();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init(){
		herbdata=new ArrayList<Herb>();
		mWebView=(WebView)this.findViewById(R.id.loading_container);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("file:///android_asset/html/loading.html"); 
		mProgressContainer=(RelativeLayout)this.findViewById(R.id.progress_container);
		mProgressBar=findViewById(R.id.progress_bar);
		mBackbtn=(ImageButton)findViewById(R.id.back);
		mBackbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                HashMap<String,String> attrs=new HashMap<String,String>();
                attrs.put("page","ShiFangFormActivity");
                MobClickAgentUtil.onEvent(ShiFangFormActivity.this,"back",attrs);
				ShiFangFormActivity.this.finish();
			}
		});
		mClearbtn=(ImageButton)findViewById(R.id.clearbtn);
		mClearbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEditText.setText("");
			}
		});
        // One executor is reused: submit stops and restarts it, and each match reply, match
        // failure and onDestroy stop it.
        progressBarAnimationExecutor=new AnimationExecutor(new ProgressBarAnimation(mWebView,mProgressContainer,mProgressBar,DeviceUtil.dip2px(100),(int)DeviceUtil.ScreenWidthInPixels- DeviceUtil.dip2px(30),500,70000));
		mSubmit=(Button)findViewById(R.id.submit);
		// Tag 1 marks a submit in progress so repeated taps are ignored; onResume resets it to 0.
		mSubmit.setTag(0);
		mSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if((Integer)mSubmit.getTag()==1){
					return;
				}
                MobClickAgentUtil.onEvent(ShiFangFormActivity.this,"shifangform_submit");
				mSubmit.setTag(1);
				mEditText.requestFocus();
				ShiFangFormActivity.this.inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				String postdata="";
				String tmp="";
				int i=0;
				int num=0;
				if(herbdata.size()>0){
					// Fields are numbered from 1 in reverse list order, so herbdata [A with "10",
					// B with "abc"] becomes h1=B&w1=0&h2=A&w2=10&; a weight that does not parse as
					// an int is sent as 0, and each name is URL-encoded.
					for(i=herbdata.size()-1;i>=0;--i){
						Herb herb=herbdata.get(i);
						String herbtxt=herb.getHerbName();
						String herbweight=herb.getHerbWeight();
						try{
							Integer.parseInt(herbweight);
						}catch(Exception ex){
							herbweight="0";
						}
						try {
							herbtxt=URLEncoder.encode(herbtxt,"utf-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
							herbtxt="";
						}
						num++;
						tmp="h"+num+"="+herbtxt+"&w"+num+"="+herbweight;
						postdata+=tmp+"&";
					}
				}else{
					// With no herbs nothing is sent.
					return;
				}
				// Any earlier match request is flagged stopped and the animation restarted before
				// the new POST starts.
				try {
					if(matchTask!=null){//取消之前的
						matchTask.setStopped(true);
					}
                    if(progressBarAnimationExecutor!=null){
                        progressBarAnimationExecutor.stop();
                    }
                    progressBarAnimationExecutor.executeNow();
					// MATCHREQUEST makes the reply reach the match branch of onSuccess.
					matchTask=new AsyncNetWorkTask(ShiFangFormActivity.this,MATCHLINK+"&uid="+BaseConfigration.UID,AsyncNetWorkTask.POST,MATCHREQUEST);
					matchTask.setPostData(postdata.getBytes("utf-8"));
					matchTask.setDoOutPut(true);
					matchTask.setConnectTimeOut(CONNECTTIMEOUT);
					matchTask.setReadTimeOut(READTIMEOUT);
					matchTask.execute();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		mInput1=(RelativeLayout)findViewById(R.id.input1);
		mInput2=(RelativeLayout)findViewById(R.id.input2);
		mAddbtn=(ImageButton)findViewById(R.id.add);
		mAddbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                MobClickAgentUtil.onEvent(ShiFangFormActivity.this,"shifangform_add");
				addView();
			}
		});
		mListView=(ListView)findViewById(R.id.listview);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mListView.setVisibility(View.GONE);
				// Tag "1" makes the TextWatcher skip the lookup that this setText would otherwise
				// trigger.
				mEditText.setTag("1");
				mEditText.setText(herbsuggs.get(position));
				mEditWeight.requestFocus();
			}

		});
		mEditWeight=(EditText)findViewById(R.id.editweight);
		mEditWeight.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The row looks selected only while its box has focus.
				mInput2.setSelected(hasFocus);
			}
		});
		mEditWeight.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed=false;
				// Enter on key-down adds the typed herb; other keys pass through unconsumed.
				if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_ENTER){
					addView();
					consumed=true;
				}
				return consumed;
			}
		});
		mEditText=(EditText)findViewById(R.id.editbox);
		// Tag "0" means the text was typed; any other value means the next change came from code
		// and must not start a lookup.
		mEditText.setTag("0");
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mInput1.setSelected(hasFocus);
			}
		});
		mEditText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed=false;
				if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_ENTER){
					addView();
					consumed=true;
				}
				return consumed;
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s!=null){
					String query=s.toString();
					query=query.trim();
					if("".equals(query)){
						// The add button looks selected only while the trimmed text is non-empty.
						mAddbtn.setSelected(false);
					}else{
						mAddbtn.setSelected(true);
					}
					// text set from a picked suggestion does not trigger a new lookup
					if(!"0".equals(mEditText.getTag())){
						mEditText.setTag("0");
						return;
					}
					if(suggTask!=null){//取消之前的
						suggTask.setStopped(true);
					}
					try {
						// Each typed change starts a new GET for the trimmed, encoded text, even
						// when it is empty; only the newest task is left unflagged.
						suggTask=new AsyncNetWorkTask(ShiFangFormActivity.this,SUGG+URLEncoder.encode(query, "utf-8"),AsyncNetWorkTask.GET,SUGGREQUEST);
						suggTask.execute();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mPrescribeLayout=(LinearLayout)findViewById(R.id.container);
		mPrescribeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if(!globalListen){
					globalListen=true;
					mHerbwidth=mPrescribeLayout.getWidth();
					// The intent's herbs are read now, when the container has a width for row
					// wrapping.
					refreshHerbData(ShiFangFormActivity.this.getIntent());
				}
			}
		});
		inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent clears both boxes and replaces the whole herb list with the one in its
		// extra.
		mEditText.setText("");
		mEditText.requestFocus();
		mEditWeight.setText("");
		refreshHerbData(intent);
		super.onNewIntent(intent);
	}
	
	/**
	 * Rebuilds herbdata and the chips from the intent's PRESCRIPTIONDATA, appending entries in
	 * array order. With no extra or an empty array the list ends empty and submit is hidden.
	 */
	private void refreshHerbData(Intent intent){
		mPrescribeLayout.removeAllViews();
		herbdata.clear();
		currentWidth=0;
		currentLayout=null;
		String prescribedata=null;
		Bundle data=intent.getExtras();
		if(data!=null){
			prescribedata=data.getString(PRESCRIPTIONDATA,null);
		}
		if(prescribedata!=null){
			JsonParser parser=new JsonParser();
			JsonElement jsonElement=parser.parse(prescribedata);
			JsonArray contents=jsonElement.getAsJsonArray();
			for(JsonElement e:contents){
				String herb=e.getAsJsonObject().get("herb").getAsString();
				String weight=e.getAsJsonObject().get("weight").getAsString();
				herbdata.add(new Herb(herb,weight));
				addView(herb,weight);
			}
		}
		if(herbdata.size()<=0){
			mSubmit.setVisibility(View.GONE);
		}else{
			if(!mSubmit.isShown()){
				mSubmit.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Adds the typed herb at the front of herbdata and redraws every chip so that row wrapping is
	 * recomputed. An empty herb box adds nothing but still gets focus back, and an empty weight
	 * shows no weight on the chip.
	 */
	private void addView(){
		String herb=mEditText.getText().toString();
		String weight=mEditWeight.getText().toString();
		if(herb!=null&&!"".equals(herb)){
			if(weight==null){
				weight="";
			}
			herbdata.add(0,new Herb(herb,weight));
			mSubmit.setVisibility(View.VISIBLE);
			mEditText.setText("");
			mEditWeight.setText("");
			mPrescribeLayout.removeAllViews();
			currentLayout=null;
			currentWidth=0;
			for(Herb e:herbdata){
				addView(e.getHerbName(),e.getHerbWeight());
			}
		}
		mEditText.requestFocus();
	}
	
	/**
	 * Inflates a full-width horizontal row with a 10 dp top margin and appends it to the container
	 * as currentLayout.
	 */
	private void addNewLayout(){
		currentLayout=(LinearLayout)LayoutInflater.from(this).inflate(R.layout.prescriberow, null);
		currentLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0,DeviceUtil.dip2px(10), 0, 0);
		currentLayout.setLayoutParams(params);
		mPrescribeLayout.addView(currentLayout);
	}
	
	/**
	 * Appends one chip to the current row, and opens a new row first when the chip would not fit.
	 */
	private void addView(String herb,String weight){
		String herbstr=herb;
		// Weight is shown as " <n>g" only when it parses as an int and is not "", "0" or "-1"; for
		// example "15" shows "Name 15g", while "abc" shows just the name.
		if(!"".equals(weight)&&!"0".equals(weight)&&!"-1".equals(weight)){
			try{
				Integer.parseInt(weight);
				herbstr+=" "+weight+"g";
			}catch(Exception ex){
			}
		}
		if(mHerbwidth==0){
			mHerbwidth = mPrescribeLayout.getMeasuredWidth();
		}
		if(currentLayout==null){
			addNewLayout();
		}
		LinearLayout herbLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.prescribeitem, mPrescribeLayout, false);
		TextView textView=(TextView)herbLayout.findViewById(R.id.prescribe_text);
		textView.setText(herbstr);
		ImageButton btn=(ImageButton)herbLayout.findViewById(R.id.prescribe_close);
		// The close button carries the herb name, so a delete removes only the first herbdata
		// entry with that name, even when several share it, and then redraws all chips.
		btn.setTag(herb);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String herb=(String)v.getTag();
                MobClickAgentUtil.onEvent(ShiFangFormActivity.this, "shifangform_delete");
				// The loop breaks right after remove, so the iterator never steps over the changed
				// list.
				for(Herb h:herbdata){
					if(herb.equals(h.getHerbName())){
						herbdata.remove(h);
						break;
					}
				}
				if(herbdata.size()<=0){
					mSubmit.setVisibility(View.GONE);
				}
				mPrescribeLayout.removeAllViews();
				currentLayout=null;
				currentWidth=0;
				for(Herb e:herbdata){
					addView(e.getHerbName(),e.getHerbWeight());
				}
			}
		});
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				DeviceUtil.dip2px(32));
    	params.setMargins(DeviceUtil.dip2px(10),0,0,0);
    	herbLayout.setLayoutParams(params);
    	// The chip is measured with unlimited width and an exact 32 dp height, so its width is
    	// known before layout.
    	herbLayout.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
    			View.MeasureSpec.makeMeasureSpec(DeviceUtil.dip2px(32),View.MeasureSpec.EXACTLY));
    	// Each chip takes its width plus the 10 dp left margin. With a 1000 px row, 850 px used, a
    	// 20 px margin and a 150 px chip, 850+20+150=1020 is not below 1000, so a new row opens
    	// and currentWidth becomes 170.
    	int measuredwidth=herbLayout.getMeasuredWidth();
    	// start a new row when the item does not fit into the current one
    	if((currentWidth+DeviceUtil.dip2px(10)+measuredwidth)>=mHerbwidth){
    		addNewLayout();
			currentWidth=0;
    	}
    	currentLayout.addView(herbLayout);
    	currentWidth+=DeviceUtil.dip2px(10)+measuredwidth;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume creates a fresh suggestion list and adapter and clears the submit tag.
        herbsuggs=new ArrayList<String>();
        mSubmit.setTag(0);
        arrayAdapter=new HerbSuggAdapter(ShiFangFormActivity.this,herbsuggs);
        mListView.setAdapter(arrayAdapter);
        MobClickAgentUtil.onResume(this);
    }


    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_shi_fang_form, menu);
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
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		if(requestcode==SUGGREQUEST){
			// Old suggestions are cleared first. A reply with an empty body, a code other than
			// "ok" or a body that is not the expected JSON hides the list.
			herbsuggs.clear();
			try {
				String contentData=new String(data, "utf-8");
				if(contentData!=null&&!"".equals(contentData)){
					JsonParser parser=new JsonParser();
					JsonElement jsonElement=parser.parse(contentData);
					JsonObject obj=jsonElement.getAsJsonObject();
					String code=obj.get("code").getAsString();
					if("ok".equals(code)){
						JsonArray contents=obj.get("content").getAsJsonArray();
						for(JsonElement e:contents){
							String sugg=e.getAsJsonObject().get("keyword").getAsString();
							herbsuggs.add(sugg);
						}
					}
				}
				if(herbsuggs.size()>0){
					// The adapter is refreshed only when suggestions exist; otherwise the list is
					// hidden.
					arrayAdapter.notifyDataSetChanged();
					mListView.setVisibility(View.VISIBLE);
				}else{
					mListView.setVisibility(View.GONE);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				mListView.setVisibility(View.GONE);
			}
		}else if(requestcode==MATCHREQUEST){
            // For a match reply, the progress animation is stopped first. An empty body, a code
            // other than "ok", a reply that is not the expected JSON or a decoding failure opens
            // the error screen.
            progressBarAnimationExecutor.stop();
			try {
				String contentData=new String(data, "utf-8");
				if(contentData!=null&&!"".equals(contentData)){
					JsonParser parser=new JsonParser();
					JsonElement jsonElement=parser.parse(contentData);
					JsonObject obj=jsonElement.getAsJsonObject();
					String code=obj.get("code").getAsString();
					if("ok".equals(code)){
						String match_id=obj.get("match_id").getAsString();
						Intent intent=new Intent(this,WebViewActivity.class);
						// match_id from the reply selects the report page, which opens in
						// WebViewActivity with the uid appended.
						intent.putExtra("open_url",PRESCRPBELINK+match_id+"&uid="+BaseConfigration.UID);
						startActivity(intent);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}else{
						gotoError();
					}
				}else{
					gotoError();
				}
			} catch (UnsupportedEncodingException e) {
                gotoError();
			} catch (RuntimeException e) {
				gotoError();
			}
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {
		if(requestcode==MATCHREQUEST){
            progressBarAnimationExecutor.stop();
			gotoError();
		}
	}
	
	/**
	 * Opens ShiFangErrorActivity with the forward transition, without finishing this activity.
	 */
	private void gotoError(){
		Intent intent=new Intent(this,ShiFangErrorActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * Name and weight pair; the weight stays as the entered text and is checked as an int only
	 * when shown or sent.
	 */
	private static class Herb{
		
		private String herbName;
		private String herbWeight;
		
		public Herb(String herbName,String herbWeight){
			this.herbName=herbName;
			this.herbWeight=herbWeight;
		}

		public String getHerbName() {
			return herbName;
		}

		public String getHerbWeight() {
			return herbWeight;
		}
		
	};
	
}
