/*
 * Countdown on the resend-code button, run by an AnimationExecutor: start disables the button and
 * shows 60 seconds, each frame counts down one, and at zero stop enables it again and restores its
 * original text.
 */
package com.evrovan.zhongyibang.anims;

import android.widget.Button;
import android.widget.RelativeLayout;

import com.evrovan.zhongyibang.R;

/**
 * 重发验证码倒计时：按钮不可点并显示剩余秒数，结束或中止后恢复原文字
 */
public class CountDownAnimation extends Animation {
	/**
	 * The countdown length in frames; it is 60 seconds only when the interval given is 1000 ms.
	 */
	private static final int SECONDS = 60;
	private Button newCheckBtn;
	private CharSequence text;
	private int count;

	public CountDownAnimation(RelativeLayout container, int interval) {
		this.newCheckBtn = (Button) container.findViewById(R.id.newcheckcode);
		// Taken once, in the constructor, so stop can restore the label after the countdown text
		// has replaced it.
		this.text = newCheckBtn.getText();
		this.interval = interval;
	}

	@Override
	public void start() {
		count = SECONDS;
		newCheckBtn.setEnabled(false);
		newCheckBtn.setText(count + "秒后重发");
	}

	@Override
	public boolean nextFrame() {
		// Frames show 59 down to 1; the 60th frame reaches 0 and restores the button instead of
		// showing "0".
		count--;
		if (count <= 0) {
			stop();
			return true;
		}
		newCheckBtn.setText(count + "秒后重发");
		return false;
	}

	@Override
	public void stop() {
		newCheckBtn.setEnabled(true);
		newCheckBtn.setText(text);
	}
}
