/*
 * Checks the helpers that start, menu, update and symptom data rest on. JsonUtil builders must
 * escape quotes and backslashes, and with their last flag true they return the same JSON
 * URL-encoded. IOUtil must round trip any size, and the ZhongYiBangUtil string helpers have set
 * edge cases. symptom.txt is chosen over the bundled asset by version. Compressing a non-image
 * gives null, ShowUserCallBack stores users with empty defaults, and body parts and pictures
 * depend on gender. Tests that need startup state write their files first, then call processStart.
 */
package com.evrovan.zhongyibang;

import android.content.SharedPreferences;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.callback.ShowUserCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.SymptomPos;
import com.evrovan.zhongyibang.utils.IOUtil;
import com.evrovan.zhongyibang.utils.JsonUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The rules the start, menu, update and symptom data rest on: JSON building, file IO, string helpers, symptom data choice. */
public class UtilRulesTest extends AppHarness {

	private static JsonObject json(String s) {
		// Parsing with Gson means a value left unescaped either throws here or reads back wrong.
		return new JsonParser().parse(s).getAsJsonObject();
	}

	@Test
	public void jsonUtilEscapesQuotesAndBackslashes() throws Exception {
		ArrayList<String> tags = new ArrayList<String>(Arrays.asList("口\"渴", "a\\b"));
		// Tongue entries are "category@@@value"; the null and empty ones are dropped, so only two
		// keys remain.
		String[] tongues = {"舌体形态@@@胖\"大舌", null, "", "舌苔颜色@@@薄白苔"};
		String raw = JsonUtil.makeDiagnosisInfo("1", "30", "高\"血压\\", null, tags, tongues, false);
		JsonObject o = json(raw);
		assertEquals("1", o.get("sex").getAsString());
		assertEquals("30", o.get("age").getAsString());
		assertEquals("高\"血压\\", o.get("disease").getAsString());
		assertEquals("", o.get("symptom").getAsString());
		assertEquals("口\"渴", o.getAsJsonArray("tags").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("a\\b", o.getAsJsonArray("tags").get(1).getAsJsonObject().get("name").getAsString());
		JsonObject tongue = o.getAsJsonObject("tongue");
		assertEquals(2, tongue.size());
		assertEquals("胖\"大舌", tongue.get("舌体形态").getAsString());
		assertEquals("薄白苔", tongue.get("舌苔颜色").getAsString());
		// Decoding the URL-encoded form must give back exactly the plain JSON, byte for byte.
		assertEquals(raw, URLDecoder.decode(JsonUtil.makeDiagnosisInfo("1", "30", "高\"血压\\", null, tags, tongues, true), "utf-8"));

		// This overload gets no tags, so "tags" is an empty array, and with no tongue values the
		// key is left out.
		o = json(JsonUtil.makeDiagnosisInfo("0", "5", "", "头\\痛\"", null, false));
		assertEquals("头\\痛\"", o.get("symptom").getAsString());
		assertEquals(0, o.getAsJsonArray("tags").size());
		assertFalse(o.has("tongue"));

		// A null head URL is written as an empty string.
		raw = JsonUtil.makeUserInfo("小\"明\\", "0", null, "1990.03.04", "36", false);
		o = json(raw);
		assertEquals("小\"明\\", o.get("nick_name").getAsString());
		assertEquals("", o.get("head_url").getAsString());
		assertEquals("0", o.get("sex").getAsString());
		assertEquals("1990.03.04", o.get("birthday").getAsString());
		assertEquals("36", o.get("age").getAsString());
		assertEquals(raw, URLDecoder.decode(JsonUtil.makeUserInfo("小\"明\\", "0", null, "1990.03.04", "36", true), "utf-8"));
	}

	/** Round trips across the 4 KB write chunks and the 32 KB read buffer, also from a stream giving short reads. */
	@Test
	public void ioUtilKeepsEveryByteAtAnySize() throws Exception {
		File file = new File(app.getFilesDir(), "io.bin");
		// A missing file reads as null, not as an empty array.
		assertNull(IOUtil.readFromFile(file));
		// A fixed seed makes the random contents, and so any failure, repeatable.
		Random random = new Random(7);
		// Sizes sit on and around the 4096 and 32768 boundaries, plus 0 and a 70000-byte file that
		// spans several read buffers.
		for (int size : new int[] {0, 1, 4095, 4096, 4097, 8192, 10000, 32767, 32768, 32769, 70000}) {
			byte[] data = new byte[size];
			random.nextBytes(data);
			file.createNewFile();
			IOUtil.WriteData(data, file);
			assertArrayEquals("size " + size, data, IOUtil.readFromFile(file));
			InputStream trickle = new FilterInputStream(new ByteArrayInputStream(data)) {
				@Override
				public int read(byte[] b, int off, int len) throws java.io.IOException {
					// Each read returns at most 1000 bytes, so readFromInputStream must keep
					// reading until end of stream rather than trust one read.
					return super.read(b, off, Math.min(len, 1000));
				}
			};
			assertArrayEquals("size " + size, data, IOUtil.readFromInputStream(trickle));
		}
	}

	@Test
	public void stringHelpers() {
		assertEquals("1,2,3", ZhongYiBangUtil.join(new Object[] {1, 2, 3}, ","));
		assertEquals("a", ZhongYiBangUtil.join(new Object[] {"a"}, ","));
		// An empty or null array joins to an empty string.
		assertEquals("", ZhongYiBangUtil.join(new Object[0], ","));
		assertEquals("", ZhongYiBangUtil.join(null, ","));

		// Only whole comma-separated items equal to the target are removed, every one of them, so
		// "1000" leaves "10002" alone.
		assertEquals("10002,10003", ZhongYiBangUtil.deleteFromStr("10001,10002,10001,10003", "10001"));
		assertEquals("10002", ZhongYiBangUtil.deleteFromStr("10002", "1000"));
		assertEquals("", ZhongYiBangUtil.deleteFromStr("10002", "10002"));
		assertEquals("", ZhongYiBangUtil.deleteFromStr(null, "10002"));

		// as the login and profile screens use it: put the current uid into a page URL
		String regex = "uid=[^&]+&?", uid = "uid=158&";
		assertEquals("http://herbal.example/p?mid=1&uid=158&x=2",
				ZhongYiBangUtil.replaceUrl("http://herbal.example/p?mid=1&uid=860&x=2", regex, uid, "uid"));
		assertEquals("http://herbal.example/p?mid=1&uid=158&",
				ZhongYiBangUtil.replaceUrl("http://herbal.example/p?mid=1&uid=860", regex, uid, "uid"));
		assertEquals("http://herbal.example/p?mid=1&uid=158&",
				ZhongYiBangUtil.replaceUrl("http://herbal.example/p?mid=1", regex, uid, "uid"));
		assertNull(ZhongYiBangUtil.replaceUrl(null, regex, uid, "uid"));

		// 丁 counts 2 and a counts 1, giving 3, while é and ÿ count 1 each, giving 2.
		assertEquals(3, ZhongYiBangUtil.getLengthByCharacter("丁a"));
		assertEquals(2, ZhongYiBangUtil.getLengthByCharacter("\u00e9\u00ff"));
		assertEquals(0, ZhongYiBangUtil.getLengthByCharacter(""));
	}

	private void cache(String text) throws Exception {
		// Writes the UTF-8 symptom.txt in the files directory that processStart reads as the
		// symptom data cache.
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "symptom.txt"))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String firstSymptom(String gender) {
		return DataFactory.getSymptomPos(gender).get(0).getSuperSymptoms().get(0).getName();
	}

