/*
 * Turns each alarm broadcast into an ALARM_KICK start request for AlarmKickService, limited to
 * this package.
 */
package com.symbol.osx.proxyframework.settingsparser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ProxySettingsServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DEBUG_LOG("Received trigger Intent from AlarmManager: " + intent);
        DEBUG_LOG("Sending ALARM_KICK intent to service");
        // The action must match the one checked in AlarmKickService.onStartCommand, or the service
        // logs an unknown-action error and does nothing.
        Intent settingsParserIntent  = new Intent("com.symbol.osx.proxyframework.settingsparser.ALARM_KICK");
        settingsParserIntent.setPackage("com.symbol.osx.proxyframework.settingsparser");
        context.startService(settingsParserIntent);
    }

    private static boolean DEBUG = false;
    private void DEBUG_LOG(String msg) {
        if( DEBUG ) {
            Log.v("ProxySettingsServiceReceiver", msg);
        }
    }


}
