package com.android.quavarel.device.functions;

import com.android.quavarel.knox.FeatureToggle;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.browser.BrowserPolicy;

/**
 * Each FeatureToggle method forwards to one BrowserPolicy call and is named after the setting it
 * reads or writes.
 */
public class BrowserPolicyController implements FeatureToggle {

    private BrowserPolicy browserPolicy;

    BrowserPolicyController(EnterpriseDeviceManager edm) {
        browserPolicy = edm.getBrowserPolicy();
    }

    /**
     * Writes the cookies setting, which isCookiesEnabled reads back.
     */
    @Override
    public boolean setCookiesEnabled(boolean enabled) {
        return browserPolicy.setCookiesSetting(enabled);
    }

    /**
     * Reads the JavaScript setting, which setJavaScriptEnabled writes.
     */
    @Override
    public boolean isJavaScriptEnabled() {
        return browserPolicy.getJavaScriptSetting();
    }

    @Override
    public boolean setAutoFillEnabled(boolean enabled) {
        return browserPolicy.setAutoFillSetting(enabled);
    }

    @Override
    public boolean setJavaScriptEnabled(boolean enabled) {
        return browserPolicy.setJavaScriptSetting(enabled);
    }

    @Override
    public boolean setForceFraudWarningEnabled(boolean enabled) {
        return browserPolicy.setForceFraudWarningSetting(enabled);
    }

    /**
     * Reads the autofill setting, which setAutoFillEnabled writes.
     */
    @Override
    public boolean isAutoFillEnabled() {
        return browserPolicy.getAutoFillSetting();
    }

    @Override
    public boolean setPopupsEnabled(boolean enabled) {
        return browserPolicy.setPopupsSetting(enabled);
    }

    @Override
    public boolean isForceFraudWarningEnabled() {
        return browserPolicy.getForceFraudWarningSetting();
    }

    @Override
    public boolean isPopupsEnabled() {
        return browserPolicy.getPopupsSetting();
    }

    @Override
    public boolean isCookiesEnabled() {
        return browserPolicy.getCookiesSetting();
    }
}