	/** The cached symptom.txt is used when its version is at least the manifest's SYMPTOMDATAVERSION (1). */
	@Test
	public void symptomDataFromTheCacheByVersionElseTheAsset() throws Exception {
		assertEquals(1, BaseConfigration.SYMPTOMDATAVERSION);
		String data = "{\"version\":%d,\"content\":[[{\"id\":1,\"pos\":\"头部\",\"symptoms\":[{\"id\":9,\"name\":\"缓存\"}]}]]}";
		// Version 2 is above the manifest's 1, so the cache wins; its single set serves both
		// genders.
		cache(String.format(data, 2));
		processStart();
		assertEquals(2, DataFactory.SYMPTOMDATAVERSION);
		assertEquals("缓存", firstSymptom("0"));
		assertEquals("缓存", firstSymptom("1")); // one set only: both genders use it

		// Version 0 is below 1, so the bundled asset, where 头痛 comes first, is used again.
		cache(String.format(data, 0));
		processStart();
		assertEquals(1, DataFactory.SYMPTOMDATAVERSION);
		assertEquals("头痛", firstSymptom("0"));

		// A version without content is rejected and falls back to the asset.
		cache("{\"version\":2}");
		processStart();
		assertEquals(1, DataFactory.SYMPTOMDATAVERSION);
		assertEquals("头痛", firstSymptom("0"));

		cache(String.format(data, 2).substring(0, 60)); // cut off while it was written
		processStart();
		assertEquals(1, DataFactory.SYMPTOMDATAVERSION);
		assertEquals("头痛", firstSymptom("0"));
		// The truncated file fails to parse; the asset is used, and its two gender sets are back.
		assertEquals(2, DataFactory.SUPER_SYMPTOMS.size());
	}

