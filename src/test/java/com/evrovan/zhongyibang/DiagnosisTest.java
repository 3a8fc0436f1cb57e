/*
 * Robolectric tests that drive DiagnosisActivity as a user would. Step 1 takes a gender and age or
 * a member card, and may take a disease from search suggestions. Then come a body part and
 * symptom, tags, and the tongue step, which is either skipped or given a cropped camera or album
 * photo with labelled options. Each test checks the intent for the result page: the JSON in its
 * query parameter, its uid and id, and for photo runs the JPEG the page posts. Steps are found by
 * child index beside the title bar. Helpers wait with until for inflation, slide animations and
 * network answers before the next tap.
 */
package com.evrovan.zhongyibang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.DiagnosisActivity;
import com.evrovan.zhongyibang.activities.MainActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.activities.ZhongYiBangCropImage;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.views.DiagnosisViewDisease;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import static com.evrovan.zhongyibang.WebScreensTest.enc;
import static com.evrovan.zhongyibang.WebScreensTest.last;
import static com.evrovan.zhongyibang.WebScreensTest.op;
import static com.evrovan.zhongyibang.WebScreensTest.rec;
import static com.evrovan.zhongyibang.WebScreensTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Self-diagnosis from the form (or a member card) through the steps to the result page. */
@Config(shadows = WebScreensTest.Recorder.class)
public class DiagnosisTest extends AppHarness {

	/**
	 * Child indices of the step views in the parent of the title bar; a step not yet shown is
	 * still a ViewStub at its index.
	 */
	private static final int STEP1 = 1, DISEASE = 2, PART = 3, TAGS = 4, TONGUE = 5, PICK = 6;

