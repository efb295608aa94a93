/*
 * Drives one device run as a JUnit test: main passes the input folder through a system property
 * and exits with 0 only when the test succeeds. The test picks certificate files by extension,
 * leaving out signatureSettings.pem, and takes a snapshot of Robolectric's settings and the
 * default time zone before boot, so that only the changes are printed afterwards. Broadcasts are
 * cleared after the alarms fire, so the printed broadcasts are those sent from then on. Each
 * copied file gets CREATE, MODIFY and CLOSE_WRITE, and each event is awaited before the next is
 * raised. If the settings folder had to be made, the topmost folder created is deleted with its
 * contents at the end.
 */
package stubs;

import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;

import com.google.common.collect.Table;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: one device run of the app from boot to results, inside Robolectric with the app's
 * manifest (mvn -q test-compile exec:exec@device -Dinput=FOLDER). The input folder holds
 * proxySettings.xml, signatureSettings.pem and the CA certificate files to install (*.pem, *.crt,
 * *.cer, *.der). The run plays only the parts of Android, the kernel and the proxy framework app:
 * it boots, fires the alarms, starts the services that the app asks for, copies the two files into
 * the device's settings folder and raises ATTRIB on proxySettings.xml, then prints the results
 * file, the settings that changed, what the stand-ins were asked, and what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    private static final String INPUT = "devicerun.input";

    public static void main(String[] args) {
        System.setProperty(INPUT, args[0]);
        Result result = new JUnitCore().run(DeviceRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File input = new File(System.getProperty(INPUT));
        List<File> certificates = new ArrayList<>();
        for (File file : input.listFiles()) {
            if (file.getName().matches(".*\\.(pem|crt|cer|der)") && !file.getName().equals("signatureSettings.pem")) {
                certificates.add(file);
            }
        }
        DeviceHost device = new DeviceHost(certificates);
        File made = DeviceHost.FOLDER;
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        boolean provided = DeviceHost.FOLDER.mkdirs();
        Map<String, String> before = settings();
        String timeZone = TimeZone.getDefault().getID();

        device.boot();
        section("alarms the app scheduled");
        device.alarms().getScheduledAlarms().forEach(alarm -> System.out.println("type " + alarm.getType()
                + " at " + alarm.getTriggerAtMs() + " every " + alarm.getIntervalMs() + " ms: " + Shadows.shadowOf(alarm.operation).getSavedIntent()));
        device.fireAlarms();
        Shadows.shadowOf(device.app).clearBroadcastIntents();
        device.startRequestedServices();
        for (String name : new String[] {"signatureSettings.pem", "proxySettings.xml"}) {
            File copy = new File(DeviceHost.FOLDER, name);
            Files.copy(new File(input, name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            for (int event : new int[] {FileObserver.CREATE, FileObserver.MODIFY, FileObserver.CLOSE_WRITE}) {
                device.await(KernelFileEvents.raise(copy, event));
            }
        }
        File settingsFile = new File(DeviceHost.FOLDER, "proxySettings.xml");
        Files.setPosixFilePermissions(settingsFile.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        device.await(KernelFileEvents.raise(settingsFile, FileObserver.ATTRIB));
        device.startRequestedServices();

        File results = new File(DeviceHost.FOLDER, "proxySettingsResults.xml");
        section("results file " + results);
        System.out.println(results.exists() ? new String(Files.readAllBytes(results.toPath()), StandardCharsets.UTF_8) : "(none)");
        section("settings that changed");
        Map<String, String> after = settings();
        for (Map.Entry<String, String> entry : after.entrySet()) {
            if (!entry.getValue().equals(before.get(entry.getKey()))) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
            }
        }
        if (!timeZone.equals(TimeZone.getDefault().getID())) {
            System.out.println("time zone = " + TimeZone.getDefault().getID());
        }
        section("certificate installer was asked");
        System.out.println(String.join("\n", device.certInstaller.calls));
        section("settings service was asked");
        System.out.println(String.join("\n", device.settingsService.calls));
        section("MX add-on service holds");
        System.out.println(device.mxAddon);
        section("service starts and binds the app asked for");
        device.serviceStarts.forEach(intent -> System.out.println(describe(intent)));
        section("broadcasts the app sent");
        Shadows.shadowOf(device.app).getBroadcastIntents().forEach(intent -> System.out.println(describe(intent)));
        section("activities and service stops the app asked for");
        Intent intent;
        while ((intent = Shadows.shadowOf(device.app).getNextStartedActivity()) != null) {
            System.out.println("start " + describe(intent));
        }
        while ((intent = Shadows.shadowOf(device.app).getNextStoppedService()) != null) {
            System.out.println("stop " + describe(intent));
        }
        device.shutdown();
        if (provided) {
            delete(made);
        }
    }

    private static void section(String title) {
        System.out.println("\n== " + title);
    }

    private static String describe(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            extras.keySet();
        }
        return intent + (extras == null ? "" : " " + extras);
    }

    /** Every Global, Secure and per-user System setting that Robolectric holds now. */
    private static Map<String, String> settings() {
        Map<String, String> all = new TreeMap<>();
        Map<String, Optional<?>> global = ReflectionHelpers.getStaticField(ShadowSettings.ShadowGlobal.class, "settings");
        global.forEach((name, value) -> all.put("global " + name, String.valueOf(value.orElse(null))));
        Map<String, Optional<?>> secure = ReflectionHelpers.getStaticField(ShadowSettings.ShadowSecure.class, "dataMap");
        secure.forEach((name, value) -> all.put("secure " + name, String.valueOf(value.orElse(null))));
        Table<Integer, String, Optional<?>> system = ReflectionHelpers.getStaticField(ShadowSettings.ShadowSystem.class, "settingsByUser");
        system.cellSet().forEach(cell -> all.put("system user " + cell.getRowKey() + " " + cell.getColumnKey(),
                String.valueOf(cell.getValue().orElse(null))));
        return all;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
