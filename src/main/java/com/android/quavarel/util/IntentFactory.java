package com.android.quavarel.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Intents of the platform's package installer: install an APK file, uninstall a package.
 */
public class IntentFactory {

    /**
     * From API 24 a file: URI may not leave the app, so the APK goes to the installer as a content
     * URI of the app's FileProvider ("<package>.fileprovider"), with read access granted.
     */
    public static Intent createInstallIntent(Context context, File apk, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setData(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setData(Uri.fromFile(apk));
        }
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Asks the installer to uninstall the package; newTask lets a non-activity context start it.
     */
    public static Intent getPackageIntent(String packageName, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.fromParts("package", packageName, null));
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
