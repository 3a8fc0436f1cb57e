package com.evrovan.zhongyibang;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.SymptomPos;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a phone runs it: the Application from the manifest on a device with an IMEI
 * (AppLauncher.Phone) and the manifest's permissions granted; the backend replacement answers
 * through the hosts setting (stubs/backend.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.Phone.class)
public abstract class AppHarness {
	protected Application app;

	@Before
	public void grantPermissions() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	/**
	 * On a phone every start is a new process, and DataFactory.init appends to empty lists;
	 * Robolectric keeps the app's static fields from test to test, so they start over here.
	 */
	@After
	public void endProcess() {
		DataFactory.SUPER_SYMPTOMS = new ArrayList<ArrayList<SymptomPos>>();
		DataFactory.QUESTIONS.clear();
		DataFactory.TONGUEMAPS.clear();
		BaseConfigration.fromServerALL = true;
		BaseConfigration.DIAGONOSISRUNNING = false;
		BaseConfigration.ISUPDATED = false;
		BaseConfigration.GPS = "";
	}

	/** The app started again in a new process. */
	protected void processStart() {
		endProcess();
		((ZhongYiBangApplication) app).onCreate();
	}

	/** Builds an activity the way the system starts it (create, start, resume, visible). */
	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next activity the app asked to start, or null. */
	protected Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds: network answers come from background threads. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
