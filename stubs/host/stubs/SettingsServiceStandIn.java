/*
 * Records each call as a line in the synchronized calls list, then either forwards it to Android
 * through the given context (secure and system settings, ActivityManager, AlarmManager) or updates
 * a public field that a test can read. The boolean results report a change: mountSDCard and
 * unMountSDCard return true only when the mounted flag flips; changeAppSDCardState returns true
 * when the new flag differs from the stored one, with an unknown package counted as false;
 * eraseSDCard counts an erasure only while mounted. setCurrentLocale turns "en_US" into "en-US"
 * and refuses a tag with no language, keeping the previous locale.
 */
package stubs;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.symbol.osx.proxyframework.ISettingsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the settings service of the proxy framework app, which is not here. A call that
 * one Android call carries out does so on the Android state that Robolectric holds (secure
 * settings, screen brightness, location providers, force stop, clearing app data, time zone, and
 * the time through AlarmManager, which Robolectric does not keep, so it is kept here as well);
 * the rest is kept here (animation scales, shortcuts, active admins, lock password, SD card state,
 * locale, wifi proxy, moved packages, closing of the settings activities) so that a test or a run
 * can show it.
 */
public class SettingsServiceStandIn extends ISettingsService.Stub {
    private final Context context;
    /** What the app asked, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private float[] animationScales = {1.0f, 1.0f, 1.0f};
    public final Map<Character, Intent> shortcuts = new LinkedHashMap<>();
    public final Set<ComponentName> activeAdmins = new LinkedHashSet<>();
    public final Map<String, Boolean> packagesOnSDCard = new LinkedHashMap<>();
    public String lockPassword;
    public boolean sdCardMounted = true;
    public int sdCardErasures;
    public Locale locale;
    public Long time;
    public String wifiProxySettings;
    public int settingsActivitiesClosed;

    public SettingsServiceStandIn(Context context) {
        this.context = context;
    }

    @Override
    public boolean securePutString(String name, String value) {
        calls.add("securePutString(" + name + ", " + value + ")");
        return Settings.Secure.putString(context.getContentResolver(), name, value);
    }

    @Override
    public void forceStopPackage(String packageName) {
        calls.add("forceStopPackage(" + packageName + ")");
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).forceStopPackage(packageName);
    }

    @Override
    public void forceAppStop(String packageName) {
        calls.add("forceAppStop(" + packageName + ")");
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).forceStopPackage(packageName);
    }

    @Override
    public boolean clearAppData(String packageName) {
        calls.add("clearAppData(" + packageName + ")");
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData(packageName, null);
    }

    @Override
    public boolean changeAppSDCardState(String packageName, boolean onSDCard) {
        calls.add("changeAppSDCardState(" + packageName + ", " + onSDCard + ")");
        Boolean before = packagesOnSDCard.put(packageName, onSDCard);
        return onSDCard != Boolean.TRUE.equals(before);
    }

    @Override
    public boolean mountSDCard() {
        calls.add("mountSDCard");
        boolean changed = !sdCardMounted;
        sdCardMounted = true;
        return changed;
    }

    @Override
    public boolean unMountSDCard() {
        calls.add("unMountSDCard");
        boolean changed = sdCardMounted;
        sdCardMounted = false;
        return changed;
    }

    @Override
    public boolean eraseSDCard() {
        calls.add("eraseSDCard");
        if (sdCardMounted) {
            sdCardErasures++;
        }
        return sdCardMounted;
    }

    @Override
    public boolean setCurrentLocale(String tag) {
        calls.add("setCurrentLocale(" + tag + ")");
        Locale parsed = Locale.forLanguageTag(tag.replace('_', '-'));
        if (parsed.getLanguage().isEmpty()) {
            return false;
        }
        locale = parsed;
        return true;
    }

    @Override
    public void setTime(long millis) {
        calls.add("setTime(" + millis + ")");
        time = millis;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(millis);
    }

    @Override
    public void setTimeZone(String timeZone) {
        calls.add("setTimeZone(" + timeZone + ")");
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZone);
    }

    @Override
    public float[] getAnimationScales() {
        calls.add("getAnimationScales");
        return animationScales.clone();
    }

    @Override
    public void setAnimationScales(float[] scales) {
        calls.add("setAnimationScales" + Arrays.toString(scales));
        animationScales = scales.clone();
    }

    @Override
    public void setActiveAdmin(ComponentName admin) {
        calls.add("setActiveAdmin(" + admin.flattenToShortString() + ")");
        activeAdmins.add(admin);
    }

    @Override
    public void removeActiveAdmin(ComponentName admin) {
        calls.add("removeActiveAdmin(" + admin.flattenToShortString() + ")");
        activeAdmins.remove(admin);
    }

    @Override
    public void clearShortcut(char key) {
        calls.add("clearShortcut(" + key + ")");
        shortcuts.remove(key);
    }

    @Override
    public void updateShortcut(char key, Intent intent) {
        calls.add("updateShortcut(" + key + ", " + intent + ")");
        shortcuts.put(key, intent);
    }

    @Override
    public boolean setWifiProxySettings(String settings) {
        calls.add("setWifiProxySettings(" + settings + ")");
        wifiProxySettings = settings;
        return true;
    }

    @Override
    public void setLocationProviderEnabled(String provider, boolean enabled) {
        calls.add("setLocationProviderEnabled(" + provider + ", " + enabled + ")");
        Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), provider, enabled);
    }

    @Override
    public void clearLock() {
        calls.add("clearLock");
        lockPassword = null;
    }

    @Override
    public void saveLockPassword(String password) {
        calls.add("saveLockPassword");
        lockPassword = password;
    }

    @Override
    public void setBacklightBrightness(int brightness) {
        calls.add("setBacklightBrightness(" + brightness + ")");
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    @Override
    public void closeSettingsActivities() {
        calls.add("closeSettingsActivities");
        settingsActivitiesClosed++;
    }

    public float[] animationScales() {
        return animationScales.clone();
    }
}
