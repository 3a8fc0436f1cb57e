/*
 * Tests of the personal center and of the profile editors for the user and for family members.
 * Accounts and profiles are set up with LoginTest helpers, then logIn marks the user as logged in.
 * BaseConfigration.fromServerALL decides whether screens load member data from the server or show
 * what is stored. Stored profiles live in a SharedPreferences file named after the phone number,
 * and each family member has its own file named phone + "@@@" + personId. Many screens fill in
 * after an asynchronous load, so the tests poll with until before they read views.
 */
package com.evrovan.zhongyibang;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.activities.PersonalCenterActivity;
import com.evrovan.zhongyibang.activities.PersonalCenterAssistEditActivity;
import com.evrovan.zhongyibang.activities.PersonalCenterEditActivity;
import com.evrovan.zhongyibang.activities.PhysicalTestInfoActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.UserInfo;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Date;

import static com.evrovan.zhongyibang.LoginTest.http;
import static com.evrovan.zhongyibang.LoginTest.phone;
import static com.evrovan.zhongyibang.LoginTest.registerByHttp;
import static com.evrovan.zhongyibang.LoginTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal center (PersonalView1 / PersonalView2) and profiles (own and family members). */
public class PersonalCenterTest extends AppHarness {
	/**
	 * Common prefix of the web pages the center opens, checked against each open_url.
	 */
	private static final String WEB = "http://zhongyi.evrovan.com/zhongyibang/";

	@Test
	public void loggedOutShowsLoginAndHistoryLinksLoggedInTheProfileUntilLogout() throws Exception {
		// Query part shared by the history and favorite links; feedback orders its parameters
		// differently.
		String q = "?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
		PersonalCenterActivity out = start(PersonalCenterActivity.class, new Intent());
		// Logged out, the history links use MID as the uid.
		assertEquals(WEB + "autognosis/history" + q + "&uid=" + BaseConfigration.MID, web(out, R.id.dianosis_item));
		assertEquals(WEB + "match/history" + q + "&uid=" + BaseConfigration.MID, web(out, R.id.shifangrecord_item));
		assertEquals(WEB + "feedback?ver=" + BaseConfigration.VERSION + "&mid=" + BaseConfigration.MID
				+ "&app=zyb&os=android", web(out, R.id.feedback_item));
		out.findViewById(R.id.login).performClick();
		Intent toLogin = nextStarted();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// FROM tells LoginActivity where to return; -1 as the default makes a missing extra fail.
		assertEquals(LoginActivity.FROM_PERSONAL, toLogin.getIntExtra(LoginActivity.FROM, -1));

		// A new phone number, so the account and its profile start empty.
		String phone = phone();
		String pid = registerByHttp(phone, null);
		// Gender "1" and a birthday in 1990 decide which icons are expected below.
		http("zyb_mod_userinfo&uid=" + phone + "&person_id=" + pid + "&info=" + info("王五", "1", "1990.03.04"));
		logIn(phone, pid);
		PersonalCenterActivity in = start(PersonalCenterActivity.class, new Intent());
		// The logged-in view is filled asynchronously; nickname exists only once it is shown.
		until(() -> in.findViewById(R.id.nickname) != null);
		assertEquals("王五", text(in, R.id.nickname));
		assertEquals(phone, text(in, R.id.phonenumber));
		// Gender "1" gives female icons, and an age far above 12 gives the female default avatar.
		assertEquals(R.drawable.personal_icon_disable_female, res(in, R.id.gender_image));
		assertEquals(R.drawable.female_default_m, res(in, R.id.head_icon));
		assertEquals(View.VISIBLE, in.findViewById(R.id.physical_item).getVisibility()); // not tested yet
		assertEquals(WEB + "favorite" + q + "&uid=" + phone, web(in, R.id.history_item));
		in.findViewById(R.id.physical_item).performClick();
		assertEquals(PhysicalTestInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
		in.findViewById(R.id.edit).performClick();
		Intent toEdit = nextStarted();
		assertEquals(PersonalCenterEditActivity.class.getName(), toEdit.getComponent().getClassName());
		assertEquals(LoginActivity.FROM_PERSONAL, toEdit.getIntExtra(LoginActivity.FROM, -1));

		// Logout clears the login flag, resets uid to MID and restarts the center with CLEAR_TOP.
		in.findViewById(R.id.logout).performClick();
		assertTrue(!ZhongYiBangApplication.Preferences.getBoolean("login", true));
		assertEquals(BaseConfigration.MID, ZhongYiBangApplication.Preferences.getString("uid", null));
		Intent again = nextStarted();
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Starting that intent shows the logged-out view: login is visible and the logout button
		// is absent.
		PersonalCenterActivity view1 = start(PersonalCenterActivity.class, again);
		assertEquals(View.VISIBLE, view1.findViewById(R.id.login).getVisibility());
		assertNull(view1.findViewById(R.id.logout));
	}

	/** PersonalView2 from stored profiles: default avatar only above age 12, "X质" and the test's age. */
	@Test
	public void profileAvatarFollowsGenderAndAgeAndTheConstitutionSummaryTellsItsAge() {
		// getYear counts from 1900.
		int year = 1900 + new Date().getYear();
		long now = System.currentTimeMillis();
		// A woman aged 30 with a test stored 2 days and 5 s ago, shown as "2天前"; the extra 5 s
		// keeps the day count at 2.
		PersonalCenterActivity a = showStored("1", (year - 30) + ".06.01", "气虚", now - 2 * 86400000L - 5000);
		assertEquals(R.drawable.female_default_m, res(a, R.id.head_icon));
		assertEquals("气虚质", text(a, R.id.physical_item_detail_title));
		assertEquals("气虚说明", text(a, R.id.physical_item_detail_content));
		assertEquals("测试于2天前", text(a, R.id.physical_item_detail_time));
		// Once a result is stored, the entry that invites the user to take the test is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.physical_item).getVisibility());

		// Exactly age 12 by year (born on Jan 1) is not above 12, so the member default avatar is
		// expected; an empty constitution shows the test entry and hides the details.
		a = showStored("0", year - 12 + ".01.01", "", 0);
		assertEquals(R.drawable.member_head_default, res(a, R.id.head_icon));
		assertEquals(R.drawable.personal_icon_male, res(a, R.id.gender_image));
		assertEquals(View.VISIBLE, a.findViewById(R.id.physical_item).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.physical_item_detail).getVisibility());

		// Born on Dec 31 of the year 13 years back: by year difference the age is 13, so the male
		// default avatar is expected. A test 90 s ago reads as 1 minute.
		a = showStored("0", year - 13 + ".12.31", "阳虚", now - 90000L);
		assertEquals(R.drawable.male_default_m, res(a, R.id.head_icon));
		assertEquals("测试于1分前", text(a, R.id.physical_item_detail_time));
	}

