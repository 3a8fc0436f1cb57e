/*
 * Schedules SymptomDataUpdateReceiver to be broadcast to once right away and then about once a
 * day, through a single PendingIntent.
 */
package com.evrovan.zhongyibang.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evrovan.zhongyibang.receivers.SymptomDataUpdateReceiver;

/**
 * 每天检查一次症状数据更新
 */
public class UpdateAlarm {

	public static void init(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SymptomDataUpdateReceiver.class);
		// The same request code and intent give the same PendingIntent, so calling init again
		// replaces the schedule instead of adding a second alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// RTC does not wake a sleeping device, so a run can wait until the device wakes; since API
		// 19 repeating alarms are also inexact.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				AlarmManager.INTERVAL_DAY, pendingIntent);
	}
}
