/*
 * Robolectric tests of the main screen. They check that its seven buttons open their screens with
 * the expected URL extras, and that a sogouzhongyibang link is passed to WebViewActivity only for
 * the expected host. They also check that the connectivity receiver keeps
 * BaseConfigration.NETWORKSTATUS current only while the activity lives, and that the update check
 * shows UpdateDialog and starts an apk install. The tests share static state:
 * ZhongYiBangApplication.Preferences, the BaseConfigration fields and the AsyncTask executor.
 * tasksRunAtOnce may replace that executor, and realExecutor restores it after every test.
 */
package com.evrovan.zhongyibang;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.DiagnosisActivity;
import com.evrovan.zhongyibang.activities.LocateDoctorActivity;
import com.evrovan.zhongyibang.activities.MainActivity;
import com.evrovan.zhongyibang.activities.PersonalCenterActivity;
import com.evrovan.zhongyibang.activities.PhysicalTestInfoActivity;
import com.evrovan.zhongyibang.activities.PrescriptionActivity;
import com.evrovan.zhongyibang.activities.ShiFangFormActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncDownloadTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.dialogs.UpdateDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main menu and update. */
public class MainMenuTest extends AppHarness {

	/**
	 * The application's static preferences, where the update check keeps its "today" stamp between
	 * starts.
	 */
	private static SharedPreferences prefs() {
		return ZhongYiBangApplication.Preferences;
	}

	/**
	 * Takes the next started intent and fails with the expected class name if there is none, so
	 * each click must be checked before the next one, or a later check reads an older intent.
	 */
	private Intent opened(Class<?> cls) {
		Intent intent = nextStarted();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The personal button and the six module buttons open their screens. */
	@Test
	public void buttonsOpenTheirScreens() {
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		// Suffix that m02, m04 and m06 append to their URLs.
		String uid = "&uid=" + BaseConfigration.UID;
		main.findViewById(R.id.personal).performClick();
		opened(PersonalCenterActivity.class);
		main.findViewById(R.id.m01).performClick();
		opened(DiagnosisActivity.class);
		main.findViewById(R.id.m02).performClick();
		assertEquals(LocateDoctorActivity.SEARCHURL + uid, opened(LocateDoctorActivity.class).getStringExtra("open_url"));
		main.findViewById(R.id.m03).performClick();
		opened(ShiFangFormActivity.class);
		main.findViewById(R.id.m04).performClick();
		assertEquals(PrescriptionActivity.HOMELINK + uid, opened(PrescriptionActivity.class).getStringExtra("open_url"));
		main.findViewById(R.id.m05).performClick();
		opened(PhysicalTestInfoActivity.class);
		main.findViewById(R.id.m06).performClick();
		Intent food = opened(WebViewActivity.class);
		// The default of 0 makes a missing "from" extra fail, not pass.
		assertEquals(1, food.getIntExtra("from", 0));
		// The food page URL is built from MID, VERSION and the uid suffix and ends with an empty
		// id parameter.
		assertEquals("http://zhongyi.example/zhongyibang/food?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
				+ "&app=zyb&os=android" + uid + "&id=", food.getStringExtra("open_url"));
	}

	/** A sogouzhongyibang link opens its page in WebViewActivity; another site's or no url opens nothing. */
	@Test
	public void schemeLinkOpensItsPage() throws Exception {
		// The target page is URL-encoded into the link's url parameter; the screen it opens must
		// load it decoded, exactly as written here.
		String page = "http://herbal.example/zhongyibang/medicine/detail?id=7&mid=" + BaseConfigration.MID;
		start(MainActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("sogouzhongyibang://open?url=" + URLEncoder.encode(page, "utf-8"))));
		// Starting the forwarded intent lets the test read what the WebView actually loaded.
		WebViewActivity web = start(WebViewActivity.class, opened(WebViewActivity.class));
		assertEquals(page, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		// A link without a url parameter starts nothing.
		start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sogouzhongyibang://open?title=x")));
		assertNull(nextStarted());
		// A url on another host is refused as well.
		start(MainActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("sogouzhongyibang://open?url=" + URLEncoder.encode("http://evil.example/a", "utf-8"))));
		assertNull(nextStarted());
	}

