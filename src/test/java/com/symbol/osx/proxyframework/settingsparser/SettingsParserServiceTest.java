/*
 * Tests the parser service reached through START_PARSING with a FILEPATH extra. parse() wraps the
 * keys in a settings root in a temporary folder, starts the service, and reads
 * proxySettingsResults.xml from the same folder. The tests check where each key type ends up:
 * globalsetting, securesetting and systemsetting in Robolectric's settings, proxysetting through
 * the settings service, and intent keys as sent intents. They also check that bad keys are
 * reported in the results and skipped while later keys still apply.
 */
package com.symbol.osx.proxyframework.settingsparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsParserServiceTest {
    private static final String APP = "com.symbol.osx.proxyframework.settingsparser";
    /**
     * A fresh folder per test; the results file appears next to the settings file that was parsed.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DeviceHost device;
    private File settings;

    @Before
    public void setUp() throws Exception {
        device = new DeviceHost(Collections.emptyList());
        settings = new File(folder.getRoot(), "proxySettings.xml");
    }

    @After
    public void tearDown() {
        device.shutdown();
    }

    private Intent startParsing() {
        // The package limits the intent to the app so the manifest can resolve it.
        return new Intent(APP + ".START_PARSING").setPackage(APP);
    }

    /** Parses the keys as one proxySettings.xml and gives back the results file. */
    private String parse(String keys) throws Exception {
        Files.write(settings.toPath(), ("<settings>" + keys + "</settings>").getBytes(StandardCharsets.UTF_8));
        // DeviceHost.start waits until an IntentService has stopped itself for this start id
        // before returning, so the results file is complete when it is read.
        device.start(startParsing().putExtra(APP + ".FILEPATH", settings.getPath()));
        // Reading fails with an exception if the service wrote no results file.
        return new String(Files.readAllBytes(new File(folder.getRoot(), "proxySettingsResults.xml").toPath()), StandardCharsets.UTF_8);
    }

    private static String key(String type, String name, String... values) {
        // Builds the key format: a type attribute, the name as text, then one value element per
        // value. For example, key("proxysetting", "MoveAppSDCard", "com.example.maps", "true")
        // gives <key
        // type="proxysetting">MoveAppSDCard<value>com.example.maps</value><value>true</value></key>.
        StringBuilder xml = new StringBuilder("<key type=\"" + type + "\">" + name);
        for (String value : values) {
            xml.append("<value>").append(value).append("</value>");
        }
        return xml.append("</key>").toString();
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last matching broadcast, or null when there is none.
        Intent found = null;
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void parsingCompletesWithHeaderDeletionCloseAndBroadcast() throws Exception {
        String results = parse(key("globalsetting", "wifi_on", "1"));
        // The verification header leads the results even here, where no signature was checked.
        assertTrue(results, results.startsWith("<ProxySettingsXML>proxySettings.xml is successfully verified</ProxySettingsXML>\n"));
        // The parsed settings file is deleted afterwards.
        assertFalse(settings.exists());
        assertEquals(1, device.settingsService.settingsActivitiesClosed);
        Intent done = lastBroadcast(APP + ".PARSE_COMPLETE");
        // STATUS false would mean the parse failed; a completed parse sends true.
        assertTrue(done.getBooleanExtra(APP + ".STATUS", false));
    }

    @Test
    public void globalSettingsAreStoredAndAirplaneModeIsBroadcast() throws Exception {
        parse(key("globalsetting", "airplane_mode_on", "1") + key("globalsetting", "wifi_sleep_policy", "2"));
        assertEquals("1", Settings.Global.getString(device.app.getContentResolver(), "airplane_mode_on"));
        assertEquals("2", Settings.Global.getString(device.app.getContentResolver(), "wifi_sleep_policy"));
        // Turning airplane mode on must also broadcast the change with state true.
        assertTrue(lastBroadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED).getBooleanExtra("state", false));
    }

    @Test
    public void secureSettingsAreStoredAndBrowserSettingsReachTheAddOn() throws Exception {
        // The browser keys are both stored in Secure settings and forwarded to the add-on service,
        // and the browser package is force-stopped so it picks them up.
        String results = parse(key("securesetting", "lock_screen_owner_info", "Front desk")
                + key("securesetting", "browser_home_page", "http://intranet/")
                + key("securesetting", "browser_remember_passwords", "1")
                + key("securesetting", "browser_save_form_data", "true"));
        assertEquals("Front desk", Settings.Secure.getString(device.app.getContentResolver(), "lock_screen_owner_info"));
        assertEquals("http://intranet/", Settings.Secure.getString(device.app.getContentResolver(), "browser_home_page"));
        assertEquals("http://intranet/", device.mxAddon.getHomePage());
        ActivityManager activityManager = (ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(activityManager).isPackageForceStopped("com.android.browser"));
        // A remember-passwords value of 1 reaches the add-on as true.
        assertTrue(device.mxAddon.toString(), device.mxAddon.toString().contains("rememberPasswords=true"));
        // a value that is no number is refused, and the service ends its parse
        assertTrue(results, results.contains("Secure Setting Number Format Exception"));
        assertTrue(lastBroadcast(APP + ".PARSE_COMPLETE").getBooleanExtra(APP + ".STATUS", false));
    }

    @Test
    public void systemSettingsAreStoredForEveryUser() throws Exception {
        // Adds user 10 next to user 0, so system settings must be written for both users.
        shadowOf((UserManager) device.app.getSystemService(Context.USER_SERVICE)).addUser(10, "second", 0);
        parse(key("systemsetting", "screen_off_timeout", "60000") + key("systemsetting", "font_scale", "1.5"));
        for (int user : new int[] {0, 10}) {
            assertEquals("60000", Settings.System.getStringForUser(device.app.getContentResolver(), "screen_off_timeout", user));
            assertEquals("1.5", Settings.System.getStringForUser(device.app.getContentResolver(), "font_scale", user));
        }
    }

    @Test
    public void proxySettingsGoThroughTheSettingsService() throws Exception {
        parse(key("proxysetting", "ScreenBrightness", "50")
                + key("proxysetting", "TransitionAnimationScale", "0.5")
                + key("proxysetting", "SetShortcutKey", "b", "com.android.browser.BrowserActivity")
                + key("proxysetting", "MoveAppSDCard", "com.example.maps", "true")
                + key("proxysetting", "SetTimeZone", "Europe/Paris")
                + key("proxysetting", "SetTime", "1700000000000"));
        assertEquals(50, Settings.System.getInt(device.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // TransitionAnimationScale replaces only the second of the three scales; the other two
        // stay at 1.0.
        assertArrayEquals(new float[] {1.0f, 0.5f, 1.0f}, device.settingsService.animationScales(), 0f);
        assertEquals(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"),
                device.settingsService.shortcuts.get('b').getComponent());
        assertEquals(Boolean.TRUE, device.settingsService.packagesOnSDCard.get("com.example.maps"));
        // SetTimeZone changes the JVM's default time zone, which this test reads back.
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
        assertEquals(Long.valueOf(1700000000000L), device.settingsService.time);
    }

    @Test
    public void intentsAreBuiltAndFiredByTheNamedMethod() throws Exception {
        String worker = "<component package=\"com.example\" class=\"com.example.Worker\"/>";
        // The flags are plain integers: 32 is FLAG_INCLUDE_STOPPED_PACKAGES and 268435456 is
        // FLAG_ACTIVITY_NEW_TASK, as the assertions below check. Each key's text names the Context
        // method used to fire the intent.
        parse("<key type=\"intent\">sendBroadcast<flags>32</flags><action>com.example.PING</action>"
                + "<extra name=\"who\">parser</extra></key>"
                + "<key type=\"intent\">startService" + worker + "</key>"
                + "<key type=\"intent\">stopService" + worker + "</key>"
                + "<key type=\"intent\">startActivity<flags>268435456</flags><action>android.intent.action.VIEW</action></key>");
        Intent ping = lastBroadcast("com.example.PING");
        assertEquals("parser", ping.getStringExtra("who"));
        // Masked, because the sent broadcast may carry further flags besides the one given.
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, ping.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        ComponentName component = new ComponentName("com.example", "com.example.Worker");
        boolean started = false;
        // Checks every started service, since other start requests may come first.
        for (Intent intent : shadowOf(device.app).getAllStartedServices()) {
            started |= component.equals(intent.getComponent());
        }
        assertTrue(started);
        assertEquals(component, shadowOf(device.app).getNextStoppedService().getComponent());
        Intent view = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // For the activity, the flags must equal the given value exactly.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
    }

    @Test
    public void nothingIsAppliedWithoutAFileToParse() throws Exception {
        // No FILEPATH at all.
        device.start(startParsing());
        // Only an unrelated extra.
        device.start(startParsing().putExtra("other", "x"));
        // A FILEPATH to a file that was never written. None of the three requests may apply
        // anything or write results.
        device.start(startParsing().putExtra(APP + ".FILEPATH", settings.getPath()));
        assertNull(lastBroadcast(APP + ".PARSE_COMPLETE"));
        assertEquals(0, device.settingsService.settingsActivitiesClosed);
        assertFalse(new File(folder.getRoot(), "proxySettingsResults.xml").exists());
    }

    @Test
    public void unknownTypesNamesAndValuesAreSkippedAndLaterKeysApply() throws Exception {
        // The keys are, in order: one with no type attribute, an unknown type, an unknown
        // proxysetting name, and an UnMountSDCard value that is no boolean. The last key is valid
        // and must still be applied after all these failures.
        String results = parse("<key>wifi_on<value>2</value></key>" + key("bogus", "wifi_on", "2")
                + key("proxysetting", "NoSuchName", "1") + key("proxysetting", "UnMountSDCard", "yes")
                + key("globalsetting", "wifi_on", "1"));
        assertTrue(results, results.contains("Invalid Key Attribute Count"));
        assertTrue(results, results.contains("Unknown KeyName [NoSuchName]"));
        assertTrue(results, results.contains("Unmount SD Card Illegal Argument"));
        // The refused unmount leaves the SD card mounted.
        assertTrue(device.settingsService.sdCardMounted);
        assertEquals("1", Settings.Global.getString(device.app.getContentResolver(), "wifi_on"));
    }

    @Test
    public void outOfRangeBrightnessAndTimeAreRefused() throws Exception {
        // Read before parsing, to prove that the refused value leaves brightness unchanged.
        String before = Settings.System.getString(device.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        String results = parse(key("proxysetting", "ScreenBrightness", "100"));
        assertTrue(results, results.contains("Screen Brightness Range Error: 100"));
        assertEquals(before, Settings.System.getString(device.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // A second parse in the same test. SetTime 0 is out of range, so no time reaches the
        // settings service.
        results = parse(key("proxysetting", "SetTime", "0"));
        assertTrue(results, results.contains("Set Time using invalid number range"));
        assertNull(device.settingsService.time);
    }
}
