/*
 * Base for frame-by-frame animations: start resets the state, each nextFrame moves one step and
 * reports when the animation is done, and stop undoes anything still showing. AnimationExecutor
 * calls them on the main thread.
 */
package com.evrovan.zhongyibang.anims;

/**
 * 逐帧动画，由AnimationExecutor在主线程上每隔interval毫秒走一帧
 */
public abstract class Animation {
	/** 默认帧间隔（毫秒） */
	public static final int INTERVAL = 10;
	/** 默认每帧移动的像素 */
	public static final int STEP = 40;

	/**
	 * Subclasses set this in their constructors; the executor reads it before every frame.
	 */
	protected int interval = INTERVAL;

	public interface AnimationCallBack {
		public void completeCallback(int requestCode);
	}

	public int getInterval() {
		return interval;
	}

	/**
	 * 开始前回到起始状态
	 */
	public abstract void start();

	/**
	 * 走一帧，返回true表示动画结束
	 */
	public abstract boolean nextFrame();

	/**
	 * 动画被中止
	 */
	public void stop() {
	}
}
