/*
 * Builds app-wide lookup data held in public static fields: the questionnaire list, drawable
 * tables for tongue features, and symptom sets grouped by body position. init fills all three and
 * must run before any of them is read; each run appends to QUESTIONS and SUPER_SYMPTOMS, so
 * calling it again leaves duplicate entries. Symptom data is parsed from JSON, taken from a cached
 * copy in the app's files directory when that copy is usable and recent enough, and from the
 * bundled asset otherwise. getSymptomPos then returns one symptom set chosen by a sex code.
 */
package com.evrovan.zhongyibang.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.R;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 问题、症状等数据获取入口
 */
public class DataFactory {

	/**
	 * Filled by question_init in the order of its add calls; nothing in this class removes
	 * entries.
	 */
	public static final ArrayList<Question> QUESTIONS = new ArrayList<Question>();
	/**
	 * Outer key is the tongue feature category, inner map goes from a feature label to a drawable
	 * resource id; every category also maps 正常 to the same normal drawable.
	 */
	public static final HashMap<String, HashMap<String, Integer>> TONGUEMAPS = new HashMap<String, HashMap<String, Integer>>();
	/**
	 * Overwritten with the version field of whichever JSON supersymptom_init2 parsed, so after
	 * init it reports the loaded source's version, not the one BaseConfigration requires.
	 */
	public static int SYMPTOMDATAVERSION = 1; // 现有数据版本
	/**
	 * Holds one inner list per element of the JSON content array; getSymptomPos reads index 0 and,
	 * when present, index 1.
	 */
	public static ArrayList<ArrayList<SymptomPos>> SUPER_SYMPTOMS = new ArrayList<ArrayList<SymptomPos>>(); // 男生、女生两套数据
	public static int BACKSYMPTOMDATAVERSION = 1; // 备份数据版本
	/**
	 * After a successful parse this is the same list object as SUPER_SYMPTOMS, not a copy, so a
	 * change to one shows in the other.
	 */
	public static ArrayList<ArrayList<SymptomPos>> BACKSUPER_SYMPTOMS = new ArrayList<ArrayList<SymptomPos>>(); // 备份数据

	// 关联舌苔
	private static void tongue_init() {
		HashMap<String, Integer> tonguemap = new HashMap<String, Integer>();

		tonguemap.put("正常", R.drawable.normal);
		tonguemap.put("薄白苔", R.drawable.bobai);
		tonguemap.put("薄黄苔", R.drawable.bohuang);
		tonguemap.put("白腻苔", R.drawable.baini);
		tonguemap.put("黄腻苔", R.drawable.huangni);
		tonguemap.put("褐苔", R.drawable.tongue);
		tonguemap.put("黑苔", R.drawable.black);
		tonguemap.put("无苔", R.drawable.none);
		TONGUEMAPS.put("舌苔颜色", tonguemap);

		HashMap<String, Integer> tonguemap1 = new HashMap<String, Integer>();
		tonguemap1.put("正常", R.drawable.normal);
		tonguemap1.put("胖大舌", R.drawable.pangda);
		tonguemap1.put("齿痕舌", R.drawable.chihen);
		tonguemap1.put("瘦小舌", R.drawable.shouxiao);
		tonguemap1.put("中裂舌", R.drawable.zhonglie);
		tonguemap1.put("舌剥落", R.drawable.boluo);
		TONGUEMAPS.put("舌体形态", tonguemap1);

		HashMap<String, Integer> tonguemap2 = new HashMap<String, Integer>();
		tonguemap2.put("正常", R.drawable.normal);
		tonguemap2.put("淡白舌", R.drawable.danbai);
		tonguemap2.put("红舌", R.drawable.hong);
		tonguemap2.put("紫红舌", R.drawable.zihong);
		tonguemap2.put("青紫舌", R.drawable.qinzi);
		tonguemap2.put("瘀斑舌", R.drawable.yuban);
		TONGUEMAPS.put("舌体颜色", tonguemap2);

		HashMap<String, Integer> tonguemap3 = new HashMap<String, Integer>();
		tonguemap3.put("正常", R.drawable.normal);
		tonguemap3.put("水滑苔", R.drawable.shuihua);
		tonguemap3.put("干燥苔", R.drawable.ganzao);
		TONGUEMAPS.put("舌体干湿度", tonguemap3);

	}

