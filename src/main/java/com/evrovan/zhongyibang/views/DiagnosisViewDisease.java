/*
 * Lets the user pick a disease name: each non-empty change in the search box starts a suggestion
 * request, the JSON reply fills an adapter-backed list, and tapping an item or cancel reports the
 * choice or cancellation to DiagnosisActivity and then leaves through back(). The layout is
 * inflated from a ViewStub on the first show and reused after that. show and hide slide the panel
 * in and out and set the activity's animating flag, which completeCallback clears; back ignores
 * presses while the flag is set.
 */
package com.evrovan.zhongyibang.views;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.DiagnosisActivity;
import com.evrovan.zhongyibang.adapter.DiseaseSuggAdapter;
import com.evrovan.zhongyibang.anims.Animation;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.InAnimation;
import com.evrovan.zhongyibang.anims.OutAnimation;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 疾病名称搜索与联想选择
 */
public class DiagnosisViewDisease extends SceneView implements AsyncNetWorkTask.Callback, Animation.AnimationCallBack {
	/**
	 * The URL-encoded query text is appended to this base for each request.
	 */
	private static String DISEASESUGG = "http://tcm.example/tcm_sugg?reqtype=zyb_disease_suggestion&app=zyb&os=android&querystr=";

	private Button mCancel;
	private View inflatedView;
	private ListView mSuggList;
	private EditText mSearchQuery;

	protected DiagnosisActivity activity;

	private InputMethodManager imm;

	/**
	 * The adapter holds this same list, which is cleared and refilled in place, so
	 * notifyDataSetChanged is enough to show new suggestions.
	 */
	private ArrayList<String> diseaseData;

	/**
	 * The latest suggestion request; the previous one is marked stopped before a new one is
	 * created.
	 */
	private AsyncNetWorkTask suggTask;

	private String diseaseName;

	private DiseaseSuggAdapter diseaseSuggAdapter;

	public DiagnosisViewDisease(DiagnosisActivity activity) {
		this.activity = activity;
		diseaseData = new ArrayList<String>();
		diseaseSuggAdapter = new DiseaseSuggAdapter(activity, diseaseData);
		imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	}

	@Override
	public void show() {
		activited = true;
		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.step_disease)).inflate();
			// Returning true consumes touches that land on the panel itself, so they are not
			// passed on to the views behind it.
			inflatedView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			mSuggList = (ListView) inflatedView.findViewById(R.id.suggestion);
			mSuggList.setAdapter(diseaseSuggAdapter);
			mSuggList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MobClickAgentUtil.onEvent(activity, "diagnosis_disease_sugg_select");
					diseaseName = diseaseSuggAdapter.getItem(position);
					selectDisease();
				}
			});
			mCancel = (Button) inflatedView.findViewById(R.id.cancel);
			mCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "diagnosis_disease_sugg_cancel");
					// Clearing the text fires onTextChanged, but an empty query returns early, so
					// no request starts.
					mSearchQuery.setText("");
					mSuggList.setVisibility(View.GONE);
					cancelDisease();
				}
			});
			mSearchQuery = (EditText) inflatedView.findViewById(R.id.searchquery);
			mSearchQuery.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Consuming Enter on key down means the key does nothing in the search box.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
						return true;
					}
					return false;
				}
			});
			mSearchQuery.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s == null)
						return;
					String query = s.toString().trim();
					// Whitespace-only text is ignored after trim and leaves the list as it was.
					if ("".equals(query))
						return;
					if (suggTask != null)
						suggTask.setStopped(true);
					try {
						// The list stays hidden while a request runs and reappears only when a
						// reply carries at least one keyword.
						mSuggList.setVisibility(View.GONE);
						// The query is encoded as UTF-8 form data, e.g. "a b" becomes "a+b".
						suggTask = new AsyncNetWorkTask(DiagnosisViewDisease.this, DISEASESUGG + URLEncoder.encode(query, "utf-8"));
						suggTask.execute();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedView.getLayoutParams();
			// A left margin of one screen width with a matching negative right margin places the
			// panel just off the right edge, the start position for the slide-in.
			params.setMargins((int) DeviceUtil.ScreenWidthInPixels, 0, -(int) DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();
		}
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new InAnimation((RelativeLayout) inflatedView, (int) DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL, Animation.STEP, this, 0));
		executor.execute();
		// Drops suggestions left from an earlier visit to this scene.
		diseaseData.clear();
	}

	@Override
	public void hide() {
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new OutAnimation((RelativeLayout) inflatedView, (int) DeviceUtil.ScreenWidthInPixels, Animation.INTERVAL, Animation.STEP, this, 1));
		executor.execute();
	}

	@Override
	public void back() {
		// Ignored during an animation so the scene cannot be left twice at once.
		if (activity.getAnimating())
			return;
		// Stops the pending request, empties the list and search box and hides the keyboard before
		// handing control to the activity.
		if (suggTask != null) {
			suggTask.setStopped(true);
		}
		if (mSuggList.isShown()) {
			mSuggList.setVisibility(View.GONE);
		}
		diseaseData.clear();
		mSearchQuery.setText("");
		imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
		activity.back();
	}

	@Override
	public void next() {

	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// Expects a UTF-8 JSON object whose code is "ok" and whose content is an array of objects
		// with a keyword, e.g. {"code":"ok","content":[{"keyword":"x"}]} gives the list ["x"]; any
		// other code leaves the list hidden.
		try {
			diseaseData.clear();
			String jsonData = new String(data, "utf-8");
			JsonParser jsonParser = new JsonParser();
			JsonElement jsonElement = jsonParser.parse(jsonData);
			JsonObject obj = jsonElement.getAsJsonObject();
			String code = obj.get("code").getAsString();
			if ("ok".equals(code)) {
				JsonArray array = obj.get("content").getAsJsonArray();
				for (JsonElement element : array) {
					String keyword = element.getAsJsonObject().get("keyword").getAsString();
					diseaseData.add(keyword);
				}
				if (diseaseData.size() > 0) {
					diseaseSuggAdapter.notifyDataSetChanged();
					mSuggList.setVisibility(View.VISIBLE);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			// an empty body or an error object without code or content
			e.printStackTrace();
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {

	}

	@Override
	public void completeCallback(int requestCode) {
		// Every finished animation clears the animating flag; for request code 1, the code hide
		// passes, the previous scene is marked active again.
		activity.setAnimating(false);
		if (requestCode == 1) {
			if (getLastView() != null)
				getLastView().setActivited(true);
		}
	}

	private void selectDisease() {
		// back() then clears the search state and returns to the previous scene.
		activity.selectDisease(diseaseName);
		back();
	}

	private void cancelDisease() {
		activity.cancelDisease();
		back();
	}

}
