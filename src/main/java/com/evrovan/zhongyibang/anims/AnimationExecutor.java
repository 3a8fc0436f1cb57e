/*
 * Runs one Animation on the main looper: execute or executeNow resets it, then the frame runnable
 * calls nextFrame and posts itself again after each interval until nextFrame returns true. The
 * same executor can be restarted any number of times.
 */
package com.evrovan.zhongyibang.anims;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程上执行Animation，可以反复执行
 */
public class AnimationExecutor {
	private Animation animation;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean complete = false;
	/**
	 * A single runnable instance, so removeCallbacks(frame) cancels whatever frame is pending.
	 */
	private Runnable frame = new Runnable() {

		@Override
		public void run() {
			if (animation.nextFrame()) {
				complete = true;
			} else {
				handler.postDelayed(this, animation.getInterval());
			}
		}
	};

	public AnimationExecutor(Animation animation) {
		this.animation = animation;
	}

	/**
	 * 从头开始，第一帧在一个间隔之后
	 */
	public void execute() {
		// Cancels any pending frame first so a restart never leaves two frame chains running at
		// the same time.
		handler.removeCallbacks(frame);
		complete = false;
		animation.start();
		handler.postDelayed(frame, animation.getInterval());
	}

	/**
	 * 从头开始，第一帧立即执行
	 */
	public void executeNow() {
		handler.removeCallbacks(frame);
		complete = false;
		animation.start();
		// The first frame runs at once on the calling thread rather than through the handler.
		frame.run();
	}

	public void stop() {
		// Stopping does not set complete, so isComplete stays false for an animation that was cut
		// short.
		handler.removeCallbacks(frame);
		animation.stop();
	}

	public boolean isComplete() {
		return complete;
	}
}
