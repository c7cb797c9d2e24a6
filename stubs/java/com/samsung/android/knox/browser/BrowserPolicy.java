/* Stand-in for the Knox SDK's browser policy: five settings, allowed until an admin turns them off. */
package com.samsung.android.knox.browser;

public class BrowserPolicy {
    private boolean javaScript = true, autoFill = true, forceFraudWarning = true, popups = true, cookies = true;

    public boolean setJavaScriptSetting(boolean enable) { javaScript = enable; return true; }
    public boolean getJavaScriptSetting() { return javaScript; }
    public boolean setAutoFillSetting(boolean enable) { autoFill = enable; return true; }
    public boolean getAutoFillSetting() { return autoFill; }
    public boolean setForceFraudWarningSetting(boolean enable) { forceFraudWarning = enable; return true; }
    public boolean getForceFraudWarningSetting() { return forceFraudWarning; }
    public boolean setPopupsSetting(boolean enable) { popups = enable; return true; }
    public boolean getPopupsSetting() { return popups; }
    public boolean setCookiesSetting(boolean enable) { cookies = enable; return true; }
    public boolean getCookiesSetting() { return cookies; }
}
