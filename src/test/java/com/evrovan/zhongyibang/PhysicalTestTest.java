/*
 * End-to-end tests of the constitution test. They cover the logged-out view, member cards,
 * answering the questionnaire, the result URL that carries the scores, the backend's result page
 * and the JavaScript bridge that stores the result. They then check how the center and the member
 * cards show that result. A second test covers the back button's confirmation and the rule that
 * submit waits until every question is answered. The questionnaire's children are the suggestion
 * view, one view per DataFactory.QUESTIONS entry and the submit view, so question i is child i +
 * 1.
 */
package com.evrovan.zhongyibang;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.activities.PersonalCenterActivity;
import com.evrovan.zhongyibang.activities.PhysicalTestActivity;
import com.evrovan.zhongyibang.activities.PhysicalTestInfoActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.Question;
import com.evrovan.zhongyibang.models.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.evrovan.zhongyibang.LoginTest.get;
import static com.evrovan.zhongyibang.LoginTest.http;
import static com.evrovan.zhongyibang.LoginTest.phone;
import static com.evrovan.zhongyibang.LoginTest.registerByHttp;
import static com.evrovan.zhongyibang.LoginTest.until;
import static com.evrovan.zhongyibang.PersonalCenterTest.info;
import static com.evrovan.zhongyibang.PersonalCenterTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Constitution test: member cards, the questionnaire, the result page with the scores. */
public class PhysicalTestTest extends AppHarness {
	/**
	 * Answer buttons in scale order; button k gives score k + 1.
	 */
	private static final int[] OPTIONS = {R.id.a01, R.id.a02, R.id.a03, R.id.a04, R.id.a05};

