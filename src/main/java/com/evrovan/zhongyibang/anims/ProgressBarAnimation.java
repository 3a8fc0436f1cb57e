/*
 * Shows the loading page and container, then widens the bar over "duration" ms. The width grows
 * linearly from minWidth to maxWidth as elapsed time adds up one interval per frame. Finishing
 * leaves everything visible at maxWidth; only stop hides the loading page and container.
 */
package com.evrovan.zhongyibang.anims;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * 加载页及进度条：进度条宽度在duration毫秒内从minWidth增到maxWidth，中止时隐藏
 */
public class ProgressBarAnimation extends Animation {
	private WebView loading;
	private RelativeLayout container;
	private View bar;
	private int minWidth;
	private int maxWidth;
	private int duration;
	private int time;

	public ProgressBarAnimation(WebView loading, RelativeLayout container, View bar,
			int minWidth, int maxWidth, int interval, int duration) {
		this.loading = loading;
		this.container = container;
		this.bar = bar;
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		this.interval = interval;
		this.duration = duration;
	}

	@Override
	public void start() {
		// Elapsed time is kept in ms, not in frames, so a new interval changes the speed without
		// changing the total time.
		time = 0;
		setWidth(minWidth);
		loading.setVisibility(View.VISIBLE);
		container.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean nextFrame() {
		time += interval;
		// On the last frame the width is set to maxWidth exactly, even when duration is not a
		// multiple of interval.
		if (time >= duration) {
			setWidth(maxWidth);
			return true;
		}
		// The product is taken as a long so large widths times time cannot overflow int; with min
		// 0, max 600 and duration 3000, at time 1500 the width is 300.
		setWidth(minWidth + (int) ((long) (maxWidth - minWidth) * time / duration));
		return false;
	}

	@Override
	public void stop() {
		loading.setVisibility(View.GONE);
		container.setVisibility(View.GONE);
	}

	private void setWidth(int width) {
		bar.getLayoutParams().width = width;
		bar.requestLayout();
	}
}
