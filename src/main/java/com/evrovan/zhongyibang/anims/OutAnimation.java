/*
 * Runs InAnimation the other way: the margin grows from 0 to width, so the view slides out to the
 * right.
 */
package com.evrovan.zhongyibang.anims;

import android.widget.RelativeLayout;

/**
 * 向右侧滑出：左边距（及负的右边距）从0增到width
 */
public class OutAnimation extends InAnimation {

	public OutAnimation(RelativeLayout view, int width, int interval, int step,
			AnimationCallBack callback, int requestCode) {
		super(view, 0, width, interval, step, callback, requestCode);
	}
}
