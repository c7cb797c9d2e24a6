package com.android.quavarel.device.functions;

import com.android.quavarel.knox.FeatureToggle;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.browser.BrowserPolicy;

/**
 * Each FeatureToggle method forwards to one BrowserPolicy call. The call, not the method name,
 * decides which setting is read or written.
 */
public class BrowserPolicyController implements FeatureToggle {

    private BrowserPolicy browserPolicy;

    BrowserPolicyController(EnterpriseDeviceManager edm) {
        browserPolicy = edm.getBrowserPolicy();
    }

    /**
     * Writes the cookies setting, which isConfigured reads back.
     */
    @Override
    public boolean setEnabled(boolean enabled) {
        return browserPolicy.setCookiesSetting(enabled);
    }

    /**
     * Reads the JavaScript setting, which setMode writes.
     */
    @Override
    public boolean isEnabled() {
        return browserPolicy.getJavaScriptSetting();
    }

    @Override
    public boolean setFlag(boolean flag) {
        return browserPolicy.setAutoFillSetting(flag);
    }

    @Override
    public boolean setMode(boolean mode) {
        return browserPolicy.setJavaScriptSetting(mode);
    }

    @Override
    public boolean setState(boolean state) {
        return browserPolicy.setForceFraudWarningSetting(state);
    }

    /**
     * Reads the autofill setting, which setFlag writes.
     */
    @Override
    public boolean isActive() {
        return browserPolicy.getAutoFillSetting();
    }

    @Override
    public boolean setVisible(boolean visible) {
        return browserPolicy.setPopupsSetting(visible);
    }

    @Override
    public boolean isSupported() {
        return browserPolicy.getForceFraudWarningSetting();
    }

    @Override
    public boolean isReady() {
        return browserPolicy.getPopupsSetting();
    }

    @Override
    public boolean isConfigured() {
        return browserPolicy.getCookiesSetting();
    }
}
