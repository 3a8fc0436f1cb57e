/*
 * Runs the app under Robolectric the way a launch from the home screen would, then follows it
 * screen by screen. It grants every permission the manifest requests, builds the activity named by
 * the package's launch intent, and then works in rounds. Each round builds every activity started
 * since the last round, drops finishing activities from the top of its own stack and stops once
 * the stack is empty. When a different activity reaches the top, it prints that activity's visible
 * text and saves a PNG of its window under target/start. It then lets the main looper run for one
 * second. The Phone shadow gives TelephonyManager a fixed device id for the whole run.
 */
package com.evrovan.zhongyibang;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动器：Robolectric 是这里的宿主。它做用户点开图标时 Android 做的事：清单里的 Application，
 * 启动页 SplashActivity，主线程循环一秒一秒地往下走，跟着应用打开的页面。每换一个页面就打印页面名
 * 和看得见的文字，并把屏幕写成 PNG（target/start/）。这不是测试：README 的启动命令
 * (stubs/backend.sh mvn -q test -Pstart) 运行它，测试命令不运行它。
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.Phone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/** 手机的设备号（IMEI），像真手机一样在应用启动前就有。 */
	@Implements(TelephonyManager.class)
	public static class Phone extends ShadowTelephonyManager {
		/**
		 * Fixed value returned by every getDeviceId call while this class's Config is active, so
		 * code that reads the device id sees the same value on each run.
		 */
		public static final String IMEI = "860000000000001";

		@Implementation
		@Override
		protected String getDeviceId() {
			return IMEI;
		}
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// Grants exactly the permissions listed in the package info, so permission checks in the
		// app pass without any request dialog.
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		// Head of the list is the top screen: push, peek and pop all work at the head, so the most
		// recently built activity is checked first.
		LinkedList<Activity> stack = new LinkedList<Activity>();
		Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
		File dir = new File("target/start");
		dir.mkdirs();
		Activity shown = null;
		int screen = 0;
		// Round count comes from the start.seconds system property, default 8; the bound is
		// inclusive, so the default gives 9 rounds (0 to 8), each followed by one second of looper
		// time.
		for (int second = 0; second <= Integer.getInteger("start.seconds", 8); second++) {
			// setup() drives the new activity through create, start and resume, and that code may
			// start another activity at once, so this keeps draining started intents until none
			// are left.
			while (intent != null) {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				stack.push(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get());
				intent = shadowOf(app).getNextStartedActivity();
			}
			// Only finishing activities at the top are dropped; a finishing activity below a live
			// one stays on the stack until it reaches the top.
			while (!stack.isEmpty() && stack.peek().isFinishing()) {
				stack.pop();
			}
			if (stack.isEmpty()) {
				System.out.println("应用已退出");
				return;
			}
			// Compares instances, not classes, so a new instance of the same page also counts as a
			// new screen; files are numbered from 1, e.g. 1-SplashActivity.png.
			if (stack.peek() != shown) {
				shown = stack.peek();
				show(shown, new File(dir, (++screen) + "-" + shown.getClass().getSimpleName() + ".png"));
			}
			// Runs every main-looper task due within the next second, which is how delayed posts
			// such as splash timers and frame animations move forward.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Picks up an activity started during that second; null when none was started, which
			// skips the building loop in the next round.
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	/**
	 * Prints the activity's class name and visible texts joined by " | ", then renders its decor
	 * view into a PNG and prints the file path.
	 */
	private static void show(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		System.out.println("== " + activity.getClass().getName() + " ==");
		System.out.println(String.join(" | ", texts));
		// A view that has not been laid out has width or height 0, and createBitmap rejects zero
		// sizes, so each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   " + png.getPath());
	}

	/**
	 * Walks the view tree depth first in child order, so texts come out in layout order.
	 */
	private static void collect(View view, List<String> texts) {
		// isShown is false when this view or any ancestor is not visible, so a hidden container
		// drops its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Empty text views are skipped, so blank labels and empty inputs add nothing to the
		// printed line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
