/*
 * Shows the entry screen of the tongue step, which offers a direct tongue pick, a photo from the
 * system camera, a photo from the system album, or a skip that submits with omit set. The layout
 * is inflated from a ViewStub on the first show() and reused after that. Each show() and hide()
 * sets the activity's animating flag and starts a slide, and completeCallback clears the flag.
 * back(), next() and submit() do nothing while the flag is set, so taps during a slide are
 * dropped, and next() also needs the activited flag that show() sets.
 */
package com.evrovan.zhongyibang.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.activities.DiagnosisActivity;
import com.evrovan.zhongyibang.anims.Animation;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.InAnimation;
import com.evrovan.zhongyibang.anims.OutAnimation;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;

public class DiagnosisViewStep3_1 extends SceneView implements
		Animation.AnimationCallBack {

	private LinearLayout mTongueIgnore;
	private Button mCameraBtn;
	private Button mTongueBtn;
	private Button mAlbumBtn;

	/**
	 * Null until the first show(). A ViewStub can be inflated only once, so every later show()
	 * reuses this view.
	 */
	private View inflatedView;

	protected DiagnosisActivity activity;

	public DiagnosisViewStep3_1(DiagnosisActivity activity) {
		this.activity = activity;
	}

	@Override
	public void back() {
		if (!activity.getAnimating()) {
			activity.back();
		}
	}

	@Override
	public void next() {
		// activited is cleared before moving on, so a second tap that arrives before the next
		// scene appears cannot call activity.next twice.
		if (!activity.getAnimating() && activited) {
			activited = false;
			activity.next(0);
		}
	}

	@Override
	public void show() {
		activited = true;

		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.step3_1))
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
					// Skipping submits with omit true, and submit() ignores it while a slide is
					// still running.
					submit(true);
				}
			});

			mCameraBtn = (Button) inflatedView.findViewById(R.id.camera_btn);
			mAlbumBtn = (Button) inflatedView.findViewById(R.id.album_btn);
			mTongueBtn = (Button) inflatedView.findViewById(R.id.tongue_btn);

			mTongueBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,
							"diagnosis_pick_tongue");
					next();
				}
			});

			mCameraBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,
							"diagnosis_camera_tongue");
					// The camera and album buttons do not check the animating flag, unlike back,
					// next and submit.
					activity.CallSystemCamera();
				}
			});

			mAlbumBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "diagnosis_album_tongue");
					activity.CallSystemAlbum();
				}
			});

			// start off-screen to the right; the in-animation slides it in
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedView
					.getLayoutParams();
			// A left margin of one screen width with an equal negative right margin moves the view
			// right without shrinking it. On a 1080 px wide screen, for example, the margins are
			// 1080 and -1080.
			params.setMargins((int) DeviceUtil.ScreenWidthInPixels, 0,
					-(int) DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();
		}
		// Set before the slide starts, so back(), next() and submit() stay blocked until
		// completeCallback clears the flag.
		activity.setAnimating(true);
		// Request code 0 marks the in-slide, and completeCallback does nothing more for it than
		// clear the flag.
		AnimationExecutor executor = new AnimationExecutor(new InAnimation(
				(RelativeLayout) inflatedView, (int) DeviceUtil.ScreenWidthInPixels,
				Animation.INTERVAL, Animation.STEP, this, 0));
		executor.execute();
	}

	@Override
	public void hide() {
		activity.setAnimating(true);
		// Request code 1 marks the out-slide, which completeCallback uses to reactivate the scene
		// from getLastView().
		AnimationExecutor executor = new AnimationExecutor(new OutAnimation(
				(RelativeLayout) inflatedView, (int) DeviceUtil.ScreenWidthInPixels,
				Animation.INTERVAL, Animation.STEP, this, 1));
		executor.execute();
	}

	@Override
	public void submit(boolean omit) {
		if (!activity.getAnimating()) {
			activity.submit(omit);
		}
	}

	@Override
	public void completeCallback(int requestCode) {
		activity.setAnimating(false);
		// Only after the out-slide, and only when there is a previous scene, is that scene made
		// active again and its lastCallback run.
		if (requestCode == 1 && getLastView() != null) {
			getLastView().setActivited(true);
			getLastView().lastCallback();
		}
	}
}
