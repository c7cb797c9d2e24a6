package com.android.quavarel.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class ServiceUtils {

    private static final String TAG = "ServiceUtils";


    /** Checks if the given service class name has already been started
     * @param context you can pass the application's context so no memory leaks will be made
     * @param serviceClassCanonicalName Canonical name of the service class
     * @return true if service was found running, false otherwise
     */
    public static boolean isServiceRunning(Context context, String serviceClassCanonicalName) {
        // Integer.MAX_VALUE places no limit on how many running services are returned.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The comparison is exact against the binary class name, so nested services need the
            // "$" form that Class.getName gives.
            if (service.service.getClassName().equals(serviceClassCanonicalName)) {
                return true;
            }
        }
        return false;
    }

    /** Stops a running service if it's running
     * @param context context of application
     * @param serviceclass class of the service
     */
    public static void stopServiceIfRunning(Context context, Class<?> serviceclass) {
        // Passing getName matches the format that the running-service list reports.
        if (isServiceRunning(context, serviceclass.getName())) {
            Logger2.logDebug(TAG, "  #####   Stopping Running Session  ####", context);
            context.stopService(new Intent(context, serviceclass));
        }
    }


}
