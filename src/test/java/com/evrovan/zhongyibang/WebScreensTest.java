/*
 * Robolectric tests for the app's web-backed screens (diet, find a doctor, medicine search and the
 * generic web page), run against a local backend over HTTP. Each test starts an activity through
 * the harness, drives it with clicks, touches, JavaScript-bridge calls and WebViewClient
 * callbacks, then reads what the WebView was told to load. Recorder, the WebView shadow registered
 * in @Config, keeps that history. Tests needing a real user call register, then op, then logIn,
 * before starting a screen. The shared BaseConfigration statics (UID, MID, GPS, LOGIN,
 * fromServerALL) carry state between the app and these checks. until advances the main looper in
 * small steps until asynchronous work has landed.
 */
package com.evrovan.zhongyibang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.LocateDoctorActivity;
import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.activities.MainActivity;
import com.evrovan.zhongyibang.activities.PrescriptionActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.dialogs.ShareDialog;
import com.evrovan.zhongyibang.javascript.JSInvoker;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Diet, find a doctor, medicine search, the web pages' own rules. */
@Config(shadows = WebScreensTest.Recorder.class)
public class WebScreensTest extends AppHarness {

	/** The WebView as Robolectric has it, plus every URL it was asked to load and the last POST. */
	@Implements(WebView.class)
	public static class Recorder extends ShadowWebView {
		/**
		 * Every URL passed to loadUrl, in order, javascript: calls included; tests compare its
		 * size to tell whether a call loaded anything.
		 */
		final List<String> loads = new ArrayList<String>();
		String postedUrl;
		byte[] posted;

		/**
		 * Records the URL, then delegates so ShadowWebView's last-loaded URL, which last() reads,
		 * is still updated.
		 */
		@Implementation
		@Override
		protected void loadUrl(String url) {
			loads.add(url);
			super.loadUrl(url);
		}

