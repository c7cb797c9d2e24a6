/*
 * Stand-in for the Samsung Knox device API's entry point (com.samsung.android.knox), which only
 * Samsung devices carry and no registry serves. On a device of another maker it is not there:
 * getInstance (and getAPILevel) throw UnsupportedOperationException, which the callers' handlers
 * for a missing Knox catch. State lives per calling admin (the caller's package) for the life of
 * the process, so what a setter stores a later get returns.
 */
package com.samsung.android.knox;

import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

import java.util.HashMap;
import java.util.Map;

public class EnterpriseDeviceManager {
    /** The Knox API level and SDK version name this stand-in device carries. */
    private static final int API_LEVEL = 30;
    private static final String SDK_VERSION = "ENTERPRISE_SDK_VERSION_5_9";

    private static final Map<String, EnterpriseDeviceManager> admins = new HashMap<>();

    private final ApplicationPolicy applicationPolicy;
    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final NfcPolicy nfcPolicy = new NfcPolicy();
    private final GlobalProxy globalProxy = new GlobalProxy();
    private final Firewall firewall = new Firewall();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final DeviceSecurityPolicy deviceSecurityPolicy = new DeviceSecurityPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy = new ExchangeAccountPolicy();
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private boolean adminRemovable = true;

    private EnterpriseDeviceManager(Context context) {
        applicationPolicy = new ApplicationPolicy(context);
    }

    /** Throws where the device's maker is not Samsung. */
    public static void checkPresent() {
        if (!Build.MANUFACTURER.toLowerCase().contains("samsung"))
            throw new UnsupportedOperationException("Knox is not on this " + Build.MANUFACTURER + " device");
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        checkPresent();
        EnterpriseDeviceManager edm = admins.get(context.getPackageName());
        if (edm == null) {
            edm = new EnterpriseDeviceManager(context);
            admins.put(context.getPackageName(), edm);
        }
        return edm;
    }

    public static int getAPILevel() {
        checkPresent();
        return API_LEVEL;
    }

    public String getEnterpriseSdkVer() {
        return SDK_VERSION;
    }

    public boolean setAdminRemovable(boolean removable) {
        adminRemovable = removable;
        return true;
    }

    public boolean getAdminRemovable() {
        return adminRemovable;
    }

    public ApplicationPolicy getApplicationPolicy() { return applicationPolicy; }
    public ApnSettingsPolicy getApnSettingsPolicy() { return apnSettingsPolicy; }
    public BrowserPolicy getBrowserPolicy() { return browserPolicy; }
    public NfcPolicy getNfcPolicy() { return nfcPolicy; }
    public GlobalProxy getGlobalProxy() { return globalProxy; }
    public Firewall getFirewall() { return firewall; }
    public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
    public RoamingPolicy getRoamingPolicy() { return roamingPolicy; }
    public PasswordPolicy getPasswordPolicy() { return passwordPolicy; }
    public DeviceSecurityPolicy getDeviceSecurityPolicy() { return deviceSecurityPolicy; }
    public CertificateProvisioning getCertificateProvisioning() { return certificateProvisioning; }
    public WifiPolicy getWifiPolicy() { return wifiPolicy; }
    public EmailAccountPolicy getEmailAccountPolicy() { return emailAccountPolicy; }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return exchangeAccountPolicy; }
    public VpnPolicy getVpnPolicy() { return vpnPolicy; }
}
