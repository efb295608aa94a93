package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.symbol.osx.mxaddonservice.MxAddonServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * The device's part around the app, inside Robolectric: it installs the stand-ins where Android
 * would find them (the proxy framework's two services for the app's binds, the MX add-on as the
 * "mxaddonservice" system service), sends the boot broadcast, fires the scheduled alarms as the
 * alarm clock would, and starts the services that the app asks to start as Android would
 * (create once, then the start command; an IntentService is destroyed once it stopped itself).
 * Every decision stays with the app's own code.
 */
public final class DeviceHost {
    public static final String FRAMEWORK = "com.symbol.osx.proxyframework";
    /** The folder that the device provides for settings files on a model other than "Blaze". */
    public static final File FOLDER = new File("/enterprise/device/settings/mdm/autoimport/");
    private static final long TIMEOUT_MS = 20000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final CertInstallerStandIn certInstaller;
    public final SettingsServiceStandIn settingsService = new SettingsServiceStandIn(app);
    public final MxAddonServiceManager mxAddon = new MxAddonServiceManager();
    /** Every service start that the app asked for, in order. */
    public final List<Intent> serviceStarts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    public DeviceHost(List<File> caCertificates) throws Exception {
        certInstaller = new CertInstallerStandIn(caCertificates);
        ShadowApplication application = shadowOf(app);
        application.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(FRAMEWORK + ".ICertInstallerService").setPackage(FRAMEWORK),
                new ComponentName(FRAMEWORK, FRAMEWORK + ".CertInstallerService"), certInstaller);
        application.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(FRAMEWORK + ".ISettingsService"),
                new ComponentName(FRAMEWORK, FRAMEWORK + ".SettingsService"), settingsService);
        ShadowContextImpl baseContext = Shadow.extract(app.getBaseContext());
        baseContext.setSystemService("mxaddonservice", mxAddon);
    }

    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    public ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /** Fires every scheduled alarm, as the alarm clock does when they come due. */
    public void fireAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        idle();
    }

    /** Runs what is queued on the main thread: broadcasts, service connections. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts each service that the app asked to start, until none is left; returns the requests. */
    public List<Intent> startRequestedServices() throws Exception {
        List<Intent> handled = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            serviceStarts.add(intent);
            handled.add(intent);
            start(intent);
        }
        return handled;
    }

    /** Delivers one start request to the service that the manifest resolves it to. */
    public Service start(Intent intent) throws Exception {
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        if (resolved == null) {
            return null;
        }
        String name = resolved.serviceInfo.name;
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
            idle();
        }
        int id = ++startId;
        controller.withIntent(intent).startCommand(0, id);
        Service service = controller.get();
        if (service instanceof IntentService) {
            ShadowService shadow = Shadow.extract(service);
            idleUntil(() -> shadow.getStopSelfId() == id, name + " did not finish start " + id);
            controller.destroy();
            running.remove(name);
        }
        idle();
        return service;
    }

    /** Waits for a file event raised on the kernel's observer thread to be handled. */
    public void await(Future<?> event) throws Exception {
        idleUntil(event::isDone, "file event not handled");
        event.get(0, TimeUnit.MILLISECONDS);
        idle();
    }

    /** Keeps the main thread running until done holds, as work on other threads waits for it. */
    private void idleUntil(BooleanSupplier done, String timeoutMessage) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(timeoutMessage);
            }
            idle();
            Thread.sleep(5);
        }
    }

    /** Stops the services still running, as the platform does when the process ends. */
    public void shutdown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        idle();
    }
}
