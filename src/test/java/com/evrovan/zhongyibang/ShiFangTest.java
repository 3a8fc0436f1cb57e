/*
 * Drives the prescription form end to end under Robolectric. Typing a herb name brings up
 * suggestions, and picking and adding herbs builds chips. Submitting makes a match request whose
 * answer starts a report screen; its URL is fetched from the backend to check the ranked herbs.
 * Other tests cover chips wrapping into rows and being deleted, a refused or non-JSON answer
 * reaching the error screen, and a page's editPrescription call refilling a running form. The
 * private helpers read state back from the view tree. started and until pump the main looper in 50
 * ms steps so network answers and posted work run before any assertion.
 */
package com.evrovan.zhongyibang;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.MainActivity;
import com.evrovan.zhongyibang.activities.ShiFangErrorActivity;
import com.evrovan.zhongyibang.activities.ShiFangFormActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.javascript.JSInvoker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shi fang form (herbs, weights, chips), the match POST and the report page. */
public class ShiFangTest extends AppHarness {

	@Test
	public void matchPostsTheHerbsAndOpensTheReport() throws Exception {
		// The main screen's m03 button starts the form; nextStarted hands back that intent, which
		// is then started for real.
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		main.findViewById(R.id.m03).performClick();
		ShiFangFormActivity form = start(ShiFangFormActivity.class, nextStarted());
		EditText name = form.findViewById(R.id.editbox);
		ListView sugg = form.findViewById(R.id.listview);
		name.setText("黄");
		// Suggestions arrive asynchronously, so the test pumps the looper until the list shows
		// instead of asserting at once.
		until(() -> sugg.getVisibility() == View.VISIBLE);
		// The position is looked up by text, and the list is printed in the failure message, so
		// the test does not depend on the server's order.
		int pos = items(sugg).indexOf("黄芪");
		assertTrue(items(sugg).toString(), pos >= 0);
		// Clicking the suggestion copies its text into the name box.
		sugg.performItemClick(null, pos, pos);
		assertEquals("黄芪", name.getText().toString());
		// A null name keeps the picked 黄芪 in the box, and weight 15 gives the chip text "黄芪 15g".
		add(form, null, "15");
		// a weight that is no number is sent as 0; Enter in the weight box adds the herb too
		name.setText("当归");
		((EditText) form.findViewById(R.id.editweight)).setText("abc");
		form.findViewById(R.id.editweight).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Chips read newest first, so 当归 leads, and its 0 weight shows the name alone without "g".
		assertEquals(Arrays.asList("当归", "黄芪 15g"), chips(form));

		form.findViewById(R.id.submit).performClick();
		// The report intent appears only after the match answer comes back, so started waits for
		// it rather than reading the queue once.
		Intent report = started();
		assertEquals(WebViewActivity.class.getName(), report.getComponent().getClassName());
		String url = report.getStringExtra("open_url");
		// The report URL starts with the device's MID on the prescription page and ends with the
		// UID parameter.
		assertTrue(url, url.startsWith("http://tcm.example/shifang/prescription.php?mid=" + BaseConfigration.MID));
		assertTrue(url, url.endsWith("&uid=" + BaseConfigration.UID));
		// the backend ranks what the POST body h1=黄芪&w1=15&h2=当归&w2=0 carried
		String page = fetch(url);
		// (?s) lets .* cross line breaks; the two table rows must appear in added order, and the
		// zero weight is rendered as 未填.
		assertTrue(page, page.matches("(?s).*<td>黄芪</td><td>15g</td>.*<td>当归</td><td>未填</td>.*"));
		WebViewActivity web = start(WebViewActivity.class, report);
		// The report screen loads exactly the open_url extra it was given.
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void chipsWrapIntoRowsAndDelete() {
		ShiFangFormActivity form = start(ShiFangFormActivity.class, new Intent(app, ShiFangFormActivity.class));
		ViewGroup container = form.findViewById(R.id.container);
		View submit = form.findViewById(R.id.submit);
		// Submit stays hidden while there are no chips.
		assertEquals(View.GONE, submit.getVisibility());
		add(form, "", "10"); // no name: nothing is added
		assertTrue(chips(form).isEmpty());
		assertEquals(View.GONE, submit.getVisibility());

		String[] herbs = {"人参", "党参", "黄芪", "白术", "茯苓", "甘草", "当归", "川芎", "白芍", "熟地黄"};
		// Zero, negative, non-numeric and empty weights all give a chip with the name alone; only
		// positive numbers get "g".
		String[] weights = {"10", "0", "-1", "abc", "", "6", "12", "9", "15", "30"};
		for (int i = 0; i < herbs.length; i++) {
			add(form, herbs[i], weights[i]);
		}
		// Reading newest first, 熟地黄, added last, comes first and 人参 comes last.
		assertEquals(Arrays.asList("熟地黄 30g", "白芍 15g", "川芎 9g", "当归 12g", "甘草 6g", "茯苓", "白术", "黄芪",
				"党参", "人参 10g"), chips(form));
		assertEquals(View.VISIBLE, submit.getVisibility());
		// Pending posted work runs before widths are read, so the sizes checked below are laid out
		// ones.
		shadowOf(Looper.getMainLooper()).idle();
		// a chip that does not fit into the row starts a new one: every chip is shown whole
		for (int r = 0; r < container.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) container.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				View chip = row.getChildAt(c);
				String what = "row " + r + " chip " + c + " of " + row.getChildCount();
				// getRight is relative to the row, so a chip ending past the row's width would be
				// cut off.
				assertTrue(what + " has no room", chip.getWidth() > 0 && chip.getRight() <= row.getWidth());
				// The delete button keeps its 36 px width on every chip, however crowded the row
				// is.
				assertEquals(what + " delete button", 36, chip.findViewById(R.id.prescribe_close).getWidth());
			}
		}
		// Ten chips cannot share one row, so wrapping must have made at least a second row.
		assertTrue(container.getChildCount() > 1);

