/*
 * Tests the launch path. They check the state the Application sets up, the splash's 3 s delay that
 * stores "splash" and opens the intro, and the skipping of both once their flags are stored.
 * Further tests cover the intro pager and its login button, and the consent dialog on the
 * gongxinbu channel. Flags live in the application's static preferences, reached through prefs;
 * store commits a flag synchronously so it is in place before the next activity reads it. Launches
 * use the package's launch intent, and nextStarted shows what each activity opened.
 */
package com.evrovan.zhongyibang;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.evrovan.zhongyibang.activities.IntroductActivity;
import com.evrovan.zhongyibang.activities.MainActivity;
import com.evrovan.zhongyibang.activities.PersonalCenterActivity;
import com.evrovan.zhongyibang.activities.SplashActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.dialogs.GongXinBuDialog;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.receivers.SymptomDataUpdateReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and intro. */
public class StartTest extends AppHarness {

	/**
	 * These are the application's static Preferences, which the first test checks are the
	 * package's default preferences file.
	 */
	private static SharedPreferences prefs() {
		return ZhongYiBangApplication.Preferences;
	}

	private static void store(String key) {
		// commit writes at once rather than in the background, so the flag is already saved when
		// the next activity reads it.
		prefs().edit().putBoolean(key, true).commit();
	}

