package com.symbol.osx.mxaddonservice;

/**
 * Stand-in for the device platform's MX add-on system service ("mxaddonservice"), which is not
 * available here. It keeps the browser settings that it is given so that a test or a run can
 * read them back; the app compiles against it and the device run serves it as a system service.
 */
public class MxAddonServiceManager {
    private String homePage;
    private Boolean saveFormData;
    private Boolean rememberPasswords;

    public boolean setHomePage(String url) {
        homePage = url;
        return true;
    }

    public boolean setSaveFormData(boolean enabled) {
        saveFormData = enabled;
        return true;
    }

    public boolean setRememberPasswords(boolean enabled) {
        rememberPasswords = enabled;
        return true;
    }

    /** What the app asked for, as one line for the device run. */
    @Override
    public String toString() {
        return "homePage=" + homePage + " saveFormData=" + saveFormData + " rememberPasswords=" + rememberPasswords;
    }

    public String getHomePage() {
        return homePage;
    }
}