	@Test
	public void guestDiagnosisOpensTheResultPage() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		// Clicking m01 must make the main screen ask for DiagnosisActivity; the activity is then
		// built from that intent.
		main.findViewById(R.id.m01).performClick();
		DiagnosisActivity d = start(DiagnosisActivity.class, nextStarted());
		guest(d, R.id.male, "35");
		tap(d, PART, "头痛");
		tags(d, "头胀痛", "伴恶心");
		step(d, TONGUE).findViewById(R.id.tongue_ignore).performClick();
		Intent result = nextStarted();
		assertEquals(3, result.getIntExtra("from", 0));
		String url = result.getStringExtra("open_url");
		// The prefix pins the parameters up to query; uid and id are read back by name below
		// rather than by position.
		assertTrue(url, url.startsWith("http://diagnosis.example/zhongyibang/autognosis?mid=" + BaseConfigration.MID
				+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android&query="));
		Uri uri = Uri.parse(url);
		// sex is "0" for the male button and "1" for female throughout these tests, and disease is
		// empty because the body-part route was taken.
		assertEquals("{\"sex\":\"0\",\"age\":\"35\",\"disease\":\"\",\"symptom\":\"头痛\","
				+ "\"tags\":[{\"name\":\"头胀痛\"},{\"name\":\"伴恶心\"}]}", uri.getQueryParameter("query"));
		assertEquals(BaseConfigration.UID, uri.getQueryParameter("uid"));
		assertEquals("", uri.getQueryParameter("id"));
		WebViewActivity page = start(WebViewActivity.class, result);
		assertEquals(url, last(page));
	}

	@Test
	public void ageMustBeZeroTo200AndTheGenderPicksTheSymptoms() {
		DiagnosisActivity d = start(DiagnosisActivity.class, new Intent(app, DiagnosisActivity.class));
		View step1 = step(d, STEP1);
		EditText age = step1.findViewById(R.id.age);
		age.setText("30");
		step1.findViewById(R.id.next).performClick(); // no gender yet: Next is off
		// Without a gender the body-part step is never inflated, so it is still a ViewStub.
		assertTrue(step(d, PART) instanceof ViewStub);
		step1.findViewById(R.id.female).performClick();
		// Each bad value (above 200, negative, or not a number) must show one new toast and leave
		// the form where it is.
		for (String bad : new String[] {"201", "-1", "abc"}) {
			// Counting toasts proves a fresh one each round, since the latest text alone would
			// still match the previous round.
			int toasts = ShadowToast.shownToastCount();
			age.setText(bad);
			step1.findViewById(R.id.next).performClick();
			assertEquals(bad, toasts + 1, ShadowToast.shownToastCount());
			assertEquals("用户年龄不合法", ShadowToast.getTextOfLatestToast());
			assertTrue(step(d, PART) instanceof ViewStub);
		}
		age.setText("200");
		step1.findViewById(R.id.next).performClick();
		// Waiting for both inflation and the end of the slide keeps the next tap off a moving or
		// missing view.
		until(() -> !(step(d, PART) instanceof ViewStub) && !d.getAnimating());
		tap(d, PART, "生殖");
		// The gender chosen on step 1 picks the symptom set: 痛经 shows for a female, 阳痿 does not.
		assertNotNull("a female guest gets the female symptoms", find(step(d, PART), "痛经"));
		assertNull(find(step(d, PART), "阳痿"));
	}

	@Test
	public void aDiseasePickedFromSuggestionsSkipsTheBodyPart() throws Exception {
		DiagnosisActivity d = start(DiagnosisActivity.class, new Intent(app, DiagnosisActivity.class));
		View step1 = step(d, STEP1);
		step1.findViewById(R.id.female).performClick();
		((EditText) step1.findViewById(R.id.age)).setText("50");
		step1.findViewById(R.id.disease).performClick();
		until(() -> !d.getAnimating());
		// an empty answer, or an error without code, adds no suggestions
		Field view = DiagnosisActivity.class.getDeclaredField("mDiagnosisViewDisease");
		// The field is private, so reflection is used to feed the view's network callback
		// directly.
		view.setAccessible(true);
		((DiagnosisViewDisease) view.get(d)).onSuccess(new byte[0], 0);
		((DiagnosisViewDisease) view.get(d)).onSuccess("{\"errno\":5}".getBytes(StandardCharsets.UTF_8), 0);
		((EditText) step(d, DISEASE).findViewById(R.id.searchquery)).setText("高血");
		ListView sugg = step(d, DISEASE).findViewById(R.id.suggestion);
		until(() -> sugg.getVisibility() == View.VISIBLE);
		int pos = -1;
		// The row is found by its text, since the server decides the order of suggestions.
		for (int i = 0; i < sugg.getAdapter().getCount(); i++) {
			if ("高血压".equals(sugg.getAdapter().getItem(i))) {
				pos = i;
			}
		}
		sugg.performItemClick(null, pos, pos);
		until(() -> !d.getAnimating());
		// Picking a suggestion slides back to step 1 and shows the disease as its title.
		assertEquals("高血压", ((TextView) step1.findViewById(R.id.disease_title)).getText().toString());
		// With a disease chosen, Next goes straight to the tags.
		step1.findViewById(R.id.next).performClick();
		tags(d, "面红目赤");
		step(d, TONGUE).findViewById(R.id.tongue_ignore).performClick();
		String query = Uri.parse(nextStarted().getStringExtra("open_url")).getQueryParameter("query");
		assertEquals("{\"sex\":\"1\",\"age\":\"50\",\"disease\":\"高血压\",\"symptom\":\"\","
				+ "\"tags\":[{\"name\":\"面红目赤\"}]}", query);
		// The body-part step was never inflated, and symptom is empty in the query.
		assertTrue(step(d, PART) instanceof ViewStub);
	}

	@Test
	public void aGuestComingBackGetsABlankForm() {
		// A controller rather than start, so a second intent can reach the same activity instance.
		ActivityController<DiagnosisActivity> c = Robolectric.buildActivity(DiagnosisActivity.class,
				new Intent(app, DiagnosisActivity.class)).setup();
		View step1 = step(c.get(), STEP1);
		step1.findViewById(R.id.male).performClick();
		((EditText) step1.findViewById(R.id.age)).setText("30");
		c.newIntent(new Intent(app, DiagnosisActivity.class)); // the screen is opened again
		// The new intent resets step 1, clearing the age typed before it.
		assertEquals("", ((EditText) step1.findViewById(R.id.age)).getText().toString());
		step1.findViewById(R.id.female).performClick(); // a gender alone does not start it
		step1.findViewById(R.id.next).performClick();
		assertTrue(step(c.get(), PART) instanceof ViewStub);
	}

	/**
	 * Native graphics mode gives real bitmap encoding and decoding, which the photo, crop and
	 * posted JPEG checks rely on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSymptomWithoutTagsGoesToTheTongueStepAndACameraPhotoIsPosted() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		main.findViewById(R.id.m01).performClick();
		DiagnosisActivity d = start(DiagnosisActivity.class, nextStarted());
		guest(d, R.id.female, "30");
		tap(d, PART, "生殖");
		tap(d, PART, "闭经"); // the server has tongue options but no tags for it
		until(() -> !(step(d, TONGUE) instanceof ViewStub) && !d.getAnimating());
		// A left margin of 0 means the step is on screen; steps pushed aside keep a positive
		// margin.
		assertEquals(0, leftMargin(d, TONGUE));
		assertTrue(leftMargin(d, TAGS) > 0); // the empty tag step never slid in
		d.findViewById(R.id.back).performClick();
		until(() -> leftMargin(d, TONGUE) > 0 && !d.getAnimating());
		tap(d, PART, "闭经"); // back on the symptoms, which answer taps again
		until(() -> leftMargin(d, TONGUE) == 0 && !d.getAnimating());

		step(d, TONGUE).findViewById(R.id.camera_btn).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(d).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(output.getPath())); // the camera app writes its picture there
		// The camera result carries no data intent, so the app must read the picture from the file
		// it named.
		shadowOf(d).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The crop request points at the same file the camera wrote.
		assertEquals(output, cropAndPick(d, "白腻苔", "青紫舌").getData());
		Intent result = submit(d);
		// tags is an empty array, and tongue maps each category name to the option picked in it.
		assertEquals("{\"sex\":\"1\",\"age\":\"30\",\"disease\":\"\",\"symptom\":\"闭经\",\"tags\":[],"
				+ "\"tongue\":{\"舌苔颜色\":\"白腻苔\",\"舌体颜色\":\"青紫舌\"}}",
				Uri.parse(result.getStringExtra("open_url")).getQueryParameter("query"));
	}

	@Test
	public void aMemberCardSuppliesAgeGenderAndPerson() throws Exception {
		// register returns the new account's uid and its own person id, used below as user[0] and
		// user[1].
		String[] user = WebScreensTest.register();
		// The owner is male and born long before the member, so the wrong card would change both
		// sex and age in the query.
		op("zyb_mod_userinfo&uid=" + user[0] + "&person_id=" + user[1] + "&info="
				+ enc("{\"nick_name\":\"老李\",\"sex\":\"0\",\"birthday\":\"1960.1.1\"}"));
		String member = op("zyb_add_assist&uid=" + user[0] + "&info="
				+ enc("{\"nick_name\":\"小美\",\"sex\":\"1\",\"birthday\":\"1995.3.8\"}")).get("person_id").getAsString();
		WebScreensTest.logIn(user);
		DiagnosisActivity d = start(DiagnosisActivity.class, new Intent(app, DiagnosisActivity.class));
		View step1 = step(d, STEP1);
		assertEquals(View.GONE, step1.findViewById(R.id.unlogin).getVisibility());
		ViewGroup cards = step1.findViewById(R.id.diagnosis_head_container);
		// One card each for the owner and the member arrives from the server; the member's is the
		// second child.
		until(() -> cards.getChildCount() == 2);
		View card = cards.getChildAt(1);
		assertEquals("小美", ((TextView) card.findViewById(R.id.dianosis_head_nickname)).getText().toString());
		card.performClick();
		assertTrue(card.isSelected() && !cards.getChildAt(0).isSelected());
		// No gender or age was typed; the selected card supplies both.
		step1.findViewById(R.id.next).performClick();
		until(() -> !(step(d, PART) instanceof ViewStub) && !d.getAnimating());
		tap(d, PART, "生殖"); // her symptom set
		tap(d, PART, "痛经");
		tags(d, "经前腹痛");
		step(d, TONGUE).findViewById(R.id.tongue_ignore).performClick();
		Uri url = Uri.parse(nextStarted().getStringExtra("open_url"));
		// Age is the difference in years only, ignoring the month and day of the birthday.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1995;
		assertEquals("{\"sex\":\"1\",\"age\":\"" + age + "\",\"disease\":\"\",\"symptom\":\"痛经\","
				+ "\"tags\":[{\"name\":\"经前腹痛\"}]}", url.getQueryParameter("query"));
		assertEquals(user[0], url.getQueryParameter("uid"));
		// uid is the account, and id is the member's person id, not the owner's.
		assertEquals(member, url.getQueryParameter("id"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTonguePhotoFromTheAlbumIsCroppedAndPosted() throws Exception {
		DiagnosisActivity d = start(DiagnosisActivity.class, new Intent(app, DiagnosisActivity.class));
		guest(d, R.id.male, "40");
		tap(d, PART, "头痛");
		tags(d, "头胀痛");
		step(d, TONGUE).findViewById(R.id.album_btn).performClick();
		ShadowActivity.IntentForResult album = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		File photo = new File(app.getCacheDir(), "album.jpg");
		picture(photo);
		// The album answers with the photo's file URI as its data.
		shadowOf(d).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(Uri.fromFile(photo), cropAndPick(d, "薄白苔").getData());
		Intent result = submit(d);
		// Only one option was picked, so tongue holds a single category.
		assertEquals("{\"sex\":\"0\",\"age\":\"40\",\"disease\":\"\",\"symptom\":\"头痛\",\"tags\":[{\"name\":\"头胀痛\"}],"
				+ "\"tongue\":{\"舌苔颜色\":\"薄白苔\"}}", Uri.parse(result.getStringExtra("open_url")).getQueryParameter("query"));
	}

	/**
	 * Writes a red 640 x 480 JPEG. It is not square, so the 200 x 200 size checked in submit shows
	 * the app resized it.
	 */
	private static void picture(File file) throws Exception {
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** The crop activity the app asks for crops the picture; then the given tongue options are picked. */
	private static Intent cropAndPick(DiagnosisActivity d, String... picks) {
		ShadowActivity.IntentForResult crop = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(ZhongYiBangCropImage.class.getName(), crop.intent.getComponent().getClassName());
		// Building the crop screen with setup is enough for it to set RESULT_OK, with no user
		// input.
		ZhongYiBangCropImage cropper = Robolectric.buildActivity(ZhongYiBangCropImage.class, crop.intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(d).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		until(() -> !(step(d, PICK) instanceof ViewStub) && !d.getAnimating());
		for (String pick : picks) {
			// Each option is awaited by its text, since options arrive from the server after the
			// pick step slides in.
			until(() -> find(step(d, PICK), pick) != null);
			tap(d, PICK, pick);
		}
		return crop.intent;
	}

	/** 查看结果: the result page gets the query and POSTs the cropped 200 x 200 JPEG. */
	private Intent submit(DiagnosisActivity d) {
		step(d, PICK).findViewById(R.id.submit).performClick();
		Intent result = nextStarted();
		String url = result.getStringExtra("open_url");
		// A photo run adds a binary content type and a timestamp to the URL.
		assertTrue(url, url.contains("&content_type=binary&timestamp="));
		WebViewActivity page = start(WebViewActivity.class, result);
		assertEquals(url, rec(page).postedUrl);
		byte[] jpeg = rec(page).posted;
		assertArrayEquals(result.getByteArrayExtra("bytes"), jpeg);
		// FF D8 is the JPEG start-of-image marker.
		assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// A 640 x 480 picture goes in and a 200 x 200 one comes out, so the posted image is
		// square.
		assertEquals(200, sent.getWidth());
		assertEquals(200, sent.getHeight());
		return result;
	}

	/** Step 1 as a guest: gender, age, Next; waits until the body parts have slid in. */
	private static void guest(DiagnosisActivity d, int gender, String age) {
		View step1 = step(d, STEP1);
		step1.findViewById(gender).performClick();
		((EditText) step1.findViewById(R.id.age)).setText(age);
		step1.findViewById(R.id.next).performClick();
		until(() -> !(step(d, PART) instanceof ViewStub) && !d.getAnimating());
	}

	/** Waits for the server's tags, picks them, Next; waits until the tongue step has slid in. */
	private static void tags(DiagnosisActivity d, String... picks) {
		// Only the first tag is awaited, so the others must already be showing when it appears.
		until(() -> find(step(d, TAGS), picks[0]) != null && !d.getAnimating());
		for (String tag : picks) {
			tap(d, TAGS, tag);
		}
		step(d, TAGS).findViewById(R.id.next).performClick();
		until(() -> !(step(d, TONGUE) instanceof ViewStub) && !d.getAnimating());
	}

	/** A step's view: the ViewStubs sit in the activity's layout after the title bar. */
	private static View step(DiagnosisActivity d, int index) {
		// An inflated ViewStub replaces itself at the same index, so these indices hold before and
		// after inflation.
		return ((ViewGroup) d.findViewById(R.id.ld_diagnosis_titlebar).getParent()).getChildAt(index);
	}

	private static int leftMargin(DiagnosisActivity d, int index) {
		return ((RelativeLayout.LayoutParams) step(d, index).getLayoutParams()).leftMargin;
	}

	/** Clicks the view that handles taps on the text. */
	private static void tap(DiagnosisActivity d, int index, String text) {
		View view = find(step(d, index), text);
		assertNotNull(text, view);
		// The text may sit inside a clickable row, so parents are climbed to the first view with a
		// click listener.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		// Depth-first with an exact text match; the first match in child order wins, so a repeated
		// text resolves to the earliest.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
