/*
 * On the boot broadcast, schedules a one-shot alarm and an inexact 15-minute repeating alarm, both
 * first firing 30 s later. Each alarm broadcasts to ProxySettingsServiceReceiver, which kicks
 * AlarmKickService. A static flag lets only the first broadcast in a process schedule anything.
 */
package com.symbol.osx.proxyframework.settingsparser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class ProxySettingsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DEBUG_LOG("Received Boot Complete:" + context + ": " + intent);

		if( mBootCompleteFired == false ) {
			mBootCompleteFired = true;


			AlarmManager alarmService = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent serviceTriggerIntent = new Intent(context, ProxySettingsServiceReceiver.class);
			serviceTriggerIntent.setPackage("com.symbol.osx.proxyframework.settingsparser");
			if( DEBUG ) {
				serviceTriggerIntent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
			}
			// Request codes 0 and 1 keep two distinct pending intents for the same trigger intent.
			// FLAG_CANCEL_CURRENT cancels any earlier pending intent with code 1 before creating a
			// new one.
			PendingIntent initialIntent = PendingIntent.getBroadcast(context, 0, serviceTriggerIntent, PendingIntent.FLAG_ONE_SHOT);
			PendingIntent repeatingIntent = PendingIntent.getBroadcast(context, 1, serviceTriggerIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, 30);
			alarmService.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), initialIntent);
			// Both alarms first fire 30 s after boot and wake the device. After that the repeat is
			// inexact, about every 15 min.
			alarmService.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, repeatingIntent);
		} else {
			Log.d("ProxySettingsReceiver", "OnReceive: Boot Complete already fired");
		}
	}

	/**
	 * Lives only as long as the process, so a new process would schedule the alarms again.
	 */
	private static boolean mBootCompleteFired = false;
	private static boolean DEBUG = true;
	private void DEBUG_LOG(String msg) {
		if( DEBUG ) {
			Log.v("ProxySettingsReceiver", msg);
		}
	}
}