	@Test
	public void aMemberTakesTheTestAndTheResultPageGetsTheScores() throws Exception {
		PhysicalTestInfoActivity out = start(PhysicalTestInfoActivity.class, new Intent());
		// Logged out, only the login prompt is shown.
		assertEquals(View.VISIBLE, out.findViewById(R.id.unlogin).getVisibility());
		assertEquals(View.GONE, out.findViewById(R.id.haslogin).getVisibility());
		out.findViewById(R.id.login).performClick();
		assertEquals(LoginActivity.FROM_PHYSICAL, nextStarted().getIntExtra(LoginActivity.FROM, -1));

		String phone = phone();
		String personId = registerByHttp(phone, null); // the user herself takes the test
		http("zyb_mod_userinfo&uid=" + phone + "&person_id=" + personId + "&info=" + info("小芳", "1", "2000.01.01"));
		logIn(phone, personId);
		// A second member is added, so two cards are expected, with the user first.
		http("zyb_add_assist&uid=" + phone + "&info=" + info("老张", "0", "1950.01.01"));
		PhysicalTestInfoActivity info = start(PhysicalTestInfoActivity.class, new Intent());
		until(() -> members(info).getChildCount() == 2);
		View card = members(info).getChildAt(0);
		assertEquals(View.VISIBLE, card.findViewById(R.id.physical_test_container).getVisibility());
		card.findViewById(R.id.physical_test).performClick();
		Intent toTest = nextStarted();
		// The card passes its UserInfo as a parcelable, identified by person id.
		assertEquals(personId, ((UserInfo) toTest.getParcelableExtra(PhysicalTestActivity.USERINFO)).getPersonId());

		PhysicalTestActivity test = startTest(toTest);
		ViewGroup qs = questions(test);
		int n = DataFactory.QUESTIONS.size();
		assertEquals(n + 2, qs.getChildCount()); // the suggestion, every question, the submit view
		// For a female member the last question is the female-only one.
		assertEquals("您带下色黄（白带颜色发黄）吗？（限女性回答）", title(qs, n - 1));
		// The first answer is later changed to a05, so its score starts as 5; question i gets
		// button i % 5, giving "5,2,3,4,5,1,2,…".
		StringBuilder scores = new StringBuilder("5");
		for (int i = 0; i < n; i++) {
			qs.getChildAt(i + 1).findViewById(OPTIONS[i % 5]).performClick();
			if (i > 0) {
				scores.append(',').append(i % 5 + 1);
			}
		}
		qs.getChildAt(1).findViewById(R.id.a05).performClick(); // an earlier answer changed
		qs.getChildAt(n + 1).findViewById(R.id.submit).performClick();
		Intent toPage = nextStarted();
		assertEquals(WebViewActivity.class.getName(), toPage.getComponent().getClassName());
		String url = toPage.getStringExtra("open_url");
		String expected = "http://zhongyi.evrovan.com/zhongyibang/constitution?mid=" + BaseConfigration.MID + "&ver="
				+ BaseConfigration.VERSION + "&app=zyb&os=android&answer=" + URLEncoder.encode(scores.toString(), "utf-8")
				+ "&uid=" + phone + "&id=" + personId + "&timestamp=";
		// The timestamp at the end must be digits only.
		assertTrue(url, url.startsWith(expected) && url.substring(expected.length()).matches("\\d+"));
		WebViewActivity web = start(WebViewActivity.class, toPage);
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		// the page as the WebView loads it: the backend works the scores out and stores the result
		String page = get(url);
		Matcher result = Pattern.compile("<h2 class=\"result\">([^<]+)</h2>").matcher(page);
		assertTrue(page, result.find() && page.contains("JSInvoker.action('update')"));
		WebScreensTest.js(web).action("update"); // the page's script, through the bridge
		// The bridge stores the result asynchronously; it is done once constitutionname is no
		// longer empty.
		until(() -> !"".equals(app.getSharedPreferences(phone, 0).getString("constitutionname", "")));
		PersonalCenterActivity center = start(PersonalCenterActivity.class, new Intent());
		until(() -> center.findViewById(R.id.physical_item_detail_title) != null);
		assertEquals(result.group(1), ((TextView) center.findViewById(R.id.physical_item_detail_title)).getText().toString());
		PhysicalTestInfoActivity after = start(PhysicalTestInfoActivity.class, new Intent());
		until(() -> members(after).getChildCount() == 2);
		View tested = members(after).getChildAt(0);
		assertEquals(result.group(1), ((TextView) tested.findViewById(R.id.physical_title)).getText().toString());
		assertEquals(View.VISIBLE, tested.findViewById(R.id.edit_again_container).getVisibility());
		// The age of the result is shown in seconds or as just finished, depending on timing.
		assertTrue(((TextView) tested.findViewById(R.id.physical_link)).getText().toString().matches("测试于\\d+秒前|刚刚测试完成"));
		String q = "?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
		tested.findViewById(R.id.login_column_title).performClick(); // the result's details: the stored answers
		// The details link sends the stored answers back with from=history.
		String details = "http://tcm-service.example/zhongyibang/constitution" + q + "&from=history&answer="
				+ URLEncoder.encode(scores.toString(), "utf-8") + "&uid=" + phone + "&id=" + personId + "&timestamp=";
		assertTrue(nextStarted().getStringExtra("open_url").startsWith(details));
		tested.findViewById(R.id.physical_description_link).performClick();
		String history = nextStarted().getStringExtra("open_url");
		assertEquals("http://tcm-service.example/zhongyibang/constitution/history" + q + "&id=" + personId, history);
		// The history page lists the result as link text.
		assertTrue(get(history).contains(result.group(1) + "</a>"));
		tested.findViewById(R.id.edit_again).performClick();
		assertEquals(PhysicalTestActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void backAsksOnlyAfterAnAnswerAndSubmitWaitsForTheLastOne() {
		UserInfo man = new UserInfo("甲", "30", "0", "", 1, "1", "1990.01.01", "", "", 0);
		Intent intent = new Intent(app, PhysicalTestActivity.class).putExtra(PhysicalTestActivity.USERINFO, man);
		PhysicalTestActivity untouched = start(PhysicalTestActivity.class, intent);
		// With nothing answered, back finishes the screen and no dialog appears.
		untouched.findViewById(R.id.back).performClick();
		assertTrue(untouched.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());

		PhysicalTestActivity test = startTest(intent);
		ViewGroup qs = questions(test);
		// For this member the last question is the male-only one, so the gender is taken from the
		// UserInfo.
		assertEquals("您的阴囊潮湿吗？（限男性回答）", title(qs, DataFactory.QUESTIONS.size() - 1));
		assertEquals("根本不", ((TextView) qs.getChildAt(12).findViewById(R.id.a01)).getText().toString()); // a type-2 scale
		// Each question's answers stay hidden until the one before it is answered.
		assertEquals(View.GONE, qs.getChildAt(2).findViewById(R.id.question_answer).getVisibility());
		qs.getChildAt(1).findViewById(R.id.a03).performClick();
		assertEquals(View.VISIBLE, qs.getChildAt(2).findViewById(R.id.question_answer).getVisibility());
		// Submit with only one answer starts nothing.
		qs.getChildAt(qs.getChildCount() - 1).findViewById(R.id.submit).performClick();
		assertNull(nextStarted()); // not every question answered

		// Once an answer is given, back asks first; cancel keeps the screen open, and the back key
		// then confirm finishes it.
		test.findViewById(R.id.back).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(test.isFinishing());
		test.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		assertTrue(test.isFinishing());
	}

	// ---- helpers ----

	/** The questionnaire with all its questions: the later ones are added 20..140 ms after create. */
	private static PhysicalTestActivity startTest(Intent intent) {
		PhysicalTestActivity test = start(PhysicalTestActivity.class, intent);
		// 200 ms covers the last delayed addition; a shorter idle would leave questions missing
		// and throw off the child counts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return test;
	}

	private static ViewGroup questions(PhysicalTestActivity test) {
		return (ViewGroup) test.findViewById(R.id.testcontainer);
	}

	private static String title(ViewGroup qs, int question) {
		// The offset of 1 skips the suggestion view at child 0.
		return ((TextView) qs.getChildAt(question + 1).findViewById(R.id.physical_qa_q)).getText().toString();
	}

	private static ViewGroup members(PhysicalTestInfoActivity a) {
		return (ViewGroup) a.findViewById(R.id.members);
	}
}