	/** A megabyte that is no picture compresses to null, which the tongue step takes as no photo. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void compressingNoPictureGivesNull() {
		// NATIVE graphics makes the decode actually run; one MiB of zeros is not a picture.
		assertNull(ZhongYiBangUtil.compressImage(new byte[1 << 20]));
	}

	/** A user the server sends with fields missing or null is stored with them empty. */
	@Test
	public void userListReadsMissingAndNullFieldsAsEmpty() {
		// The is_main user is stored under UID, and the other under UID + DELIMIT + person_id.
		// Null or missing strings become "", ASSISTS lists the member ids, and a null
		// constitution_time is read as 0.
		String users = "{\"code\":\"ok\",\"content\":[{\"person_id\":\"1\",\"is_main\":\"1\",\"nick_name\":\"老张\","
				+ "\"sex\":\"0\",\"birthday\":\"1970.1.1\",\"head_url\":null},{\"person_id\":\"2\",\"is_main\":\"0\","
				+ "\"nick_name\":\"小张\",\"constitution_name\":null,\"constitution_time\":null}]}";
		new ShowUserCallBack().onSuccess(users.getBytes(StandardCharsets.UTF_8), ShowUserCallBack.MAINUPDATEREQ);
		SharedPreferences main = app.getSharedPreferences(BaseConfigration.UID, 0);
		assertEquals("老张", main.getString(BaseConfigration.NICKNAME, null));
		assertEquals("", main.getString(BaseConfigration.HEADICONURL, null));
		assertEquals("2", main.getString(BaseConfigration.ASSISTS, null));
		SharedPreferences member = app.getSharedPreferences(BaseConfigration.UID + BaseConfigration.DELIMIT + "2", 0);
		assertEquals("小张", member.getString(BaseConfigration.NICKNAME, null));
		assertEquals("", member.getString(BaseConfigration.CONSTITUTIONNAME, null));
		assertEquals(0, member.getLong(BaseConfigration.CONSTITUTIONTIME, -1));
	}

	/** Body parts by gender: set 0 for male ("0", empty, null), set 1 for "1"; 生殖 has a picture per gender. */
	@Test
	public void symptomPartsAndPicturesByGender() {
		processStart();
		// "0", empty and null all select the male set, which has 阳痿 first under part 9 and the
		// bkg_penis picture.
		for (String male : new String[] {"0", "", null}) {
			SymptomPos genital = DataFactory.getSymptomPos(male).get(9);
			assertEquals("阳痿", genital.getSuperSymptoms().get(0).getName());
			assertEquals(R.drawable.bkg_penis, genital.getDrawableId(male));
		}
		SymptomPos genital = DataFactory.getSymptomPos("1").get(9);
		assertEquals("生殖", genital.getName());
		assertEquals("月经不调", genital.getSuperSymptoms().get(0).getName());
		assertEquals(R.drawable.bkg_pussy, genital.getDrawableId("1"));
		SymptomPos head = DataFactory.getSymptomPos("1").get(0);
		assertEquals(R.drawable.bkg_head, head.getDrawableId("1"));
		assertEquals(R.drawable.bkg_head, head.getDrawableId("0"));
		// An unknown part id falls back to the bkg_skin picture.
		assertEquals(R.drawable.bkg_skin, new SymptomPos(99, "未知").getDrawableId("1"));
	}
}
