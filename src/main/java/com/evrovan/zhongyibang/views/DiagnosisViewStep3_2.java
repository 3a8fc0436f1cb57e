/*
 * Lets the user classify the tongue one attribute group at a time, next to the captured photo or a
 * default picture. Each show() rebuilds one column per entry of the activity's selected tongue
 * list. The first column opens at once, and picking an item records "type@@@attr" in tongues at
 * that column's index and opens the next column that is still closed. The submit button works only
 * after a pick, and it hands tongues to the activity. The skip path submits with omit set and does
 * not pass tongues on. Slides, like in the other scenes, are guarded by the activity's animating
 * flag.
 */
package com.evrovan.zhongyibang.views;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.DiagnosisActivity;
import com.evrovan.zhongyibang.anims.Animation;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.InAnimation;
import com.evrovan.zhongyibang.anims.OutAnimation;
import com.evrovan.zhongyibang.models.Tongue;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

import java.util.ArrayList;

public class DiagnosisViewStep3_2 extends SceneView implements
		Animation.AnimationCallBack {

	private LinearLayout mTongueIgnore;
	private Button mSubmitBtn;
	private RelativeLayout mTongueViewContainer;
	private Button mStepBackBtn;
	private LinearLayout mStepContainer;
	private View mStepContainerDelimiter;
	private RelativeLayout mBigMapContainer;
	private ImageView mTongueView;
	private ImageView mBigMap;
	private TextView mTongueSelectSugg;

	private View inflatedView;

	private ScrollView mSelectScrollView;
	private LinearLayout mSelectScroll;

	private ScaleAnimation anim_scale;

	/**
	 * Measured height of column 0, set each time show() rebuilds that column.
	 */
	private int mStep = 0;
	private int mOffset = 0;
	private int mCursor = 0;

	/**
	 * True once any item has been picked. It gates the submit button and drives its selected look,
	 * and only back() clears it.
	 */
	private boolean mSubmitSwitch = false;

	/**
	 * One inflated column per selected tongue group, kept in the same order as
	 * getSelectedTongues(), tongues and tonguesSwitch, so a position here is also the group index.
	 */
	private ArrayList<RelativeLayout> selectColumns = new ArrayList<RelativeLayout>();

	private String[] tongues;
	/**
	 * True for columns whose item rows are already inflated, so that afterSelected does not open a
	 * column a second time.
	 */
	private boolean[] tonguesSwitch;

	private DiagnosisActivity activity;

	public DiagnosisViewStep3_2(DiagnosisActivity activity) {
		this.activity = activity;
	}

	@Override
	public void back() {
		// While no slide is running, this drops the photo. Both image views are cleared before
		// recycle(), so neither of them keeps drawing a recycled bitmap. It then resets the submit
		// state, the step header and mCursor, so the next visit starts fresh.
		if (!activity.getAnimating()) {

			if(activity.getmTongueBitmap() != null){
				mTongueView.setImageBitmap(null);
				mBigMap.setImageBitmap(null);
				activity.getmTongueBitmap().recycle();
			}
			activity.setmTongueBitmap(null);
			mBigMapContainer.setVisibility(View.GONE);
			mSubmitSwitch = false;
			mSubmitBtn.setSelected(false);
			if (!mStepContainer.isShown()) {
				mStepContainer.setVisibility(View.VISIBLE);
			}
			if (!mStepContainerDelimiter.isShown()) {
				mStepContainerDelimiter.setVisibility(View.VISIBLE);
			}
			mCursor = 0;
			activity.back();
		}
	}

	@Override
	public void next() {
		// Clearing activited first stops a double tap from advancing twice.
		if (!activity.getAnimating() && activited) {
			activited = false;
			activity.next(0);
		}
	}

	/**
	 * Runs after every pick in column index. It enables submit, hides the step header, and opens
	 * column index+1 if that column exists and is still closed. For example, with 3 columns a pick
	 * in column 0 opens column 1, and a pick in column 2 opens nothing.
	 */
	private void afterSelected(final int index, int btnindex) {
		if (!mSubmitSwitch) {
			mSubmitSwitch = true;
			mSubmitBtn.setSelected(true);
		}
		if (mStepContainer.isShown()) {
			mStepContainer.setVisibility(View.GONE);
		}
		if (mStepContainerDelimiter.isShown()) {
			mStepContainerDelimiter.setVisibility(View.GONE);
		}
		// open the next column if it hasn't been expanded yet
		if (index < selectColumns.size() -1 && !tonguesSwitch[index + 1]) {
			addSelectItem(index + 1);
		}
	}

	/**
	 * Turns column index from a collapsed title into a list of items. It marks the column open,
	 * swaps the title for the items container, and inflates one row per Tongueattr of the matching
	 * selected tongue. A second run on the same column would append the rows again. afterSelected
	 * guards against this with tonguesSwitch, and the title tap that also calls this method is
	 * hidden by the first run.
	 */
	private void addSelectItem(final int index) {
		tonguesSwitch[index] = true;
		RelativeLayout selectColumn = selectColumns.get(index);
		RelativeLayout selecttitle = (RelativeLayout) selectColumn
				.findViewById(R.id.select1_container);
		RelativeLayout selectItemsContainer = (RelativeLayout) selectColumn
				.findViewById(R.id.select2_container);
		selecttitle.setVisibility(View.GONE);
		selectItemsContainer.setVisibility(View.VISIBLE);
		String type = activity.getSelectedTongues().get(index).getType();
		ArrayList<Tongue.Tongueattr> tongueattrs = activity.getSelectedTongues().get(index).getTongueattrs();
		int selectItemsCount = tongueattrs.size();
		
		LinearLayout selectItemsLayout = (LinearLayout) selectColumn.findViewById(R.id.select2_container_c);
		final LinearLayout[] selectItems = new LinearLayout[selectItemsCount];
		for(int i = 0; i < selectItemsCount; i++){
	        LinearLayout selectItemLayout = (LinearLayout) LayoutInflater.from(activity)
					.inflate(R.layout.diagnosis_step3_2_tongueselect_img, selectItemsLayout, false);
	        TextView mTonguename = (TextView)selectItemLayout.findViewById(R.id.tongue_name);
	        mTonguename.setText(tongueattrs.get(i).getAttr());
	        ImageView imageView = (ImageView)selectItemLayout.findViewById(R.id.tongueview);
	        imageView.setImageResource(tongueattrs.get(i).getDrawableId());
	        selectItemsLayout.addView(selectItemLayout);
	        selectItems[i] = selectItemLayout;
	        // tag holds "type@@@attr" as the selected value
	        selectItemLayout.setTag(type + "@@@" + tongueattrs.get(i).getAttr());
		}
		for(int i = 0; i < selectItemsCount; i++){
			final int itemIndex = i;
			final LinearLayout selectItemLayout = selectItems[i];
			// A tap clears the selected state of every row in this column and then selects the
			// tapped row, so one row per column shows as chosen.
			selectItemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(LinearLayout item : selectItems){
						item.setSelected(false);
					}
					selectItemLayout.setSelected(true);
					// Overwrites this column's earlier choice, so picking again replaces the value
					// instead of adding to it.
					tongues[index] = (String)selectItemLayout.getTag();
					
					afterSelected(index, itemIndex);
				}
			});
		}
	}

	/**
	 * Inflates the column for selected tongue index, appends it to the scroll list and to
	 * selectColumns, and writes the group title into both the collapsed and the expanded header.
	 * Calls must come in index order, because addSelectItem looks the column up with
	 * selectColumns.get(index).
	 */
	private void addSelectColumn(final int index) {
		RelativeLayout selectColumn = (RelativeLayout) LayoutInflater
				.from(activity).inflate(
						R.layout.diagnosis_step3_2_tongueselect,
						mSelectScroll, false);
		mSelectScroll.addView(selectColumn);
		selectColumns.add(selectColumn);
		RelativeLayout selecttitle = (RelativeLayout) selectColumn
				.findViewById(R.id.select1_container);
		TextView select_title;
		select_title = (TextView) selecttitle.findViewById(R.id.select1_text);
		TextView select_title2 = (TextView) selectColumn
				.findViewById(R.id.select2_text);
		select_title.setText(activity.getSelectedTongues().get(index).getTitle());
		select_title2.setText(activity.getSelectedTongues().get(index).getTitle());

		final RelativeLayout selectItems = (RelativeLayout) selectColumn
				.findViewById(R.id.select2_container);

		// Column 0 opens at once. Every other column stays collapsed until its title is tapped or
		// the column before it gets a pick.
		if (index == 0) {
			selectItems.setVisibility(View.VISIBLE);
			addSelectItem(index);
			selectColumn.measure(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mStep = selectColumn.getMeasuredHeight();
			mOffset += mStep;
		} else {
			selecttitle.setVisibility(View.VISIBLE);
			selecttitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opening a column by hand hides the step header, just as a pick does.
					if (mStepContainer.isShown()) {
						mStepContainer.setVisibility(View.GONE);
					}
					if (mStepContainerDelimiter.isShown()) {
						mStepContainerDelimiter.setVisibility(View.GONE);
					}
					addSelectItem(index);
				}
			});
		}
	}

	@Override
	public void show() {
		activited = true;

		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.step3_2))
					.inflate();

			// swallow touches so they don't reach views underneath
			inflatedView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			mTongueIgnore = (LinearLayout) inflatedView
					.findViewById(R.id.tongue_ignore);
			mTongueIgnore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					MobClickAgentUtil
							.onEvent(activity, "diagnosis_tongue_jump");
					submit(true);
				}
			});

			mStepContainer = (LinearLayout) inflatedView
					.findViewById(R.id.step_container);
			mStepContainerDelimiter = inflatedView
					.findViewById(R.id.step_container_delimiter);
			mTongueViewContainer = (RelativeLayout) inflatedView
					.findViewById(R.id.tongueview_container);
			mSelectScrollView = (ScrollView) inflatedView
					.findViewById(R.id.tongueselect_scroll_p);
			mSelectScroll = (LinearLayout) inflatedView
					.findViewById(R.id.tongueselect_scroll);
			mSubmitBtn = (Button) inflatedView.findViewById(R.id.submit);
			mSubmitBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mSubmitSwitch) {
						MobClickAgentUtil.onEvent(activity,
								"diagnosis_tongue_complete");
						submit(false);
					}
				}
			});

			// Zooms from nothing to full size around the centre over 100 ms, and is replayed each
			// time the big photo opens.
			anim_scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
					android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
					android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
			anim_scale.setDuration(100);
			mBigMapContainer = (RelativeLayout) inflatedView
					.findViewById(R.id.bigmap_container);
			mBigMap = (ImageView) inflatedView.findViewById(R.id.bigmap);
			// Tapping the enlarged photo closes it and drops the big image view's reference to the
			// bitmap.
			mBigMapContainer.setOnClickListener(new  View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBigMapContainer.setVisibility(View.GONE);
					mBigMap.setImageBitmap(null);
				}
			});
			mTongueView = (ImageView) inflatedView
					.findViewById(R.id.tongueview);
			mTongueView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only a real photo can be enlarged. When no bitmap exists, the default
					// drawable cannot be opened.
					if(activity.getmTongueBitmap() != null){
						mBigMapContainer.setVisibility(View.VISIBLE);
						mBigMap.setImageBitmap(activity.getmTongueBitmap());
						mBigMapContainer.setAnimation(anim_scale);
						anim_scale.start();
					}
				}
			});
			
			mStepBackBtn = (Button) inflatedView.findViewById(R.id.stepback);
			mStepBackBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,
							"diagnosis_tongue_rechoose");
					back();
				}
			});

			mTongueSelectSugg = (TextView) inflatedView
					.findViewById(R.id.tongueselect_sugg);

			// start off-screen to the right; the in-animation slides it in
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedView
					.getLayoutParams();
			params.setMargins((int) DeviceUtil.ScreenWidthInPixels, 0,
					-(int) DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();
		}

		// Refreshed on every show(), because back() may have dropped the photo or the activity may
		// hold a new one.
		if(activity.getmTongueBitmap() != null){
			mTongueView.setImageBitmap(activity.getmTongueBitmap());
		} else{
			mTongueView.setImageResource(R.drawable.tongue);
		}
		
		// Per-show state is rebuilt from the activity's current selection, so earlier picks and
		// columns are thrown away and both arrays match the number of groups. removeAllViews also
		// removes the suggestion text, so it is added back first and stays above the columns.
		tongues = new String[activity.getSelectedTongues().size()];
		tonguesSwitch = new boolean[activity.getSelectedTongues().size()];
		mSelectScroll.removeAllViews();
		selectColumns.clear();
		mSelectScroll.addView(mTongueSelectSugg);
		for (int i = 0; i < activity.getSelectedTongues().size(); i++) {
			addSelectColumn(i);
		}

		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new InAnimation(
				(RelativeLayout) inflatedView, (int) DeviceUtil.ScreenWidthInPixels,
				Animation.INTERVAL, Animation.STEP, this, 0));
		executor.execute();
	}

	@Override
	public void hide() {
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new OutAnimation(
				(RelativeLayout) inflatedView, (int) DeviceUtil.ScreenWidthInPixels,
				Animation.INTERVAL, Animation.STEP, this, 1));
		executor.execute();
	}

	@Override
	public void submit(boolean omit) {
		// With omit false, the picks are handed to the activity before submitting. With omit true
		// (the skip path), only submit is called.
		if (!activity.getAnimating()) {
			if (!omit) {
				activity.setTongues(tongues);
			}

			activity.submit(omit);
		}
	}

	@Override
	public void completeCallback(int requestCode) {
		activity.setAnimating(false);
		// After the out-slide, the scene from getLastView() is made active again.
		if (requestCode == 1 && getLastView() != null) {
			getLastView().setActivited(true);
			// The Handler is bound to the looper of the thread running this callback. It suggests
			// a garbage collection 300 ms later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					System.gc();
				}
			}, 300);
		}
	}
}