	@Test
	public void ownProfileAndAFamilyMemberAreSavedAndTheListsShowThem() throws Exception {
		String phone = phone();
		String pid = registerByHttp(phone, null);
		// Logged in with no profile yet, so the editor starts with an empty nickname.
		logIn(phone, pid);
		PersonalCenterEditActivity edit = start(PersonalCenterEditActivity.class,
				new Intent().putExtra(LoginActivity.FROM, LoginActivity.FROM_PERSONAL));
		// Saving with an empty nickname shows a toast and leaves the screen.
		edit.findViewById(R.id.edit_save).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		((EditText) edit.findViewById(R.id.edit_nickname)).setText("李四");
		edit.findViewById(R.id.edit_gender_female).performClick();
		edit.findViewById(R.id.edit_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0: month 4 is May, shown as 1990.05.06.
		picker.updateDate(1990, 4, 6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog's button message
		assertEquals("1990.05.06", text(edit, R.id.edit_birthday));
		edit.findViewById(R.id.edit_save).performClick();
		// Saving from FROM_PERSONAL returns to the center.
		PersonalCenterActivity pc = start(PersonalCenterActivity.class, started(PersonalCenterActivity.class));
		until(() -> pc.findViewById(R.id.nickname) != null);
		assertEquals("李四", text(pc, R.id.nickname));
		assertEquals(R.drawable.female_default_m, res(pc, R.id.head_icon)); // gender and birthday saved too

		PhysicalTestInfoActivity info = start(PhysicalTestInfoActivity.class, new Intent());
		// Before any member is added, the list holds only the user.
		until(() -> members(info).getChildCount() == 1);
		members(info).getChildAt(0).findViewById(R.id.edituser).performClick(); // the main member: own profile
		assertEquals(LoginActivity.FROM_PHYSICAL,
				started(PersonalCenterEditActivity.class).getIntExtra(LoginActivity.FROM, -1));
		info.findViewById(R.id.add_member).performClick();
		PersonalCenterAssistEditActivity add = start(PersonalCenterAssistEditActivity.class,
				started(PersonalCenterAssistEditActivity.class));
		// Opened from add_member, the editor is titled for adding.
		assertEquals("添加成员", text(add, R.id.toptitle));
		((EditText) add.findViewById(R.id.edit_nickname)).setText("小明");
		add.findViewById(R.id.edit_gender_male).performClick();
		add.findViewById(R.id.edit_save).performClick();
		Intent back = started(PhysicalTestInfoActivity.class);
		SharedPreferences main = app.getSharedPreferences(phone, 0);
		// After the reload, ASSISTS must hold only the new member's id, so the planted id 777 is
		// replaced by the server's list.
		main.edit().putString(BaseConfigration.ASSISTS, "777").commit(); // a member gone from the server
		PhysicalTestInfoActivity info2 = start(PhysicalTestInfoActivity.class, back);
		until(() -> members(info2).getChildCount() == 2);
		UserInfo member = (UserInfo) members(info2).getChildAt(1).getTag();
		assertEquals("小明", member.getNickname());
		assertEquals(member.getPersonId(), main.getString(BaseConfigration.ASSISTS, null));
		// Each member's profile is stored in its own file; male is stored as "0".
		SharedPreferences file = app.getSharedPreferences(phone + "@@@" + member.getPersonId(), 0);
		assertEquals("小明", file.getString(BaseConfigration.NICKNAME, null));
		assertEquals("0", file.getString(BaseConfigration.GENDER, null));

		members(info2).getChildAt(1).findViewById(R.id.edituser).performClick();
		PersonalCenterAssistEditActivity change = start(PersonalCenterAssistEditActivity.class,
				started(PersonalCenterAssistEditActivity.class));
		// Opened from a card, the editor is titled for editing and filled with the stored
		// nickname.
		assertEquals("编辑成员", text(change, R.id.toptitle));
		assertEquals("小明", text(change, R.id.edit_nickname));
		((EditText) change.findViewById(R.id.edit_nickname)).setText("小红");
		change.findViewById(R.id.edit_gender_female).performClick();
		change.findViewById(R.id.edit_save).performClick();
		PhysicalTestInfoActivity info3 = start(PhysicalTestInfoActivity.class, started(PhysicalTestInfoActivity.class));
		until(() -> members(info3).getChildCount() == 2);
		View card = members(info3).getChildAt(1);
		assertEquals("小红", ((TextView) card.findViewById(R.id.nickname)).getText().toString());
		// The same person id after saving shows that the edit updated the member and added none.
		assertEquals(member.getPersonId(), ((UserInfo) card.getTag()).getPersonId());
		assertEquals(R.drawable.personal_icon_disable_female, res(card, R.id.gender_image));
	}

	// ---- helpers ----

	/** Logged in as the app's login does it, in a fresh process (member lists come from the server). */
	static void logIn(String phone, String personId) {
		ZhongYiBangUtil.submitEdit(true, phone, personId);
		// Member lists are then fetched from the server, not read from what is stored.
		BaseConfigration.fromServerALL = true;
	}

	/**
	 * Builds the JSON profile and URL-encodes it for the info parameter; the values go in
	 * unescaped, so they must not contain a quote or a backslash.
	 */
	static String info(String nick, String sex, String birthday) throws Exception {
		return URLEncoder.encode("{\"nick_name\":\"" + nick + "\",\"sex\":\"" + sex + "\",\"birthday\":\""
				+ birthday + "\"}", "utf-8");
	}

	/**
	 * Shows a stored profile for a fixed phone without the server, so each call sets only the
	 * fields given.
	 */
	private PersonalCenterActivity showStored(String gender, String birthday, String constitution, long time) {
		logIn("13900000000", "1");
		// clear() in the same editor wipes the previous call's values before these puts are
		// applied, so no constitution fields carry over.
		app.getSharedPreferences("13900000000", 0).edit().clear().putString("nickname", "某人")
				.putString("gender", gender).putString("birthday", birthday)
				.putString("constitutionname", constitution).putString("constitutioninfo", constitution + "说明")
				.putLong("constitutiontime", time).commit();
		BaseConfigration.fromServerALL = false; // shown from what is stored
		return start(PersonalCenterActivity.class, new Intent());
	}

	/**
	 * Clicks the view, checks that WebViewActivity was started and returns its open_url.
	 */
	private String web(Activity a, int id) {
		a.findViewById(id).performClick();
		Intent i = nextStarted();
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("open_url");
	}

	private Intent started(Class<?> cls) {
		// Saves finish asynchronously, so the test waits until an activity has been started before
		// taking it.
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = nextStarted();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static LinearLayout members(Activity a) {
		return (LinearLayout) a.findViewById(R.id.members);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window so that ids anywhere on the screen are found.
	 */
	static int res(Activity a, int id) {
		return res(a.getWindow().getDecorView(), id);
	}

	static int res(View v, int id) {
		// Compares drawables by the resource id they were loaded from.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