	// 加载症状数据：优先用本地文件，否则用assets里的文件
	private static void supersymptom_init() {
		File dir = ZhongYiBangApplication.getInstance().getFilesDir();
		File symptomfile = new File(dir, "symptom.txt");
		byte[] data;
		try {
			// A required version of zero or less turns off the version check: any cached file of
			// at least 32 bytes is used as it is.
			if (BaseConfigration.SYMPTOMDATAVERSION <= 0) {
				data = IOUtil.readFromFile(symptomfile);
				// A missing cache (null) and a file too short to be real data both fall back to
				// the asset.
				if (null == data || data.length < 32) {
					data = IOUtil
							.readFromInputStream(ZhongYiBangApplication
									.getInstance().getAssets()
									.open("configdata/symptom.txt"));
				}
				supersymptom_init2(data);
			} else {
				data = IOUtil.readFromFile(symptomfile);
				if (null == data || data.length < 32) { // 如果为null 或者小于32字节，就读取assets里的文件
					data = IOUtil
							.readFromInputStream(ZhongYiBangApplication
									.getInstance().getAssets()
									.open("configdata/symptom.txt"));
					supersymptom_init2(data);
				} else {
					// The cached file is parsed here only to read its version and is parsed again
					// in supersymptom_init2.
					String symptomJson = new String(data, "utf-8");
					JsonParser parser = new JsonParser();
					JsonElement jsonElement = parser.parse(symptomJson);
					int version = jsonElement.getAsJsonObject().get("version")
							.getAsInt();
					// Example: with a required version of 3, a cached file at version 2 is passed
					// over for the asset, while one at 3 or 4 is used.
					if (version >= BaseConfigration.SYMPTOMDATAVERSION) {
						// 从文件初始化
						supersymptom_init2(data);
					} else {
						// 从资源文件初始化
						data = IOUtil
								.readFromInputStream(ZhongYiBangApplication
										.getInstance().getAssets()
										.open("configdata/symptom.txt"));
						supersymptom_init2(data);
					}
				}
			}
		} catch (IOException e) {
			// An IOException, such as the asset failing to open, is only logged, so SUPER_SYMPTOMS
			// can stay empty and getSymptomPos will then throw.
			e.printStackTrace();
		} catch (RuntimeException e) {
			// A cached file that is not valid symptom data is dropped, and the asset is read instead.
			e.printStackTrace();
			// supersymptom_init2 may have appended some sets before the failure, so they are
			// cleared before loading again.
			SUPER_SYMPTOMS.clear();
			if (symptomfile.delete()) {
				// The retry finds no cached file and reads the asset; if the asset is also
				// invalid, delete returns false on the missing file and the recursion stops.
				supersymptom_init();
			}
		}
	}

