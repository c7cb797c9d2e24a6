/*
 * Loads a class named by PATH once through reflection and builds it with a Context constructor to
 * serve as the License singleton. If that fails, the error is printed and null is returned from
 * then on.
 */
package com.welrerel.omadm;

import android.content.Context;

import com.android.quavarel.util.ReflectUtils;

public abstract class License {
    private static License instance = null;
    private static boolean first_run = true;
    private final static String PATH = "com.welrerel.mdm.LicenseControl";
    private static Class<?> clazz = null;

    protected License() {
    }

    public static License getInstance(Context context) {
        if (first_run) {
            try {
                // Cleared before the attempt so a failure is not retried.
                first_run = false;
                clazz = ReflectUtils.findClass(PATH);
                instance = (License) ReflectUtils.createInstance(clazz,
                        new Class[]{Context.class}, new Object[]{context});

            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public abstract boolean activateLicense(String license);

}
