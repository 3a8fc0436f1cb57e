/*
 * Shrinks a RelativeLayout child's height by "step" pixels per frame from "from" down to "to",
 * clamping at "to", and finishes on the frame that reaches it.
 */
package com.evrovan.zhongyibang.anims;

import android.widget.RelativeLayout;

/**
 * 高度从from逐帧减到to
 */
public class QuitByHeightAnimation extends Animation {
	private RelativeLayout view;
	private int from;
	private int to;
	private int step;
	private int height;

	public QuitByHeightAnimation(RelativeLayout view, int from, int to, int step) {
		this.view = view;
		this.from = from;
		this.to = to;
		this.step = step;
	}

	@Override
	public void start() {
		height = from;
		setHeight();
	}

	@Override
	public boolean nextFrame() {
		// With from 100, to 0 and step 40 the heights are 60, 20 and 0, so it finishes on the
		// third frame.
		height -= step;
		if (height < to) {
			height = to;
		}
		setHeight();
		return height == to;
	}

	private void setHeight() {
		view.getLayoutParams().height = height;
		view.requestLayout();
	}
}
