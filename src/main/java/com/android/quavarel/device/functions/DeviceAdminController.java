/*
 * Wraps device admin control behind one of two strategies, picked by API level. Before Froyo,
 * activation is a flag kept in SettingsStore; on later releases it goes through the system
 * DevicePolicyManager. Every public method forwards to that single strategy object. On the system
 * path, the component must be set before activation is requested or checked, either through a
 * constructor or through setComponentName or setAdminReceiver. createInstance builds
 * SecurityPolicy objects by reflection, handing each one the strategy's context and this
 * controller.
 */
package com.android.quavarel.device.functions;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.android.quavarel.marker.Tag;
import com.android.quavarel.device.activities.AskAdminActivity;
import com.android.quavarel.settings.SecurityPolicy;
import com.android.quavarel.settings.SettingsStore;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.ReflectUtils;

/**
 * The device admin controller.
 *
 */
public class DeviceAdminController implements Tag {

    /**
     * Shared state for both strategies; the component is rebuilt whenever the admin class changes.
     */
    private abstract class AdminControllerBase {
        public ComponentName adminComponent;
        protected Context context;
        protected SettingsStore settings;
        protected AdminControllerBase(Context context,
                Class<? extends DeviceAdminReceiver> adminClass) {
            this.context = context;
            settings = SettingsStore.getInstance(context);
            // Runs after context is assigned, because building the ComponentName needs it.
            setAdminClass(adminClass);
        }
        public void onReset() {}
        public abstract boolean deactivate();
        public abstract Boolean requestActivation(long timeout);
        public abstract boolean isActive();
        public void setComponent(ComponentName componentName) {
            adminComponent = componentName;
        }
        public void setAdminClass(Class<? extends DeviceAdminReceiver> adminClass) {
            // A null class clears the component instead of building one.
            setComponent(adminClass == null ? null : new ComponentName(context, adminClass));
        }
    }

    private class LegacyDeviceAdmin extends AdminControllerBase {
        /**
         * Key of the SettingsStore extra boolean that records activation on old releases.
         */
        private static final String KEY_ENABLED = "enabled";
        private LegacyDeviceAdmin(Context context,
                Class<? extends DeviceAdminReceiver> adminClass) {
            super(context, adminClass);
        }

        @Override
        public boolean deactivate() {
            settings.putExtraBoolean(KEY_ENABLED, false);
            return true;
        }

        @Override
        public Boolean requestActivation(long timeout) {
            settings.putExtraBoolean(KEY_ENABLED, true);
            // Sets the flag without any prompt, so the timeout plays no part and the result is
            // always true.
            return true;
        }

        @Override
        public boolean isActive() {
            // Reads false until requestActivation has stored true.
            return settings.getExtraBoolean(KEY_ENABLED, false);
        }
    }

    private class DevicePolicyAdmin extends AdminControllerBase {
        private DevicePolicyManager devicePolicyManager;

        private DevicePolicyAdmin(Context context,
                Class<? extends DeviceAdminReceiver> adminClass) {
            super(context, adminClass);
            devicePolicyManager = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        /**
         * Removes the admin and returns true, as the legacy strategy does: callers turn the admin
         * off through this.
         */
        @Override
        public boolean deactivate() {
            devicePolicyManager.removeActiveAdmin(adminComponent);
            return true;
        }

        @Override
        public Boolean requestActivation(long timeout) {
            // Hands prompting to AskAdminActivity along with the timeout, and returns its Boolean
            // result unchanged.
            return AskAdminActivity.requestDeviceAdmin(context, adminComponent, timeout);
        }

        @Override
        public boolean isActive() {
            return devicePolicyManager.isAdminActive(adminComponent);
        }
    }

    private AdminControllerBase controller;
    private Context context;

    public DeviceAdminController(Context context) {
        this(context, (ComponentName) null);
    }

    /**
     * Builds the controller with no class first, then applies componentName. Only this path
     * assigns the context field that isAdminActive uses for logging.
     */
    public DeviceAdminController(Context context, ComponentName componentName) {
        this(context, (Class<? extends DeviceAdminReceiver>) null);
        // Replaces the null component that the chained constructor produced.
        controller.setComponent(componentName);
        this.context = context;
    }

    public DeviceAdminController(Context context, Class<? extends DeviceAdminReceiver> adminClass) {
        // The strategy is chosen once here and stays the same for the life of this object.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            controller = new LegacyDeviceAdmin(context, adminClass);
        } else {
            controller = new DevicePolicyAdmin(context, adminClass);
        }
    }

    public void reset() {
        // Neither strategy overrides onReset, so this currently does nothing.
        controller.onReset();
    }

    public <E extends SecurityPolicy> E createInstance(Class<E> clazz) {
        // Looks up a constructor on clazz taking (Context, DeviceAdminController) and calls it
        // with the strategy's context and this object.
        return (E) ReflectUtils.createInstance(clazz,
                new Class[] { Context.class, DeviceAdminController.class },
                new Object[] { controller.context, this });
    }

    public boolean removeAdmin() {
        // Both strategies return true here.
        return controller.deactivate();
    }

    public Boolean requestAdminActivation(long timeout) {
        return controller.requestActivation(timeout);
    }

    public ComponentName getComponentName() {
        return controller.adminComponent;
    }

    public boolean isAdminActive() {
        Logger2.d("ContentValues", "PSS: enabling admin", context);
        // The answer comes from the strategy: either the stored flag or
        // DevicePolicyManager.isAdminActive for the component.
        return controller.isActive();
    }

    public void setComponentName(ComponentName instance) {
        controller.setComponent(instance);
    }

    public void setAdminReceiver(Class<? extends DeviceAdminReceiver> adminClass) {
        controller.setAdminClass(adminClass);
    }
}
