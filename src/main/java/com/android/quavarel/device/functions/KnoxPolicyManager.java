/*
 * Gives the app one entry point to the Knox enterprise policies. The constructor gets the
 * EnterpriseDeviceManager for the Context and builds one wrapper object per policy area, and
 * callers reach those wrappers through the getters. getInstance caches a single manager built from
 * the first Context it receives, while isEnabled builds a throwaway one to test whether the Knox
 * classes load. The StatusProvider methods report the Knox API level and read or change whether
 * the admin can be removed.
 */
package com.android.quavarel.device.functions;

import android.content.Context;

import com.android.quavarel.knox.StatusProvider;
import com.android.quavarel.util.Logger2;
import com.samsung.android.knox.EnterpriseDeviceManager;

public class KnoxPolicyManager implements StatusProvider
{
    private static final String TAG = KnoxPolicyManager.class.getSimpleName();
    private EnterpriseDeviceManager deviceManager;
    private ApplicationPolicyWrapper applicationPolicy;
    private BrowserPolicyController browserPolicy;
    private EmailAccountController emailAccount;
    private ExchangeAccountController exchangeAccount;
    private RestrictionController restrictionController;
    private RoamingController roamingController;
    private CertificatePolicyController certificateController;
    private WifiProxyManager wifiProxy;
    private PasswordController passwordController;
    private NfcController nfcController;
    private ApnSettingsPolicyWrapper apnPolicy;
    private FirewallController firewallController;
    private VpnPolicyHelper vpnPolicyHelper;

    /**
     * Set lazily by getInstance and never cleared, so any Context passed to later getInstance
     * calls is ignored.
     */
    private static KnoxPolicyManager instance = null;

    /**
     * deviceManager must be assigned before the wrappers that take it are built. NfcController is
     * the one wrapper built from the Context instead of the device manager.
     */
    private KnoxPolicyManager(Context context)
    {
        deviceManager = EnterpriseDeviceManager.getInstance(context);
        applicationPolicy = new ApplicationPolicyWrapper(deviceManager);
        browserPolicy = new BrowserPolicyController(deviceManager);
        emailAccount = new EmailAccountController(deviceManager);
        exchangeAccount = new ExchangeAccountController(deviceManager);
        restrictionController = new RestrictionController(deviceManager);
        roamingController = new RoamingController(deviceManager);
        certificateController = new CertificatePolicyController(deviceManager);
        wifiProxy = new WifiProxyManager(deviceManager);
        passwordController = new PasswordController(deviceManager);
        nfcController = new NfcController(context);
        apnPolicy = new ApnSettingsPolicyWrapper(deviceManager);
        firewallController = new FirewallController(deviceManager);
        vpnPolicyHelper = new VpnPolicyHelper(deviceManager);
    }

    public static KnoxPolicyManager getInstance(Context context)
    {
        // The first call builds the manager; every later call returns that same object, whatever
        // Context it passes.
        if (instance == null)
            instance = new KnoxPolicyManager(context);

        return instance;
    }

    /**
     * This builds a separate manager instead of the shared instance, so that missing Knox classes
     * surface here as NoClassDefFoundError and give false. The result of getApplicationStateEnabled
     * is only logged: any completed call returns true. Other exceptions propagate.
     */
    public static boolean isEnabled(Context context)
    {
        KnoxPolicyManager manager;
        try
        {
            // Builds a fresh manager on each call. instance is neither read nor set here, so a
            // probe never caches a manager built from this Context.
            manager = new KnoxPolicyManager(context);
            boolean isAppEnabled= manager.applicationPolicy.getApplicationStateEnabled(context.getPackageName());
            Logger2.debug(TAG, "enabled: " + isAppEnabled, context);
            return true;
        }
        catch (java.lang.NoClassDefFoundError err)
        {
            return false;
        }
    }

    @Override
    public boolean isStatusOk()
    {
        // Status is OK only above API level 20: level 21 gives true, level 20 gives false.
        return EnterpriseDeviceManager.getAPILevel() > 20;
    }

    @Override
    public boolean setAdminRemovable(boolean value)
    {
        // Returns the device manager's boolean unchanged; isAdminRemovable reads the current
        // setting back.
        return deviceManager.setAdminRemovable(value);
    }

    @Override
    public boolean isAdminRemovable()
    {
        return deviceManager.getAdminRemovable();
    }

    @Override
    public String getStatusMessage()
    {
        // Returns the API level as decimal text, so level 21 becomes "21". The log line is a side
        // effect only.
        Logger2.error("LicenseRica", "Sdk version is: " + EnterpriseDeviceManager.getAPILevel());
        return "" + EnterpriseDeviceManager.getAPILevel();
    }

    /**
     * The Knox SDK version's name, for example "ENTERPRISE_SDK_VERSION_5_9", which callers compare
     * with version names (the API level of getStatusMessage would not match them).
     */
    public String getEnterpriseSdkVersion()
    {
        return String.valueOf(deviceManager.getEnterpriseSdkVer());
    }

    /**
     * Each getter returns the wrapper built in the constructor, the same object on every call, so
     * any state a wrapper holds is shared by all callers of this manager.
     */
    public ApnSettingsPolicyWrapper getApnPolicy()
    {
        return apnPolicy;
    }

    public ApplicationPolicyWrapper getApplicationPolicy()
    {
        return applicationPolicy;
    }

    public BrowserPolicyController getBrowserPolicy()
    {
        return browserPolicy;
    }

    public NfcController getNfcController()
    {
        return nfcController;
    }

    public EmailAccountController getEmailAccountController()
    {
        return emailAccount;
    }

    public ExchangeAccountController getExchangeAccountController()
    {
        return exchangeAccount;
    }

    public FirewallController getFirewallController()
    {
        return firewallController;
    }

    public PasswordController getPasswordController()
    {
        return passwordController;
    }

    public RestrictionController getRestrictionController()
    {
        return restrictionController;
    }

    public RoamingController getRoamingController()
    {
        return roamingController;
    }

    public CertificatePolicyController getCertificateController()
    {
        return certificateController;
    }

    public VpnPolicyHelper getVpnPolicyHelper()
    {
        return vpnPolicyHelper;
    }

    public WifiProxyManager getWifiProxyManager()
    {
        return wifiProxy;
    }
}