		// Deleting one chip removes only it; the others keep their order.
		chip(form, "黄芪").findViewById(R.id.prescribe_close).performClick();
		assertEquals(Arrays.asList("熟地黄 30g", "白芍 15g", "川芎 9g", "当归 12g", "甘草 6g", "茯苓", "白术", "党参",
				"人参 10g"), chips(form));
		while (!chips(form).isEmpty()) {
			// findViewById returns the first close button in tree order, so each pass deletes the
			// current first chip; a delete that did nothing would never end this loop.
			container.findViewById(R.id.prescribe_close).performClick();
		}
		assertEquals(View.GONE, submit.getVisibility());
	}

	@Test
	public void aMatchTheServerRefusesOpensTheErrorScreen() {
		ShiFangFormActivity form = start(ShiFangFormActivity.class, new Intent(app, ShiFangFormActivity.class));
		add(form, " ", "10"); // a blank name passes the form; the server answers errno 21
		form.findViewById(R.id.submit).performClick();
		// The refusal arrives from the server, so started waits for the error screen's intent.
		Intent error = started();
		assertEquals(ShiFangErrorActivity.class.getName(), error.getComponent().getClassName());
		ShiFangErrorActivity screen = start(ShiFangErrorActivity.class, error);
		screen.findViewById(R.id.back).performClick();
		// The back button finishes the error screen.
		assertTrue(screen.isFinishing());

		// a page that is no JSON (a gateway's error page) hides the suggestions, and as a match opens the error screen
		byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
		// The second argument selects which request the answer belongs to: 0 is the suggestion
		// lookup and 1 the match.
		form.onSuccess(page, 0);
		assertEquals(View.GONE, form.findViewById(R.id.listview).getVisibility());
		form.onSuccess(page, 1);
		assertEquals(ShiFangErrorActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void editPrescriptionFromAPageFillsTheForm() {
		WebViewActivity report = start(WebViewActivity.class, new Intent(app, WebViewActivity.class)
				.putExtra("open_url", "http://tcm.example/shifang/prescription.php?id=1&uid=x"));
		// The page's JSInvoker is taken from the shadow WebView's registered interfaces and called
		// as page script would call it.
		JSInvoker js = (JSInvoker) shadowOf((WebView) report.findViewById(R.id.webview)).getJavascriptInterface("JSInvoker");
		// A weight of "0" gives a chip with the name alone.
		js.editPrescription("[{\"herb\":\"黄芪\",\"weight\":\"15\"},{\"herb\":\"当归\",\"weight\":\"0\"}]");
		Intent edit = nextStarted();
		assertEquals(ShiFangFormActivity.class.getName(), edit.getComponent().getClassName());
		// CLEAR_TOP lets an already running form take the intent instead of a second form being
		// stacked.
		assertTrue((edit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// A controller is kept so a later intent can be delivered with newIntent; idling lets the
		// form fill itself from the intent.
		ActivityController<ShiFangFormActivity> form = Robolectric.buildActivity(ShiFangFormActivity.class, edit).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("黄芪 15g", "当归"), chips(form.get()));
		assertEquals(View.VISIBLE, form.get().findViewById(R.id.submit).getVisibility());
		// a later edit reaches the running form (CLEAR_TOP) and replaces its herbs
		js.editPrescription("[{\"herb\":\"人参\",\"weight\":\"9\"}]");
		// newIntent hands the second edit to the same form instance, whose chips are replaced
		// rather than added to.
		form.newIntent(nextStarted());
		assertEquals(Arrays.asList("人参 9g"), chips(form.get()));
	}

	/**
	 * A null name leaves the box as it is, for example holding a picked suggestion; the weight is
	 * always set before add is clicked.
	 */
	private static void add(ShiFangFormActivity form, String name, String weight) {
		if (name != null) {
			((EditText) form.findViewById(R.id.editbox)).setText(name);
		}
		((EditText) form.findViewById(R.id.editweight)).setText(weight);
		form.findViewById(R.id.add).performClick();
	}

	/**
	 * Collects chip texts row by row, left to right, so the list matches the order seen on screen;
	 * every container child is cast to ViewGroup.
	 */
	private static List<String> chips(ShiFangFormActivity form) {
		List<String> texts = new ArrayList<String>();
		ViewGroup container = form.findViewById(R.id.container);
		for (int r = 0; r < container.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) container.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				texts.add(((TextView) row.getChildAt(c).findViewById(R.id.prescribe_text)).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Returns the chip view, the row's child, not its text view, so callers can find its delete
	 * button; no match throws AssertionError naming the text.
	 */
	private static View chip(ShiFangFormActivity form, String text) {
		ViewGroup container = form.findViewById(R.id.container);
		for (int r = 0; r < container.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) container.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				TextView t = row.getChildAt(c).findViewById(R.id.prescribe_text);
				if (t.getText().toString().equals(text)) {
					return row.getChildAt(c);
				}
			}
		}
		throw new AssertionError("no chip " + text);
	}

	/**
	 * String.valueOf turns a null item into "null" instead of failing.
	 */
	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return items;
	}

	private Intent started() {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one-element array keeps the
		// polled intent for the caller instead of polling again.
		until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Each try advances the main looper by 50 ms of virtual time so delayed posts and callbacks
	 * can run; how long to keep trying is left to await.
	 */
	private static void until(BooleanSupplier condition) {
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Opens a real HTTP connection and decodes the whole body as UTF-8; try-with-resources closes
	 * the stream.
	 */
	private static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
