package com.symbol.osx.proxyframework;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Settings service of the proxy framework app, bound by SettingsParserService to apply the
 * settings of proxySettings.xml. Only the members this app calls are declared.
 */
interface ISettingsService {
    boolean securePutString(String name, String value);
    void forceStopPackage(String packageName);
    void forceAppStop(String packageName);
    boolean clearAppData(String packageName);
    boolean changeAppSDCardState(String packageName, boolean onSDCard);
    boolean mountSDCard();
    boolean unMountSDCard();
    boolean eraseSDCard();
    boolean setCurrentLocale(String locale);
    void setTime(long millis);
    void setTimeZone(String timeZone);
    float[] getAnimationScales();
    void setAnimationScales(in float[] scales);
    void setActiveAdmin(in ComponentName admin);
    void removeActiveAdmin(in ComponentName admin);
    void clearShortcut(char key);
    void updateShortcut(char key, in Intent intent);
    boolean setWifiProxySettings(String settings);
    void setLocationProviderEnabled(String provider, boolean enabled);
    void clearLock();
    void saveLockPassword(String password);
    void setBacklightBrightness(int brightness);
    void closeSettingsActivities();
}
