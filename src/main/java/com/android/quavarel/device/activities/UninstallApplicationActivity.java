package com.android.quavarel.device.activities;

import android.content.Context;
import android.content.Intent;

import com.android.quavarel.util.IntentFactory;

/**
 * Asks the platform installer to uninstall a package and reports the answer like
 * InstallApplicationActivity: TRUE removed, FALSE refused or timed out, null when not asked.
 */
public class UninstallApplicationActivity extends InstallApplicationActivity {

    public static Boolean uninstallApplication(Context context, String packageName, long timeout) {
        return ask(context, UninstallApplicationActivity.class, packageName, timeout);
    }

    @Override
    protected Intent installerIntent(String target) {
        return IntentFactory.getPackageIntent(target, false);
    }
}
