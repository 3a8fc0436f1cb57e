/*
 * Moves a RelativeLayout child horizontally by setting its left margin, with the negated value as
 * its right margin, from "from" to "to" in steps of "step" pixels. It calls the callback with the
 * request code on the frame where it arrives.
 */
package com.evrovan.zhongyibang.anims;

import android.widget.RelativeLayout;

/**
 * 从右侧滑入：左边距（及负的右边距）从width减到0
 */
public class InAnimation extends Animation {
	private RelativeLayout view;
	private int from;
	private int to;
	private int step;
	private int margin;
	private AnimationCallBack callback;
	private int requestCode;

	public InAnimation(RelativeLayout view, int width, int interval, int step,
			AnimationCallBack callback, int requestCode) {
		this(view, width, 0, interval, step, callback, requestCode);
	}

	protected InAnimation(RelativeLayout view, int from, int to, int interval, int step,
			AnimationCallBack callback, int requestCode) {
		this.view = view;
		this.from = from;
		this.to = to;
		this.interval = interval;
		this.step = step;
		this.callback = callback;
		this.requestCode = requestCode;
	}

	@Override
	public void start() {
		margin = from;
		setMargin();
	}

	@Override
	public boolean nextFrame() {
		// Moves toward "to" from either side and clamps there; with width 300 and step 40 it goes
		// 300, 260, and so on down to 20, then 0, finishing on the 8th frame.
		margin = from > to ? Math.max(margin - step, to) : Math.min(margin + step, to);
		setMargin();
		if (margin == to) {
			// Called from inside nextFrame, before the executor marks the animation complete.
			callback.completeCallback(requestCode);
			return true;
		}
		return false;
	}

	private void setMargin() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = margin;
		// Shifts the right edge by the same amount as the left so the view slides rather than
		// being squeezed.
		params.rightMargin = -margin;
		view.requestLayout();
	}
}
