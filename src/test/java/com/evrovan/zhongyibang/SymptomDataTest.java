package com.evrovan.zhongyibang;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrovan.zhongyibang.activities.DiagnosisActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DataFactory;
import com.evrovan.zhongyibang.models.SuperSymptom;
import com.evrovan.zhongyibang.models.SymptomPos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Symptom data update: UpdateAlarm -> SymptomDataUpdateReceiver (the backend serves version 2). */
public class SymptomDataTest extends AppHarness {
	private static final String NEW_SYMPTOM = "目赤"; // in 五官 of version 2 only

	private static List<String> facialSymptoms() {
		List<String> names = new ArrayList<String>();
		SymptomPos pos = DataFactory.getSymptomPos("0").get(1);
		assertEquals("五官", pos.getName());
		for (SuperSymptom s : pos.getSuperSymptoms()) {
			names.add(s.getName());
		}
		return names;
	}

	/**
	 * Delivers the scheduled alarm's broadcast the way Android does, to the receiver its intent names
	 * (Robolectric delivers only to receivers with intent filters, and this one has none).
	 */
	private void fireUpdateAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
		receiver.onReceive(app, intent);
	}

	/** The daily alarm downloads version 2, swaps it in at once, caches symptom.txt; the next start loads the cache. */
	@Test
	public void alarmDownloadsSwapsCachesAndNextStartUsesCache() throws Exception {
		assertEquals(1, DataFactory.SYMPTOMDATAVERSION);
		assertFalse(facialSymptoms().contains(NEW_SYMPTOM));
		fireUpdateAlarm();
		await(() -> DataFactory.SYMPTOMDATAVERSION == 2);
		assertTrue(facialSymptoms().contains(NEW_SYMPTOM));
		assertEquals("月经不调", DataFactory.getSymptomPos("1").get(9).getSuperSymptoms().get(0).getName());
		assertFalse(BaseConfigration.ISUPDATED);

		File cache = new File(app.getFilesDir(), "symptom.txt");
		await(() -> cache.length() > 0);
		processStart();
		assertEquals(2, DataFactory.SYMPTOMDATAVERSION);
		assertTrue(facialSymptoms().contains(NEW_SYMPTOM));
	}

	/** Data arriving during a diagnosis waits in the back buffer until the diagnosis closes. */
	@Test
	public void updateDuringDiagnosisWaitsUntilItCloses() throws Exception {
		ArrayList<ArrayList<SymptomPos>> live = DataFactory.SUPER_SYMPTOMS;
		ActivityController<DiagnosisActivity> diagnosis = Robolectric.buildActivity(DiagnosisActivity.class,
				new Intent(app, DiagnosisActivity.class)).setup();
		assertTrue(BaseConfigration.DIAGONOSISRUNNING);
		fireUpdateAlarm();
		await(() -> BaseConfigration.ISUPDATED);
		assertSame(live, DataFactory.SUPER_SYMPTOMS);
		assertEquals(2, live.size());
		assertFalse(facialSymptoms().contains(NEW_SYMPTOM));
		assertEquals(1, DataFactory.SYMPTOMDATAVERSION);

		diagnosis.pause().stop().destroy();
		assertFalse(BaseConfigration.DIAGONOSISRUNNING);
		assertFalse(BaseConfigration.ISUPDATED);
		assertEquals(2, DataFactory.SYMPTOMDATAVERSION);
		assertTrue(facialSymptoms().contains(NEW_SYMPTOM));
	}
}
