package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * Controller which enables or disables the publicly accessible
 * {@link ManagedConfigurationsProxy}.
 * <p>
 * When disabled, the {@link ManagedConfigurationsProxy} will ignore requests from Play to set
 * application restrictions. When enabled, it will set application restrictions through the given
 * admin component.
 * <p>
 * The service has to be declared in the manifest:
 * <pre class="prettyprint">
 * &lt;manifest&gt;
 *   &lt;application&gt;
 *     &lt;service
 *         android:name="com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy" /&gt;
 *   &lt;/application&gt;
 * &lt;/manifest&gt;
 * </pre>
 */
@TargetApi(21)
public class ManagedConfigurationsProxyController {

    /**
     * Must match the service name declared in the manifest; enable looks the service up by this
     * string.
     */
    private static final String SERVICE_CLASS_NAME =
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy";

    private final Context context;
    private final ComponentName adminComponent;

    /**
     * Constructs an instance which is used to set the admin which will be receiving Play's
     * applicationRestrictions.
     *
     * @param context the context used to store the admin component
     * @param adminComponent The component name of the device admin through which application
     * restrictions are set.
     */
    public ManagedConfigurationsProxyController(
            Context context,
            ComponentName adminComponent) {
        // Both arguments are checked here so that enable and disable never run with nulls.
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        if (adminComponent == null) {
            throw new NullPointerException("Admin component cannot be null");
        }
        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * Disables this proxy. Does nothing if the proxy was already disabled.
     * <p>
     * It is important that this proxy is disabled once setting applicationRestrictions is not
     * needed anymore, otherwise there is a possibility of setting restrictions on the wrong DPC if
     * a new DPC took device ownership and this method was never called.
     * <p>
     * WARNING: The proxy {@link ManagedConfigurationsProxy} will not immediately be disabled
     * but any incoming message will be ignored after this call.
     */
    public void disable() {
        // Only clears the stored admin. The service stays declared, which is why the handler reads
        // the preference again for each message.
        ManagedConfigurationsProxyHandler.disable(context);
    }

    /**
     * Updates the component which will be receiving Play's applicationRestrictions.
     */
    public void enable() {
        // Throws IllegalStateException before anything is stored if the service is not declared,
        // so a proxy that cannot receive messages is never enabled.
        ManifestChecker manifestChecker = new ManifestChecker(context, adminComponent,
                new DeviceOwnerChecker(context));
        if (!manifestChecker.hasService(SERVICE_CLASS_NAME)) {
            String message = String.format("Missing service %s in manifest.", SERVICE_CLASS_NAME);
            Log.e("dpcsupport", message);
            throw new IllegalStateException(message);
        }
        // Replaces any admin component stored earlier.
        ManagedConfigurationsProxyHandler.enable(context, adminComponent);
    }
}