	private void assertStarted(Class<?> cls, Intent intent) {
		// Fails with the expected class name when nothing was started, instead of a
		// NullPointerException on getComponent.
		assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	/** The Application comes up whole; a first launch shows the splash 3 s, records it, opens the intro. */
	@Test
	public void firstLaunchSetsUpTheAppAndShowsTheSplashThreeSeconds() {
		assertEquals(app, ZhongYiBangApplication.getInstance());
		// The "<package>_preferences" name is the default preferences file for the package.
		assertEquals(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE), prefs());
		// Before any login, both MID and UID are the phone's IMEI.
		assertEquals(AppLauncher.Phone.IMEI, BaseConfigration.MID);
		assertEquals(AppLauncher.Phone.IMEI, BaseConfigration.UID);
		assertFalse(BaseConfigration.LOGIN);
		assertEquals("1.0", BaseConfigration.VERSION);
		assertEquals(1, BaseConfigration.VERSIONCODE);
		assertEquals("market_yingyongbao", BaseConfigration.CHANNEL);
		assertEquals(1, BaseConfigration.SYMPTOMDATAVERSION);
		assertEquals(1, BaseConfigration.NETWORKSTATUS);
		assertEquals("您容易疲乏吗？", DataFactory.QUESTIONS.get(0).getTitle());
		assertEquals(4, DataFactory.TONGUEMAPS.size());
		assertEquals("生殖", DataFactory.getSymptomPos("1").get(9).getName());
		assertEquals("月经不调", DataFactory.getSymptomPos("1").get(9).getSuperSymptoms().get(0).getName());
		// Startup schedules exactly one alarm; it repeats daily and its PendingIntent targets
		// SymptomDataUpdateReceiver.
		List<ShadowAlarmManager.ScheduledAlarm> alarms =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).interval);
		assertEquals(SymptomDataUpdateReceiver.class.getName(),
				shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = start(SplashActivity.class, launch);
		assertNotNull(splash.findViewById(R.id.splashview));
		// At 2900 ms nothing has been started and "splash" is unset; 100 ms more reaches the 3 s
		// deadline, where both happen together.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(nextStarted());
		assertFalse(prefs().getBoolean("splash", false));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(prefs().getBoolean("splash", false));
		assertStarted(IntroductActivity.class, nextStarted());
		assertTrue(splash.isFinishing());
	}

	/** A splash left before its 3 s are up opens nothing later and is not recorded as seen. */
	@Test
	public void aSplashLeftEarlyOpensNothingLater() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
		// Back and then full teardown; 4 s of idling passes the 3 s delay, so any post still
		// pending would have fired.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(nextStarted());
		assertFalse(prefs().getBoolean("splash", false));
	}

	/** Later launches and a guest intro: no splash wait; "main" stores "intro"; then main screen straight away. */
	@Test
	public void laterLaunchesSkipTheSplashAndTheIntroOnceSeen() {
		// With "splash" stored, the splash finishes at once and opens the intro without waiting.
		store("splash");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = start(SplashActivity.class, launch);
		assertTrue(splash.isFinishing());
		Intent intro = nextStarted();
		assertStarted(IntroductActivity.class, intro);

		// The intro's main button stores "intro" and opens the main screen without a "from" extra.
		start(IntroductActivity.class, intro).findViewById(R.id.main).performClick();
		assertTrue(prefs().getBoolean("intro", false));
		Intent main = nextStarted();
		assertStarted(MainActivity.class, main);
		assertFalse(main.hasExtra("from"));

		// With both flags stored, the splash goes straight to the main screen.
		start(SplashActivity.class, launch);
		assertStarted(MainActivity.class, nextStarted());

		// logged in, intro never seen: the intro forwards to the main screen
		prefs().edit().putBoolean("intro", false).putBoolean("login", true).commit();
		start(SplashActivity.class, launch);
		// Logged in but the intro unseen: the intro finishes itself at once.
		IntroductActivity forwarding = start(IntroductActivity.class, nextStarted());
		assertTrue(forwarding.isFinishing());
		assertStarted(MainActivity.class, nextStarted());
	}

	/** Three pages with dots and background; "login" opens the main screen with from=1, which opens the personal center. */
	@Test
	public void introLoginOpensMainThenPersonalCenter() {
		IntroductActivity intro = start(IntroductActivity.class, new Intent(app, IntroductActivity.class));
		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		int[] dots = {R.id.icon_1, R.id.icon_2, R.id.icon_3};
		assertTrue(intro.findViewById(dots[0]).isSelected());
		pager.setCurrentItem(2);
		// The 400 ms idle lets the page change and its listener run, moving the selected dot and
		// swapping the background.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(intro.findViewById(dots[0]).isSelected());
		assertTrue(intro.findViewById(dots[2]).isSelected());
		ImageView back = (ImageView) intro.findViewById(R.id.backimg1);
		// The third page shows img_3 as its background.
		assertEquals(R.drawable.img_3, shadowOf(back.getDrawable()).getCreatedFromResId());

		intro.findViewById(R.id.login).performClick();
		assertTrue(prefs().getBoolean("intro", false));
		assertTrue(intro.isFinishing());
		Intent main = nextStarted();
		assertStarted(MainActivity.class, main);
		// from=1 marks a start from login; the main screen answers it by opening the personal
		// center.
		assertEquals(1, main.getIntExtra("from", 0));
		start(MainActivity.class, main);
		assertStarted(PersonalCenterActivity.class, nextStarted());
	}

	/** Intro on channel "gongxinbu": the consent dialog shows on every intro until it is accepted. */
	@Test
	public void gongXinBuConsentShowsUntilAccepted() {
		// Setting the static CHANNEL before the intro starts selects the consent path.
		BaseConfigration.CHANNEL = "gongxinbu";
		start(IntroductActivity.class, new Intent(app, IntroductActivity.class));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof GongXinBuDialog);
		assertTrue(dialog.isShowing());
		// Cancel closes the dialog but stores nothing, so gongxinversion stays 0 and the next
		// intro shows a new dialog.
		dialog.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(0, prefs().getInt("gongxinversion", 0));

		start(IntroductActivity.class, new Intent(app, IntroductActivity.class));
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != dialog && again instanceof GongXinBuDialog && again.isShowing());
		// Confirm stores VERSIONCODE under gongxinversion.
		again.findViewById(R.id.dialog_confirm).performClick();
		assertFalse(again.isShowing());
		assertEquals(BaseConfigration.VERSIONCODE, prefs().getInt("gongxinversion", 0));

		start(IntroductActivity.class, new Intent(app, IntroductActivity.class));
		// The latest dialog is still the confirmed one, so no dialog is shown once the stored
		// version equals VERSIONCODE.
		assertTrue(ShadowDialog.getLatestDialog() == again);
	}
}