	/** The main screen's NetWorkChangeReceiver keeps NETWORKSTATUS current until the screen goes. */
	@Test
	public void connectivityBroadcastUpdatesNetworkStatus() {
		// setup() runs create, start and resume so the receiver is registered; the controller is
		// kept so the activity can be destroyed later.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The initial active network is kept so it can be restored; with it the status starts at
		// 1.
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		assertEquals(1, BaseConfigration.NETWORKSTATUS);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

		// With no active network the broadcast must set the status to 0; idling the main looper
		// delivers the broadcast before the assertion.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, BaseConfigration.NETWORKSTATUS);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, BaseConfigration.NETWORKSTATUS);

		// After destroy the receiver no longer reacts, so a lost network leaves the status at 1.
		main.pause().stop().destroy();
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, BaseConfigration.NETWORKSTATUS);
	}

	/**
	 * Restores the real AsyncTask executor after every test, so a synchronous override from
	 * tasksRunAtOnce does not carry over to the next test.
	 */
	@After
	public void realExecutor() {
		ShadowPausedAsyncTask.reset();
	}

	/** Runs the app's AsyncTasks on the calling thread, so a test knows when they are done. */
	private static void tasksRunAtOnce() {
		// Runnable::run runs each task inline, so its result is ready when execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private UpdateDialog awaitUpdateDialog() {
		// The check runs on the real executor here, so the test polls until the latest dialog is
		// an UpdateDialog.
		await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		return (UpdateDialog) ShadowDialog.getLatestDialog();
	}

	/** A newer version from update.php shows UpdateDialog; "update" downloads the apk and starts its install. */
	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// The expected message reports version 1.1 from the server.
		start(MainActivity.class, new Intent(app, MainActivity.class));
		UpdateDialog dialog = awaitUpdateDialog();
		assertEquals("发现新版本：1.1，是否立即更新？", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.dialog_confirm).performClick();
		// Confirming dismisses the dialog before the download starts.
		assertFalse(dialog.isShowing());
		// One-element array so the lambda can store the intent it found.
		Intent[] install = new Intent[1];
		await(() -> (install[0] = nextStarted()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// An apk is a zip; its first entry VERSION.txt must name versionCode=2, which shows that
		// the whole file was downloaded.
		try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(install[0].getData()))) {
			assertEquals("VERSION.txt", zip.getNextEntry().getName());
			assertTrue(new Scanner(zip, "UTF-8").useDelimiter("\\A").next().contains("versionCode=2"));
		}
		// Only a file: URI can be deleted through a path; other schemes are left alone.
		if ("file".equals(install[0].getData().getScheme())) {
			new File(install[0].getData().getPath()).delete(); // a later download in this JVM must make its own
		}
	}

	/** At most one check a day, none on "gongxinbu"; "cancel" downloads nothing; a failed download installs nothing. */
	@Test
	public void updateCheckRulesAndCancel() {
		// Makes the update check and its dialog finish inside start, so no waiting is needed
		// below.
		tasksRunAtOnce();
		// Taken before start so the expected midnight falls on the same day as the stored stamp.
		long now = System.currentTimeMillis();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		// The stamp is the start of the day, not the time of the check: a start at 15:20 stores
		// that day's 00:00:00.000.
		long today = prefs().getLong("today", 0);
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(now);
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		assertEquals(midnight.getTimeInMillis(), today); // the day starts at midnight, afternoons too
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpdateDialog);
		dialog.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertNull(nextStarted());
		// A download that fails (the file is missing) must not start an install.
		new AsyncDownloadTask(main, "http://update.example/update_platform/download/gone.apk").execute(); // 404
		assertNull(nextStarted());

		prefs().edit().putLong("today", now - 3600000L).commit(); // checked an hour ago
		start(MainActivity.class, new Intent(app, MainActivity.class));
		// Less than a day since the stamp: the stamp is unchanged, and the latest dialog is still
		// the cancelled one, so no new dialog was shown.
		assertEquals(now - 3600000L, prefs().getLong("today", 0));
		assertTrue(ShadowDialog.getLatestDialog() == dialog);

		// A zero stamp would allow a check, but on the gongxinbu channel none runs: the stamp
		// stays 0 and no dialog appears.
		prefs().edit().putLong("today", 0).commit();
		BaseConfigration.CHANNEL = "gongxinbu";
		start(MainActivity.class, new Intent(app, MainActivity.class));
		assertEquals(0, prefs().getLong("today", 0));
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}
}