		/**
		 * Only stores the target and body; it does not delegate to the parent shadow.
		 */
		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			posted = data;
		}
	}

	// ---- diet ----

	@Test
	public void dietPageReloadsForTheMemberPicked() throws Exception {
		String[] user = register();
		// Gives the main person a nickname; the diet page's title is later checked against it.
		op("zyb_mod_userinfo&uid=" + user[0] + "&person_id=" + user[1] + "&info="
				+ enc("{\"nick_name\":\"老王\",\"sex\":\"0\",\"birthday\":\"1970.1.1\"}"));
		String member = op("zyb_add_assist&uid=" + user[0] + "&info="
				+ enc("{\"nick_name\":\"小红\",\"sex\":\"1\",\"birthday\":\"2000.5.1\"}")).get("person_id").getAsString();
		logIn(user);
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		// logIn set this flag to true, so waiting for false means the main menu's member fetch has
		// finished.
		until(() -> !BaseConfigration.fromServerALL); // the main menu has fetched the members
		main.findViewById(R.id.m06).performClick();
		Intent food = nextStarted();
		assertEquals(1, food.getIntExtra("from", 0));
		String query = "/zhongyibang/food?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
				+ "&app=zyb&os=android&uid=" + user[0];
		// The main menu builds the URL on one host with the main person's id (user[1]); after a
		// member is picked, the page reloads the same query on the other host.
		assertEquals("http://zhongyi.example" + query + "&id=" + user[1], food.getStringExtra("open_url"));

		WebViewActivity page = start(WebViewActivity.class, food);
		assertEquals(food.getStringExtra("open_url"), last(page));
		// The title only shows once the client sees a page start.
		pageStarted(page, last(page));
		TextView title = page.findViewById(R.id.toptitle);
		assertEquals("为老王挑选", title.getText().toString());
		page.findViewById(R.id.topTitleLayout).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.scrollmembers).getVisibility());
		View strip = page.findViewById(R.id.members);
		assertEquals("小红", ((TextView) strip.findViewById(R.id.name2)).getText().toString());
		strip.findViewById(R.id.member_2).performClick();
		// Picking the second member reloads with that member's person_id, updates the title and
		// hides the strip again.
		assertEquals("http://herbal.example" + query + "&id=" + member, last(page));
		assertEquals("为小红挑选", title.getText().toString());
		assertEquals(View.GONE, page.findViewById(R.id.scrollmembers).getVisibility());
	}

	// ---- find a doctor ----

	@Test
	public void doctorPageGetsTheLocationOnce() {
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		main.findViewById(R.id.m02).performClick();
		Intent intent = nextStarted();
		String url = intent.getStringExtra("open_url");
		assertEquals(LocateDoctorActivity.SEARCHURL + "&uid=" + BaseConfigration.UID, url);
		LocateDoctorActivity doctor = start(LocateDoctorActivity.class, intent);
		// No location is known yet, so the request must load nothing, not even the JavaScript
		// callback.
		js(doctor).action("gps", "onGps"); // the page asks before a location is known
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rec(doctor).loads.isEmpty());

		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE));
		locations.simulateLocation(location(39.9, 116.4));
		shadowOf(Looper.getMainLooper()).idle();
		// Location is written as longitude then latitude: lat 39.9 and lng 116.4 give
		// "116.4,39.9". The callback runs first, then the search URL reloads once with &gps
		// appended.
		assertEquals(Arrays.asList("javascript:onGps('116.4,39.9')", url + "&gps=116.4,39.9"), rec(doctor).loads);
		assertEquals("116.4,39.9", BaseConfigration.GPS);
		// later fixes (an hour on, as requested) and the 2 s fallback load no page again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		locations.simulateLocation(location(40.0, 116.5));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rec(doctor).loads.size());
		js(doctor).action("gps", "onGps");
		shadowOf(Looper.getMainLooper()).idle();
		// A later gps request still answers, using the newest coordinates (lat 40.0, lng 116.5).
		assertEquals("javascript:onGps('116.5,40.0')", last(doctor));

		// a tel: link opens the dialer; a link to another site goes to the browser, away from JSInvoker
		WebViewClient client = shadowOf(web(doctor)).getWebViewClient();
		// true means the link was handed to another app; false, as for the app's own search URL
		// below, lets the WebView load it.
		assertTrue(client.shouldOverrideUrlLoading(web(doctor), "tel:01012345678"));
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		assertTrue(client.shouldOverrideUrlLoading(web(doctor), "http://evil.example/x"));
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://evil.example/x"), browser.getData());
		assertFalse(client.shouldOverrideUrlLoading(web(doctor), LocateDoctorActivity.SEARCHURL + "&query=x"));
	}

	/**
	 * The disease page's goToDoctor call opens the doctor screen pre-searched, and a picked
	 * suggestion loads its own search.
	 */
	@Test
	public void doctorSearchFromAPageAndBySuggestion() throws Exception {
		WebViewActivity disease = page("http://herbal.example/zhongyibang/autognosis/disease?name=x");
		// word, city and word_type become the query, city and word_type parameters, each
		// URL-encoded in that order.
		js(disease).action("goToDoctor", "{\"word\":\"头痛\",\"word_type\":\"疾病\",\"city\":\"北京\"}");
		Intent intent = nextStarted();
		assertEquals(LocateDoctorActivity.SEARCHURL + "&uid=" + BaseConfigration.UID + "&query=" + enc("头痛") + "&city="
				+ enc("北京") + "&word_type=" + enc("疾病"), intent.getStringExtra("open_url"));
		LocateDoctorActivity doctor = start(LocateDoctorActivity.class, intent);
		EditText box = doctor.findViewById(R.id.searchquery);
		assertEquals("头痛", box.getText().toString());

		// The box is touched before each edit; until is needed because the suggestion list appears
		// asynchronously.
		touch(box);
		box.setText("邓");
		ListView sugg = doctor.findViewById(R.id.sugg);
		until(() -> sugg.getVisibility() == View.VISIBLE);
		sugg.performItemClick(null, 0, 0);
		// In this URL the query comes before uid, and gps is present but empty because no location
		// was simulated in this test.
		assertEquals(LocateDoctorActivity.SEARCHURL + "&query=" + enc("邓铁涛") + "&uid=" + BaseConfigration.UID + "&gps=",
				last(doctor));
		// Enter on an empty box searches nothing
		int loads = rec(doctor).loads.size();
		touch(box);
		box.setText("");
		enter(box);
		assertEquals(loads, rec(doctor).loads.size());
	}

	// ---- medicine search ----

	@Test
	public void medicineHomeWordButtonsAndSearch() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		main.findViewById(R.id.m04).performClick();
		PrescriptionActivity medicine = start(PrescriptionActivity.class, nextStarted());
		assertEquals(PrescriptionActivity.HOMELINK + "&uid=" + BaseConfigration.UID, last(medicine));
		// The search base orders its parameters mid, app, os, ver, query, unlike the home link
		// above.
		String search = "http://zhongyi.evrovan.com/zhongyibang/medicine?mid=" + BaseConfigration.MID
				+ "&app=zyb&os=android&ver=" + BaseConfigration.VERSION + "&query=";
		EditText box = medicine.findViewById(R.id.searchquery);
		int[] words = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
		for (int id : words) {
			Button word = medicine.findViewById(id);
			word.performClick();
			String text = word.getText().toString();
			// Each word button loads a search for its own label and also copies the label into the
			// box.
			assertEquals(search + enc(text) + "&uid=" + BaseConfigration.UID, last(medicine));
			assertEquals(text, box.getText().toString());
		}

		touch(box);
		box.setText("六味");
		ListView sugg = medicine.findViewById(R.id.sugg);
		until(() -> sugg.getVisibility() == View.VISIBLE);
		// While suggestions are shown the WebView is hidden; choosing one shows it again.
		assertEquals(View.GONE, web(medicine).getVisibility());
		sugg.performItemClick(null, 0, 0);
		assertEquals(search + enc("六味地黄丸") + "&uid=" + BaseConfigration.UID, last(medicine));
		assertEquals(View.VISIBLE, web(medicine).getVisibility());
		// Network images are blocked from page start until onPageFinished, as the next asserts
		// show.
		pageStarted(medicine, last(medicine)); // images wait while the page loads, then show
		assertTrue(web(medicine).getSettings().getBlockNetworkImage());
		shadowOf(web(medicine)).getWebViewClient().onPageFinished(web(medicine), last(medicine));
		assertFalse(web(medicine).getSettings().getBlockNetworkImage());
		WebViewClient client = shadowOf(web(medicine)).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web(medicine), "tel:01012345678"));
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
		// Enter on an empty box searches nothing
		int loads = rec(medicine).loads.size();
		touch(box);
		box.setText("");
		enter(box);
		assertEquals(loads, rec(medicine).loads.size());
	}

	// ---- web pages ----

	@Test
	public void favouriteNeedsLoginThenAddsAndRemoves() throws Exception {
		String[] user = register();
		String url = "http://herbal.example/zhongyibang/medicine?uid=" + BaseConfigration.UID + "&query=" + enc("逍遥丸");
		// collectId is filled per call: "0" for the first calls, later the id read from the
		// favourites page.
		String collect = "{\"id\":\"逍遥丸\",\"type\":\"medicine\",\"collectId\":\"%s\"}";
		WebViewActivity page = page(url);
		js(page).action("collect", String.format(collect, "0"));
		shadowOf(Looper.getMainLooper()).idle();
		View storage = page.findViewById(R.id.storage);
		assertEquals(View.VISIBLE, storage.getVisibility());
		// Tapping the star while logged out opens the login screen, passing the page URL as "url".
		storage.performClick();
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(url, login.getStringExtra("url"));

		LoginActivity screen = start(LoginActivity.class, login);
		// The login scenes share the title bar's parent: child 1 holds the password-login button,
		// child 3 the phone and password form.
		ViewGroup scenes = (ViewGroup) screen.findViewById(R.id.ld_login_titlebar).getParent();
		scenes.getChildAt(1).findViewById(R.id.passwordlogin).performClick();
		until(() -> !screen.getAnimating());
		View scene3 = scenes.getChildAt(3);
		((EditText) scene3.findViewById(R.id.phonenumber)).setText(user[0]);
		((EditText) scene3.findViewById(R.id.passwd)).setText(PASSWORD);
		scene3.findViewById(R.id.next).performClick();
		// started() polls rather than taking the next intent at once, because login goes through
		// the backend first.
		Intent back = started();
		// The expected return URL is the original one with the segment "uid=" + MID replaced by
		// the new user's phone.
		String mine = url.replace("uid=" + BaseConfigration.MID, "uid=" + user[0]);
		assertEquals(mine, back.getStringExtra("open_url"));
		assertTrue(BaseConfigration.LOGIN);

		page = start(WebViewActivity.class, back);
		assertEquals(mine, last(page));
		js(page).action("collect", String.format(collect, "0"));
		shadowOf(Looper.getMainLooper()).idle();
		View star = page.findViewById(R.id.storage);
		star.performClick();
		// Adding a favourite is asynchronous; the star turns selected only once the backend has
		// answered.
		until(star::isSelected);
		// Pulls the saved entry's numeric data-id out of the favourites HTML so the page can name
		// it later.
		Matcher saved = Pattern.compile("data-id=\"(\\d+)\"[^<]*medicine：逍遥丸").matcher(favourites(user[0]));
		assertTrue(saved.find());
		star.performClick();
		until(() -> !star.isSelected());
		assertTrue(favourites(user[0]).contains("还没有收藏"));
		// the page comes back still naming the removed favourite: it shows as not collected
		pageStarted(page, mine);
		// The page names an id that was already removed, and the star must still show as not
		// collected.
		js(page).action("collect", String.format(collect, saved.group(1)));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(star.isSelected());
		star.performClick(); // so a tap adds it again
		until(star::isSelected);
	}

	@Test
	public void shareDialogReachesWeChatMomentsAndQQ() {
		String url = "http://herbal.example/zhongyibang/medicine?query=x&uid=" + BaseConfigration.UID;
		WebViewActivity page = page(url);
		js(page).action("share", "{\"title\":\"逍遥丸\",\"content\":\"中成药\",\"imgUrl\":\"\"}");
		shadowOf(Looper.getMainLooper()).idle();
		View share = page.findViewById(R.id.share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Grid items 0 and 1 both go to the first client package and item 2 to the second, as the
		// clients array below records. With neither installed each tap shows a toast and the
		// dialog stays open.
		shareTo(dialog, 0);
		assertEquals("微信客户端还未安装", ShadowToast.getTextOfLatestToast());
		shareTo(dialog, 2);
		assertEquals("QQ客户端还未安装", ShadowToast.getTextOfLatestToast());
		shareTo(dialog, 1);
		assertEquals("微信客户端还未安装", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		for (String client : new String[] {"com.tencent.mm", "com.tencent.mobileqq"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = client;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		String[] clients = {"com.tencent.mm", "com.tencent.mm", "com.tencent.mobileqq"};
		for (int item = 0; item < 3; item++) {
			// After installing both packages, every item must show exactly one success toast,
			// close the dialog, target its package and end its text with the page URL plus an
			// appname parameter.
			int toasts = ShadowToast.shownToastCount();
			share.performClick();
			dialog = ShadowDialog.getLatestDialog();
			shareTo(dialog, item);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
			assertFalse(dialog.isShowing());
			Intent sent = nextStarted();
			assertEquals(clients[item], sent.getPackage());
			assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(url + "&appname=miaoshou"));
		}
	}

	@Test
	public void shareImageFallsBackWhenThePageImageIsMissing() throws Exception {
		String share = "{\"title\":\"t\",\"content\":\"c\",\"imgUrl\":\"%s\"}";
		WebViewActivity good = page("http://herbal.example/zhongyibang/food?x=1");
		js(good).action("share", String.format(share, "http://img.cdn.example/head/a.png"));
		WebViewActivity missing = page("http://herbal.example/zhongyibang/food?x=2");
		js(missing).action("share", String.format(share, "http://img.cdn.example/missing.png"));
		shadowOf(Looper.getMainLooper()).idle();
		// the checks are AsyncTasks run in turn: once a later one has answered, both are settled
		boolean[] settled = new boolean[1];
		// A no-op task queued after the two image checks; until keeps idling the looper so its
		// onPostExecute can run and set the flag.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}

			@Override
			protected void onPostExecute(Void none) {
				settled[0] = true;
			}
		}.execute();
		until(() -> settled[0]);
		assertEquals("http://img.cdn.example/head/a.png", shareImage(good));
		// An image the backend cannot serve is replaced by the app logo path on the same image
		// host.
		assertEquals("http://img.cdn.example/app/zyb_80.png", shareImage(missing));
	}

	@Test
	public void editButtonShowsOnHistoryPagesOnly() {
		String history = "http://herbal.example/zhongyibang/match/history?uid=x";
		WebViewActivity page = page(history);
		Button edit = page.findViewById(R.id.editbtn);
		pageStarted(page, history);
		// The edit button's visibility is settled after a delay, hence 400 ms of looper time after
		// each page start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		// Tapping edit switches its label and calls the page's toggleShow; the page's cancelEdit
		// call restores the label and clears the selection.
		assertEquals("取消", edit.getText().toString());
		assertEquals("javascript:window.toggleShow()", last(page));
		js(page).action("cancelEdit");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("编辑", edit.getText().toString());
		assertFalse(edit.isSelected());
		pageStarted(page, "http://herbal.example/zhongyibang/medicine?query=x");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(View.GONE, edit.getVisibility());
	}

	@Test
	public void titlesTelLinksBackHomeAndTheErrorPage() {
		String url = "http://herbal.example/shifang/prescription.php?id=1&uid=x";
		WebViewActivity page = page(url);
		WebView web = web(page);
		TextView title = page.findViewById(R.id.toptitle);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "处方报告");
		// A later title is not applied here, so the first one received stays on the bar.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "找不到网页");
		assertEquals("处方报告", title.getText().toString());

		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:01012345678"));
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals(Uri.parse("tel:01012345678"), call.getData());
		assertTrue(client.shouldOverrideUrlLoading(web, "https://evil.example/a"));
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
		assertFalse(client.shouldOverrideUrlLoading(web, "http://herbal.example/zhongyibang/food?x=1"));
		// GPS is set for the disease check and restored right after, since it is shared static
		// state; the intercepted disease URL is reloaded with &gps appended.
		String gps = BaseConfigration.GPS;
		BaseConfigration.GPS = "116.4,39.9";
		String disease = "http://herbal.example/zhongyibang/autognosis/disease?name=x";
		assertTrue(client.shouldOverrideUrlLoading(web, disease));
		BaseConfigration.GPS = gps;
		assertEquals(disease + "&gps=116.4,39.9", last(page));

		// With history, back calls goBack once and shows the back-to-home button.
		shadowOf(web).setCanGoBack(true);
		page.findViewById(R.id.back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(View.VISIBLE, page.findViewById(R.id.backmain).getVisibility());
		page.findViewById(R.id.backmain).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		// After a load error, -2 here, the error asset is shown, and back then finishes the screen
		// without another goBack.
		client.onReceivedError(web, -2, "net", url);
		assertEquals("file:///android_asset/html/error.html", last(page));
		page.findViewById(R.id.back).performClick(); // after an error back leaves the screen
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(page.isFinishing());
	}

	@Test
	public void schemeLinksOpenOnlyTheAppsOwnPages() throws Exception {
		// Own links include a subdomain and an upper-case scheme and host. Foreign ones include a
		// look-alike prefix, the host only in a query, a javascript: URL and a local file; none of
		// those must load anything.
		String[] own = {"http://herbal.example/zhongyibang/food?x=1", "https://m.herbal.example/a", "HTTP://Herbal.Example/b"};
		String[] foreign = {"http://xherbal.example/a", "http://evil.example/?u=herbal.example",
				"javascript:alert(1)//herbal.example", "file:///android_asset/html/error.html"};
		for (String url : own) {
			assertEquals(url, last(link(url)));
		}
		for (String url : foreign) {
			assertNull(url, last(link(url)));
		}
	}

	// ---- helpers, also used by DiagnosisTest ----

	static final String PASSWORD = "zyb-pass-1";

	/** A new user on the backend (code from its SMS stand-in, password set): {phone, main person id}. */
	static String[] register() throws Exception {
		// "139" plus eight zero-padded digits, e.g. nextInt 42 gives 13900000042.
		String phone = "139" + String.format("%08d", new Random().nextInt(100000000));
		assertEquals("ok", op("zyb_get_authcode&uid=" + phone).get("code").getAsString());
		String code = null;
		// The code is read from the backend's outbox file; the last line for this phone wins, and
		// code stays null if there is none.
		for (String line : Files.readAllLines(Paths.get("stubs/backend/work/sms-outbox.txt"))) {
			if (line.startsWith(phone + " ")) {
				code = line.substring(phone.length() + 1).trim();
			}
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		StringBuilder sec = new StringBuilder();
		// Lower-case hex MD5 of the password, two digits per byte (byte -1 gives "ff"), so 32
		// characters.
		for (byte b : md5.digest(PASSWORD.getBytes(StandardCharsets.UTF_8))) {
			sec.append(String.format("%02x", b));
		}
		// The code and hashed password together set the account's password; the reply names the
		// main person.
		JsonObject done = op("zyb_mod_sec&uid=" + phone + "&auth_code=" + code + "&auth_sec=" + sec);
		return new String[] {phone, done.get("person_id").getAsString()};
	}

	/** Logged in the way LoginActivity.submit does it; the screens then fetch the members. */
	static void logIn(String[] user) {
		ZhongYiBangUtil.submitEdit(true, user[0], user[1]);
		// Set so the screens fetch the member list; tests that need the members wait for it to
		// drop back to false.
		BaseConfigration.fromServerALL = true;
	}

	static JsonObject op(String query) throws Exception {
		// The query is appended after op= as given, so callers must URL-encode values themselves,
		// as with enc.
		return JsonParser.parseString(fetch("http://api.example/tcm/?op=" + query)).getAsJsonObject();
	}

	static String fetch(String url) throws Exception {
		// A blocking read of the whole reply body as UTF-8; any connection or HTTP failure
		// surfaces as an exception.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String enc(String s) throws Exception {
		// Form encoding: a space becomes '+', and the Chinese text becomes %XX byte escapes.
		return URLEncoder.encode(s, "utf-8");
	}

	static void until(BooleanSupplier condition) {
		await(() -> {
			// Each poll advances the main looper by 50 ms of simulated time before checking the
			// condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	static WebView web(Activity activity) {
		return activity.findViewById(R.id.webview);
	}

	static Recorder rec(Activity activity) {
		// Yields a Recorder because @Config installs it as the WebView shadow.
		return Shadow.extract(web(activity));
	}

	static String last(Activity activity) {
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	static JSInvoker js(Activity activity) {
		// The activity must have registered its bridge under the name "JSInvoker", otherwise this
		// cast fails on null.
		return (JSInvoker) shadowOf(web(activity)).getJavascriptInterface("JSInvoker");
	}

	private Intent started() {
		Intent[] next = new Intent[1];
		// The one-slot array lets the lambda hand back the intent it found.
		until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private WebViewActivity page(String url) {
		return start(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("open_url", url));
	}

	private WebViewActivity link(String url) throws Exception {
		// Opens the screen through a deep link whose url parameter carries the encoded target.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sogouzhongyibang://open?url=" + enc(url)));
		return start(WebViewActivity.class, view.setClass(app, WebViewActivity.class));
	}

	/** The WebView engine starting to load a page. */
	private static void pageStarted(Activity page, String url) {
		// Passes no favicon, as when a page begins loading.
		shadowOf(web(page)).getWebViewClient().onPageStarted(web(page), url, null);
	}

	private static void shareTo(Dialog dialog, int item) {
		GridView grid = dialog.findViewById(R.id.share_gridview);
		// Idling before the click lets the grid create its children; idling after runs what the
		// click posted.
		shadowOf(Looper.getMainLooper()).idle();
		grid.getChildAt(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String shareImage(Activity page) {
		page.findViewById(R.id.share).performClick();
		try {
			// Reads ShareDialog's private imageUrl by reflection, from the dialog the share button
			// just opened.
			Field image = ShareDialog.class.getDeclaredField("imageUrl");
			image.setAccessible(true);
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.dismiss();
			return (String) image.get(dialog);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static String favourites(String uid) throws Exception {
		return fetch("http://herbal.example/zhongyibang/favorite?uid=" + uid);
	}

	private static Location location(double lat, double lng) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Stamped with the current wall-clock and elapsed-realtime values.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	private static void touch(View view) {
		// Only a down event at (1,1) is sent, with no matching up.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private static void enter(View view) {
		// Only the key-down of Enter is sent.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}
}