	// 这里进行初始化了，SUPER_SYMPTOMS
	private static void supersymptom_init2(byte[] data) {
		try {
			String symptomJson = new String(data, "utf-8");
			JsonParser parser = new JsonParser();
			// Expected shape: an object with an int version and a content array of arrays of
			// position objects, each with id, pos and a symptoms array of {id, name} objects.
			JsonObject obj = parser.parse(symptomJson).getAsJsonObject();
			SYMPTOMDATAVERSION = obj.get("version").getAsInt();
			JsonArray array = obj.get("content").getAsJsonArray();
			for (JsonElement genr : array) {
				ArrayList<SymptomPos> superSymptoms = new ArrayList<SymptomPos>();
				JsonArray pos_array = genr.getAsJsonArray();
				for (JsonElement pos : pos_array) {
					// obj is reused at each level; the arrays being iterated were already taken
					// from it, so reassigning it does not disturb the outer loops.
					obj = pos.getAsJsonObject();
					int id = obj.get("id").getAsInt();
					String name = obj.get("pos").getAsString();

					SymptomPos symptomPos = new SymptomPos(id, name);

					JsonArray symptoms_array = obj.get("symptoms")
							.getAsJsonArray();
					for (JsonElement symptom : symptoms_array) {
						obj = symptom.getAsJsonObject();
						id = obj.get("id").getAsInt();
						name = obj.get("name").getAsString();

						SuperSymptom superSymptom = new SuperSymptom(id, name);
						// Symptoms are attached to their position in array order.
						symptomPos.addSuperSymptom(superSymptom);
					}
					superSymptoms.add(symptomPos);
				}

				// A set is added only after all its positions parse, but sets added earlier stay
				// in the list if a later one fails.
				SUPER_SYMPTOMS.add(superSymptoms);
			}
			BACKSYMPTOMDATAVERSION = SYMPTOMDATAVERSION;
			// The backup shares this list rather than copying it.
			BACKSUPER_SYMPTOMS = SUPER_SYMPTOMS;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// 按性别取症状数据
	public static ArrayList<SymptomPos> getSymptomPos(String sex) {
		ArrayList<SymptomPos> symptomPos;
		// Null or empty sex is treated like "0" and gets the first set.
		if ((sex == null) || "".equals(sex)) {
			// Throws IndexOutOfBoundsException if no symptom data was loaded.
			symptomPos = SUPER_SYMPTOMS.get(0);
		} else if ("0".equals(sex)) {
			symptomPos = SUPER_SYMPTOMS.get(0);
		} else {
			// Example: sex "1" gets index 1 when the JSON had two sets, and falls back to index 0
			// when it had one.
			if (SUPER_SYMPTOMS.size() > 1) {
				symptomPos = SUPER_SYMPTOMS.get(1);
			} else {
				symptomPos = SUPER_SYMPTOMS.get(0);
			}
		}
		return symptomPos;
	}

	/**
	 * Type 1 items answer on the frequency scale Question.Q1, type 2 items on the degree scale
	 * Question.Q2.
	 */
	private static void question_init() {
		QUESTIONS.add(new Question("您容易疲乏吗？",
				1));
		QUESTIONS.add(new Question("您体力充沛吗？",
				1));
		QUESTIONS.add(new Question("您喜欢安静，懒得说话吗？",
				1));
		QUESTIONS.add(new Question("您说话声音低弱无力吗？",
				1));
		QUESTIONS.add(new Question("您容易失眠吗？",
				1));
		QUESTIONS.add(new Question("您感觉闷闷不乐，情绪低沉吗？",
				1));
		QUESTIONS.add(new Question("您无缘无故叹气吗？",
				1));
		QUESTIONS.add(new Question("您精神紧张、焦虑不安吗？",
				1));
		QUESTIONS.add(new Question("您多愁善感、感情脆弱吗？",
				1));
		QUESTIONS.add(new Question("您容易感到害怕或受到惊吓吗？",
				1));
		QUESTIONS.add(new Question("您容易忘事（健忘）吗？",
				1));
		QUESTIONS.add(new Question("您面色晦暗或容易出现褐斑吗？",
				2));
		QUESTIONS.add(new Question("您有额部油脂分泌多的现象吗？",
				1));
		QUESTIONS.add(new Question("您面部或鼻部有油腻感或者油亮发光吗？",
				1));
		QUESTIONS.add(new Question("您脸上容易生座疮或皮肤容易生疮疖吗？",
				1));
		QUESTIONS.add(new Question("您面部两颊潮红或偏红吗？",
				1));
		QUESTIONS.add(new Question("您两颧部有细微红斑吗？",
				1));
		QUESTIONS.add(new Question("您皮肤或口唇干吗？",
				1));
		QUESTIONS.add(new Question("您口唇颜色偏黯吗？",
				2));
		QUESTIONS.add(new Question("您口唇的颜色比一般人红吗？",
				2));
		QUESTIONS.add(new Question("您会出现黑眼圈吗？",
				1));
		QUESTIONS.add(new Question("您上眼睑比别人肿（上眼睑有轻微隆起的现象）吗？",
				2));
		QUESTIONS.add(new Question("您的皮肤一抓就红，并出现抓痕吗？",
				1));
		QUESTIONS.add(new Question("您的皮肤在不知不觉中会出现青紫瘀斑（皮下出血）吗？",
				1));
		QUESTIONS.add(new Question("您的皮肤起荨麻疹（风团、风疹块、风疙瘩）吗？",
				1));
		QUESTIONS.add(new Question("您的皮肤因过敏出现紫癜（紫红色瘀点、瘀斑）吗？",
				1));
		QUESTIONS.add(new Question("您感到眼睛干涩吗？",
				1));
		QUESTIONS.add(new Question("您感到口干咽燥，总想喝水吗?",
				1));
		QUESTIONS.add(new Question("您感到口苦或嘴里有苦味吗？",
				1));
		QUESTIONS.add(new Question("您嘴里有黏黏的感觉吗？",
				1));
		QUESTIONS.add(new Question("您平时痰多，特别是感到咽喉部总有痰堵着吗？",
				1));
		QUESTIONS.add(new Question("您咽喉部有异物感，口吐之不出，咽之不下吗？",
				1));
		QUESTIONS.add(new Question("您舌苔厚腻或有舌苔厚厚的感觉吗?",
				1));
		QUESTIONS.add(new Question("您感到胸闷或腹部胀满吗？",
				1));
		QUESTIONS.add(new Question("您感觉身体沉重不轻松或不爽快吗？",
				1));
		QUESTIONS.add(new Question("您腹部肥满松软吗？",
				2));
		QUESTIONS.add(new Question("您身上有哪里疼痛吗？",
				1));
		QUESTIONS.add(new Question("您胁肋部或乳房胀痛吗？",
				1));
		QUESTIONS.add(new Question("您容易心慌吗？",
				1));
		QUESTIONS.add(new Question("您容易气短（呼吸短促，喘不上气）吗？",
				1));
		QUESTIONS.add(new Question("您容易头晕或站起时眩晕吗？",
				1));

		QUESTIONS.add(new Question("您活动量稍大就容易出虚汗吗？",
				1));
		QUESTIONS.add(new Question("您手脚发凉吗？",
				1));
		QUESTIONS.add(new Question("您感到脚心发热吗？？",
				1));
		QUESTIONS.add(new Question("您感觉身体、脸上发热吗？",
				1));
		QUESTIONS.add(new Question("您比别人容易患感冒吗？",
				1));
		QUESTIONS.add(new Question("您没有感冒也会打喷嚏吗？",
				1));
		QUESTIONS.add(new Question("您没有感冒也会鼻痒。流鼻涕吗？",
				1));
		QUESTIONS.add(new Question("您能适应外界自然和社会环境变化吗？",
				1));
		QUESTIONS.add(new Question("您有因季节变化、地理变化或异味等原因而喘促的现象吗？",
				1));
		QUESTIONS.add(new Question("您容易过敏（药物、食物、气味、花粉、季节交替时、气候变化）吗？",
				1));
		QUESTIONS.add(new Question("您比一般人耐受不了寒冷（冬天是寒冷，夏天的冷空调、电扇等）吗？",
				1));
		QUESTIONS.add(new Question("您冬天更怕冷，夏天不喜欢冷空调、电扇等）吗？",
				1));
		QUESTIONS.add(new Question("您感到怕冷，衣服比别人穿得多吗？",
				1));
		QUESTIONS.add(new Question("您胃脘部、背部、腰膝部怕冷吗？",
				1));
		QUESTIONS.add(new Question("您受凉或吃（喝）凉的东西后，容易腹泻拉肚子吗？",
				1));
		QUESTIONS.add(new Question("您吃（喝）凉的东西会感到不舒服或者怕吃（喝）凉的东西吗？",
				1));
		QUESTIONS.add(new Question("您容易便秘或大便干燥吗？",
				1));
		QUESTIONS.add(new Question("您大便有粘滞不爽，有解不尽的感觉吗？",
				1));
		QUESTIONS.add(new Question("您小便时尿道有发热感、尿色浓（深）吗？",
				1));
		// The only item with an alternate: the male wording comes first, and Question.backup swaps
		// in the female wording.
		QUESTIONS.add(new Question("您的阴囊潮湿吗？（限男性回答）",
				1, "您带下色黄（白带颜色发黄）吗？（限女性回答）",
				1));
	}

	/**
	 * None of the three steps checks whether it already ran.
	 */
	public static void init() {
		question_init();
		supersymptom_init();
		tongue_init();
	}
}
