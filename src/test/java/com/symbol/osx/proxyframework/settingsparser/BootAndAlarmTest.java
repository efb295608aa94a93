/*
 * Tests what the boot broadcast and the alarms do. On boot, the app schedules two RTC_WAKEUP
 * alarms aimed at ProxySettingsServiceReceiver, both due 30 seconds ahead: one with no repeat
 * interval and one repeating every 900000 ms. It does this only once per process. Firing the
 * alarms should start the ALARM_KICK service in the app's own package.
 */
package com.symbol.osx.proxyframework.settingsparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class BootAndAlarmTest {
    private DeviceHost device;

    @Before
    public void newProcess() throws Exception {
        // each test stands for a fresh process, where the boot flag starts false
        ReflectionHelpers.setStaticField(ProxySettingsReceiver.class, "mBootCompleteFired", false);
        // No CA certificates are needed here, since nothing is verified.
        device = new DeviceHost(Collections.emptyList());
    }

    @Test
    public void bootSchedulesTheTwoAlarmsOnce() {
        // Taken before boot, so it gives the lower bound of the trigger window.
        long before = System.currentTimeMillis();
        device.boot();
        List<ScheduledAlarm> alarms = device.alarms().getScheduledAlarms();
        assertEquals(2, alarms.size());
        List<Long> intervals = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            long ahead = alarm.getTriggerAtMs() - before;
            // The trigger time must fall between 30000 ms after the start and 30000 ms plus the
            // time the boot took. If boot took 12 ms, that is 30000 to 30012 ms ahead.
            assertTrue(ahead + " ms ahead", ahead >= 30000 && ahead <= 30000 + System.currentTimeMillis() - before);
            assertEquals(ProxySettingsServiceReceiver.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            intervals.add(alarm.getIntervalMs());
        }
        Collections.sort(intervals);
        // Sorted so that the order in which the app scheduled the alarms does not matter. An
        // interval of 0 marks the alarm with no repeat; 900000 ms is 15 minutes.
        assertEquals(Arrays.asList(0L, 900000L), intervals);
        device.boot();
        // A second boot in the same process must add no alarms.
        assertEquals(2, device.alarms().getScheduledAlarms().size());
    }

    @Test
    public void alarmStartsAlarmKickServiceInTheAppsPackage() {
        device.boot();
        device.fireAlarms();
        Intent kick = shadowOf(device.app).getNextStartedService();
        assertEquals("com.symbol.osx.proxyframework.settingsparser.ALARM_KICK", kick.getAction());
        assertEquals(device.app.getPackageName(), kick.getPackage());
        // The kick must resolve through the manifest to AlarmKickService.
        assertEquals(AlarmKickService.class.getName(),
                device.app.getPackageManager().resolveService(kick, 0).serviceInfo.name);
    }
}
