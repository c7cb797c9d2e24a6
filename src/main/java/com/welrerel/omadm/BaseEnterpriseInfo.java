/*
 * Abstract facade for vendor-specific device administration, such as installing and enabling apps,
 * granting runtime permissions and controlling admin removability. getInstance loads the concrete
 * implementation by class name through reflection, passes the Context to its constructor and keeps
 * the result in a static singleton. The lookup runs at most once per process, so
 * isImplementedInBinary and isSupportedByOS, which call getInstance first, report on that single
 * attempt.
 */
package com.welrerel.omadm;

import android.content.Context;

import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.ReflectUtils;

public abstract class BaseEnterpriseInfo
{
    private static BaseEnterpriseInfo instance = null;
    private static final String TAG = BaseEnterpriseInfo.class.getSimpleName();
    private static final String ACTION_TURN_ADMIN_OFF = "com.welrerel.mobileit.TURN_ADMIN_OFF";
    private static final String PATH = "com.welrerel.mdm.EnterpriseInfo";
    // reflection, only perform once
    private static boolean first_run = true;
    private static Class<?> clazz = null;
    public Context context;
    private String manufacturer;
    private String version;
    private boolean isElmSupported;
    
    protected BaseEnterpriseInfo(Context context, String manufacturer, String version, boolean isElmSupported)
    {
        Logger2.info("LicenseDebug", "bei constructed with isElmSupproted: " + isElmSupported, context);
        this.context = context;
        this.manufacturer = manufacturer;
        this.version = version;
        this.isElmSupported = isElmSupported;                
    }
    
    /**
     * Returns null when the class is not found or construction fails. Errors are logged by message
     * and Exceptions through logException. The method is synchronized so that concurrent first
     * calls do a single lookup, and later calls ignore their context and return the instance built
     * with the first one.
     */
    public static synchronized BaseEnterpriseInfo getInstance(Context context)
    {
        
        Logger2.info("LicenseDebug", "base enterprise info", context);
        if (first_run) {
            try {
                Logger2.info("LicenseDebug", "first run bei", context);
                first_run = false;
                clazz = ReflectUtils.findClass(PATH);
                Logger2.info("LicenseDebug","clazz iz nullz: " + (clazz == null), context);
                instance = (BaseEnterpriseInfo)ReflectUtils.createInstance(clazz,
                        new Class[] {Context.class}, new Object[] {context });
                Logger2.info("LicenseDebug","reflected bei instance: " + (instance == null), context);
            } catch (Error error) {            
                Logger2.info(TAG, error.getMessage(), context);
            } catch (Exception e) {
                Logger2.logException(e);
            }
        }        
        
        return instance;
    }
    
    public abstract void defaultLocationPermissionSamsung(String packageName);
    
    public abstract boolean setAdminRemovable(boolean removable);    
    public abstract boolean grantRuntimePermissionStandard(String permission);
    public abstract boolean grantRuntimePermissions(String pkg);
    public abstract boolean enforcePasswordChange();
    public abstract void grantSamsungPermission(String appPkg, String permission);
    
    public String getManufacturer()
    {
        return this.manufacturer;
    }

    public String getVersion()
    {
        return this.version;
    }
    
    protected abstract boolean installApplication(String pkg);
    protected abstract boolean isApplicationEnabled(String pkg);
    protected abstract boolean isApplicationInstalled(String pkg);
    protected abstract boolean setApplicationDisabled(String pkg);
    protected abstract boolean setApplicationEnabled(String pkg);
    protected abstract boolean uninstallApplication(String pkg);
    protected abstract boolean updateApplication(String pkg);

    /**
     * True when the class was found, even if constructing it failed and getInstance returns null.
     */
    public static boolean isImplementedInBinary(Context context) {
        getInstance(context);
        Logger2.debug(TAG, "isImplementedInBinary: " + (clazz != null), context);
        return (clazz != null);
    }
    
    // true if the binary implementation was instantiated
    // and the Samsung safe status is set
    public static boolean isSupportedByOS(Context context) {
        getInstance(context);
        Logger2.debug(TAG, "isSupportedByOS: " + (instance != null), context);
        // Opens ActivationPreferences to read the Samsung safe flag, which reads as true when it
        // was never set.
        boolean samsung_safe = new ActivationPreferences(context).getSamsungSafeStatus();        
        return (samsung_safe && instance != null);
    }
    
    public boolean isElmSupported()
    {
        return isElmSupported;
    }
    
}
