/*
 * Schedules, cancels and receives a single elapsed-time alarm whose broadcast comes back to this
 * receiver, which passes it on to MyRecordingsListActivity.onTimer.
 */
package com.cylerix.client.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cylerix.client.MyRecordingsListActivity;

/**
 * The recording timeout: one alarm at a time, which calls MyRecordingsListActivity.onTimer.
 */
public class Alarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		MyRecordingsListActivity.onTimer(aContext);
	}

	public static void setAlarm(Context aContext, long aDelayMs) {
		// Elapsed time since boot ignores wall-clock changes, and the wakeup type fires even while
		// the device sleeps; a delay of 60000 fires one minute from now. The same PendingIntent
		// replaces any earlier alarm.
		getAlarmManager(aContext).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + aDelayMs, getPendingIntent(aContext));
	}

	public static void cancelAlarm(Context aContext) {
		getAlarmManager(aContext).cancel(getPendingIntent(aContext));
	}

	private static AlarmManager getAlarmManager(Context aContext) {
		return (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent getPendingIntent(Context aContext) {
		// The application context, request code 0 and the same intent give a matching
		// PendingIntent on every call, so cancelAlarm finds the one setAlarm made.
		Context context = aContext.getApplicationContext();
		return PendingIntent.getBroadcast(context, 0, new Intent(context, Alarm.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
