/*
 * Robolectric tests that walk LoginActivity's scenes. Scene 1 takes a number for an SMS code,
 * scene 2 the code, and scene 3 a number and password. Scenes 4 to 6 register or reset with a
 * number, a code and two passwords. The backend is driven directly over HTTP as a fixture: users
 * are created by code, and SMS codes are read from its outbox file, whose lines are a number, a
 * space and the code. Each test uses a fresh random number. It checks where the app goes next,
 * what it stores in shared preferences, and, from the backend log, that its requests came over
 * HTTPS.
 */
package com.evrovan.zhongyibang;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.activities.PersonalCenterActivity;
import com.evrovan.zhongyibang.activities.PersonalCenterEditActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Log in (SMS code, password) and register / reset password, through LoginActivity's scenes. */
public class LoginTest extends AppHarness {

	@Test
	public void smsCodeLoginFromPersonalCenterStoresTheUserAndReturns() throws Exception {
		String phone = phone();
		// Made on the backend first, so the app's SMS login finds an existing user.
		String personId = registerByHttp(phone, null);
		PersonalCenterActivity pc = start(PersonalCenterActivity.class, new Intent());
		pc.findViewById(R.id.login).performClick();
		Intent toLogin = nextStarted();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		LoginActivity login = start(LoginActivity.class, toLogin);

		toCodeScene(login, phone);
		type(scene(login, 2), R.id.checkcode, "0"); // codes start with 1..9: a wrong code
		scene(login, 2).findViewById(R.id.next).performClick();
		untilToast("验证码错误");
		assertNull(nextStarted());

		// The real code is the last one the outbox holds for this number.
		type(scene(login, 2), R.id.checkcode, lastCode(phone));
		scene(login, 2).findViewById(R.id.next).performClick();
		Intent back = startedNext();
		assertEquals(PersonalCenterActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP returns to the existing personal center rather than stacking a new one.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertLoggedIn(phone, personId);
		// Both the code request and the code login must have gone out over HTTPS.
		sentOverHttps("zyb_get_authcode", phone);
		sentOverHttps("zyb_login_code", phone);
	}

	@Test
	public void smsCodeLoginOfANewNumberGoesOnToTheProfileFirst() throws Exception {
		String phone = phone();
		LoginActivity login = start(LoginActivity.class, loginFrom(LoginActivity.FROM_DIAGNOSIS));
		toCodeScene(login, phone);
		type(scene(login, 2), R.id.checkcode, lastCode(phone));
		scene(login, 2).findViewById(R.id.next).performClick();
		Intent toEdit = startedNext();
		// An unknown number logged in by code goes to the profile editor instead of back.
		assertEquals(PersonalCenterEditActivity.class.getName(), toEdit.getComponent().getClassName());
		assertEquals(phone, toEdit.getStringExtra("registuid"));
		// The number and the login's origin travel on to the profile editor.
		assertEquals(LoginActivity.FROM_DIAGNOSIS, toEdit.getIntExtra(LoginActivity.FROM, -1));
		assertFalse(ZhongYiBangApplication.Preferences.getBoolean("login", false)); // not until the profile is saved
	}

	@Test
	public void passwordLoginSendsTheMd5AndReturnsToTheWebPageWithTheNewUid() throws Exception {
		String phone = phone();
		String personId = registerByHttp(phone, "secret-1");
		// The page URL carries MID as its uid; after login that value must be swapped for the
		// number.
		String page = "http://zhongyi.evrovan.com/zhongyibang/favorite?mid=" + BaseConfigration.MID + "&uid="
				+ BaseConfigration.MID + "&app=zyb";
		LoginActivity login = start(LoginActivity.class,
				loginFrom(LoginActivity.FROM_WEB).putExtra(LoginActivity.URL, page));
		View s3 = toPasswordScene(login);

		type(s3, R.id.phonenumber, phone);
		type(s3, R.id.passwd, "secret-2");
		s3.findViewById(R.id.next).performClick();
		untilToast("用户密码错误");
		assertNull(nextStarted());

		type(s3, R.id.passwd, "secret-1");
		s3.findViewById(R.id.next).performClick();
		Intent back = startedNext();
		assertEquals(WebViewActivity.class.getName(), back.getComponent().getClassName());
		// Only the uid parameter changes: MID is replaced by the phone number, and the rest of the
		// URL stays.
		assertEquals(page.replace("uid=" + BaseConfigration.MID, "uid=" + phone), back.getStringExtra("open_url"));
		assertLoggedIn(phone, personId);
		// The backend holds the md5 of the password, so success shows the app sent a matching
		// hash.
		sentOverHttps("zyb_login_sec", phone);
	}

	@Test
	public void registerChecksTheNumberThenCodePasswordsAndProfile() throws Exception {
		String phone = phone();
		LoginActivity login = start(LoginActivity.class, loginFrom(LoginActivity.FROM_PERSONAL));
		scene(login, 1).findViewById(R.id.register).performClick();
		until(() -> !login.getAnimating());
		// The count is taken before, so only a newly sent code satisfies the wait.
		int sent = smsCount(phone);
		type(scene(login, 4), R.id.phonenumber, phone);
		scene(login, 4).findViewById(R.id.next).performClick(); // zyb_ck_regist, then the dialog
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		confirmDialog(phone);
		// Scene 5 is in place and a new code is in the outbox.
		until(() -> !login.getAnimating() && smsCount(phone) > sent);
		type(scene(login, 5), R.id.checkcode, lastCode(phone));
		scene(login, 5).findViewById(R.id.next).performClick();
		// Scene 6 counts as shown once it is an inflated ViewGroup rather than a stub.
		until(() -> scene(login, 6) instanceof ViewGroup && !login.getAnimating());

		View s6 = scene(login, 6);
		type(s6, R.id.passwd1, "pass-1");
		type(s6, R.id.passwd2, "pass-2");
		s6.findViewById(R.id.next).performClick();
		// The mismatch is caught in the app, so the toast is there without waiting.
		assertEquals("密码输入不一致", ShadowToast.getTextOfLatestToast());
		type(s6, R.id.passwd2, "pass-1");
		s6.findViewById(R.id.next).performClick();
		Intent toEdit = startedNext();
		assertEquals(PersonalCenterEditActivity.class.getName(), toEdit.getComponent().getClassName());
		assertEquals(phone, toEdit.getStringExtra("registuid"));
		assertFalse(ZhongYiBangApplication.Preferences.getBoolean("login", false));

		PersonalCenterEditActivity edit = start(PersonalCenterEditActivity.class, toEdit);
		((EditText) edit.findViewById(R.id.edit_nickname)).setText("新用户");
		edit.findViewById(R.id.edit_gender_male).performClick();
		edit.findViewById(R.id.edit_save).performClick();
		Intent done = startedNext();
		assertEquals(PersonalCenterActivity.class.getName(), done.getComponent().getClassName());
		assertLoggedIn(phone, toEdit.getStringExtra("registpersonid"));
		// the password set while registering logs in
		assertTrue(http("zyb_login_sec&uid=" + phone + "&auth_sec=" + md5("pass-1")).contains("\"ok\""));
		// Registration goes through the code login and then the password set, both over HTTPS.
		sentOverHttps("zyb_login_code", phone);
		sentOverHttps("zyb_mod_sec", phone);
	}

	/** The code is sent again to the number now in the field, once the countdown is over. */
	@Test
	public void resendGoesToTheNumberInTheField() throws Exception {
		// Two fresh numbers: the first gets the initial code, and the second is typed in before
		// resending.
		String phone = phone(), corrected = phone();
		LoginActivity login = start(LoginActivity.class, loginFrom(LoginActivity.FROM_PERSONAL));
		scene(login, 1).findViewById(R.id.register).performClick();
		until(() -> !login.getAnimating());
		type(scene(login, 4), R.id.phonenumber, phone);
		scene(login, 4).findViewById(R.id.next).performClick();
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		confirmDialog(phone);
		// Greater than 0 is enough here, since the number is new.
		until(() -> !login.getAnimating() && smsCount(phone) > 0);
		View resend = scene(login, 5).findViewById(R.id.newcheckcode);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the resend countdown
		// 61 seconds of looper time is enough for the countdown to re-enable resend.
		assertTrue(resend.isEnabled());
		type(scene(login, 5), R.id.phonenumber, corrected);
		resend.performClick();
		until(() -> smsCount(corrected) > 0);
	}

	@Test
	public void resetPasswordThroughTheCodeThenLogInWithTheNewPassword() throws Exception {
		String phone = phone();
		String personId = registerByHttp(phone, "old-pass");
		LoginActivity login = start(LoginActivity.class, loginFrom(LoginActivity.FROM_PERSONAL));
		View s3 = toPasswordScene(login);
		s3.findViewById(R.id.passwordlogin).performClick(); // forgot the password: Login2Dialog
		// Confirming the dialog switches scene 4 to reset mode.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		until(() -> !login.getAnimating());
		assertEquals("重新设置账号密码", ((TextView) login.findViewById(R.id.toptitle)).getText().toString());

		int sent = smsCount(phone);
		type(scene(login, 4), R.id.phonenumber, phone);
		scene(login, 4).findViewById(R.id.next).performClick(); // reset mode: no registration check
		// The dialog asks to confirm the number before the code is sent.
		confirmDialog(phone);
		until(() -> !login.getAnimating() && smsCount(phone) > sent);
		type(scene(login, 5), R.id.checkcode, lastCode(phone));
		scene(login, 5).findViewById(R.id.next).performClick();
		until(() -> scene(login, 6) instanceof ViewGroup && !login.getAnimating());
		type(scene(login, 6), R.id.passwd1, "new-pass");
		type(scene(login, 6), R.id.passwd2, "new-pass");
		scene(login, 6).findViewById(R.id.next).performClick();
		assertEquals(PersonalCenterActivity.class.getName(), startedNext().getComponent().getClassName());
		assertLoggedIn(phone, personId);

		// A fresh activity shows the backend now accepts the new password.
		LoginActivity again = start(LoginActivity.class, loginFrom(LoginActivity.FROM_PERSONAL));
		View p = toPasswordScene(again);
		type(p, R.id.phonenumber, phone);
		type(p, R.id.passwd, "new-pass");
		p.findViewById(R.id.next).performClick();
		assertEquals(PersonalCenterActivity.class.getName(), startedNext().getComponent().getClassName());
	}

	/** LoginActivity.errorCodeToast and the register check's answer, each from a real server error. */
	@Test
	public void serverErrorsShowTheirToasts() throws Exception {
		LoginActivity login = start(LoginActivity.class, loginFrom(LoginActivity.FROM_PERSONAL));
		View s3 = toPasswordScene(login);
		type(s3, R.id.phonenumber, phone());
		type(s3, R.id.passwd, "whatever");
		s3.findViewById(R.id.next).performClick();
		untilToast("用户未注册");

		LoginActivity sms = start(LoginActivity.class, loginFrom(LoginActivity.FROM_PERSONAL));
		type(scene(sms, 1), R.id.phonenumber, "1380013800x"); // 11 characters, not all digits
		scene(sms, 1).findViewById(R.id.next).performClick();
		// The app sends this number on, and the server's error shows as a toast.
		confirmDialog("1380013800x");
		untilToast("手机号不合法");

		// A number already registered makes the register check refuse it, with no navigation.
		String phone = phone();
		registerByHttp(phone, null);
		LoginActivity reg = start(LoginActivity.class, loginFrom(LoginActivity.FROM_PERSONAL));
		scene(reg, 1).findViewById(R.id.register).performClick();
		until(() -> !reg.getAnimating());
		type(scene(reg, 4), R.id.phonenumber, phone);
		scene(reg, 4).findViewById(R.id.next).performClick();
		untilToast("手机号已注册");
		assertNull(nextStarted());
	}

	// ---- helpers ----

	private Intent loginFrom(int from) {
		return new Intent(app, LoginActivity.class).putExtra(LoginActivity.FROM, from);
	}

	/** Scene 1's number, the dialog's confirm, then scene 2 once in place with the code sent. */
	private void toCodeScene(LoginActivity login, String phone) {
		// Counting before sending means a code left from earlier does not end the wait.
		int sent = smsCount(phone);
		type(scene(login, 1), R.id.phonenumber, phone);
		scene(login, 1).findViewById(R.id.next).performClick();
		confirmDialog(phone);
		until(() -> !login.getAnimating() && smsCount(phone) > sent);
	}

	private View toPasswordScene(LoginActivity login) {
		scene(login, 1).findViewById(R.id.passwordlogin).performClick();
		until(() -> !login.getAnimating());
		return scene(login, 3);
	}

	private void assertLoggedIn(String phone, String personId) {
		SharedPreferences prefs = ZhongYiBangApplication.Preferences;
		assertTrue(prefs.getBoolean("login", false));
		assertEquals(phone, prefs.getString("uid", null));
		// The person id is kept in a preferences file named after the number, not in the app's
		// main preferences.
		assertEquals(personId, app.getSharedPreferences(phone, 0).getString("personalid", null));
	}

	/** Scene k of activity_login (the title bar is child 0; an inflated stub keeps its place). */
	static View scene(LoginActivity login, int k) {
		return ((ViewGroup) login.findViewById(R.id.ld_login_titlebar).getParent()).getChildAt(k);
	}

	static void type(View scene, int id, String text) {
		((EditText) scene.findViewById(id)).setText(text);
	}

	private void confirmDialog(String phone) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) d.findViewById(R.id.dialog_message)).getText().toString().contains(phone));
		d.findViewById(R.id.dialog_confirm).performClick();
	}

	private Intent startedNext() {
		// peek does not consume, so after the wait nextStarted still returns that intent.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		return nextStarted();
	}

	private static void untilToast(String text) {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper with its clock (the scene animations and network answers) until cond holds. */
	static void until(BooleanSupplier cond) {
		// Unlike await, this advances the looper clock 20 ms per round so animations and
		// countdowns progress; the 15 s limit is wall-clock time, and a condition already true
		// returns at once.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// ---- the backend, as a fixture: users made directly, SMS codes read from the outbox ----

	static String phone() {
		// 15 plus nine zero-padded random digits makes an 11-digit number; for example, 42 gives
		// 15000000042.
		return "15" + String.format("%09d", ThreadLocalRandom.current().nextLong(1000000000L));
	}

	static String http(String opAndParams) throws Exception {
		return get("http://api.example/tcm/?op=" + opAndParams);
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static List<String> outbox() throws Exception {
		// The path is relative, so it resolves against the working directory the tests run in.
		return Files.readAllLines(Paths.get("stubs/backend/work/sms-outbox.txt"));
	}

	static int smsCount(String phone) {
		try {
			// Lines are matched on the number plus a space, so a number cannot match a longer one
			// it prefixes; a missing outbox counts as zero.
			return (int) outbox().stream().filter(l -> l.startsWith(phone + " ")).count();
		} catch (Exception e) {
			return 0;
		}
	}

	static String lastCode(String phone) throws Exception {
		String code = null;
		for (String l : outbox()) {
			if (l.startsWith(phone + " ")) {
				// The code is the rest of the line after the number and space, e.g. "15000000042
				// 4821" gives "4821"; the last match wins, and null means none.
				code = l.substring(phone.length() + 1).trim();
			}
		}
		return code;
	}

	/** A user made on the backend by SMS code, with a password when one is given; returns the person id. */
	static String registerByHttp(String phone, String password) throws Exception {
		http("zyb_get_authcode&uid=" + phone);
		String code = lastCode(phone);
		// Logging in by code creates the user and answers with its person id.
		String answer = http("zyb_login_code&uid=" + phone + "&auth_code=" + code);
		if (password != null) {
			// The same code authorises setting the password, which is sent as its md5.
			http("zyb_mod_sec&uid=" + phone + "&auth_code=" + code + "&auth_sec=" + md5(password));
		}
		// person_id may be quoted or bare; only its digits are kept.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"person_id\":\"?(\\d+)").matcher(answer);
		assertTrue(answer, m.find());
		return m.group(1);
	}

	/** The backend logged the app's request of this op for this number, over HTTPS (logged with https://). */
	private static void sentOverHttps(String op, String phone) {
		String[] line = new String[1];
		until(() -> (line[0] = logged(op, phone)) != null);
		assertTrue(line[0], line[0].contains(" https://"));
	}

	private static String logged(String op, String phone) {
		try {
			for (String l : Files.readAllLines(Paths.get("stubs/backend/work/backend.log"))) {
				// The & after the op keeps one op name from matching a longer one it prefixes.
				if (l.contains("op=" + op + "&") && l.contains("&app=zyb") && l.contains("uid=" + phone)) {
					return l;
				}
			}
		} catch (Exception e) {
			// not written yet
		}
		return null;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			// Two lowercase hex digits per byte give a 32-character hash.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
