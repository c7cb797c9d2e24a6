package com.android.quavarel.device.functions;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.quavarel.device.activities.InstallApplicationActivity;
import com.android.quavarel.device.activities.UninstallApplicationActivity;
import com.android.quavarel.device.utils.ContextSession;
import com.android.quavarel.device.utils.RefreshableDataCacher;
import com.android.quavarel.marker.Tag;
import com.android.quavarel.util.BinaryXmlDecoder;
import com.android.quavarel.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Package helpers, plus caches of installed and running applications that are refreshed together.
 */
public class Applications extends ContextSession implements Tag {
    /**
     * Gets the package name from a given APK file by decoding the content of
     * the XML manifest file.
     */
    public static String getPackageNameFromApk(File apk)
            throws IOException, ParserConfigurationException, SAXException {
        String result = null;
        // The APK is opened as a jar because the binary AndroidManifest.xml sits at its root.
        JarFile jarFile = new JarFile(apk);
        JarEntry manifest = jarFile
                .getJarEntry("AndroidManifest.xml");
        InputStream xmlStream = jarFile.getInputStream(manifest);
        // The binary manifest is decoded into a temporary file, and the finally block deletes it
        // whether or not the lookup succeeds.
        File decodedXMLFile = BinaryXmlDecoder
                .decodeStreamToTempFile(xmlStream);
        try {
            BinaryXmlDecoder decoder = new BinaryXmlDecoder(decodedXMLFile);
            result = decoder.findAttributeValue("package", "manifest");
        } finally {
            if (decodedXMLFile != null) {
                decodedXMLFile.delete();
            }
            jarFile.close();
        }
        return result;
    }

    public static boolean isPackageInstalled(Context context, String packaze) {
        try {
            // Only the NameNotFoundException outcome matters; the returned info is discarded.
            context.getPackageManager().getPackageInfo(packaze, 1);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public RunningApplications running;
    public InstalledApplications installed;

    private ActivityManager activityManager;

    private PackageManager packageManager;

    /**
     * packageManager and activityManager are set before the nested caches are created, because the
     * caches' load methods read these fields.
     */
    public Applications(Context context) {
        super(context);
        activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = context.getPackageManager();
        installed = new InstalledApplications(context);
        running = new RunningApplications(context);
        refresh();
    }

    private ApplicationInfo getApplicationInfo(String pkg) {
        try {
            return packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return null;
        }
    }

    private String getLabel(ApplicationInfo app) {
        // Appending "" turns the CharSequence label into a String.
        return packageManager.getApplicationLabel(app) + "";
    }

    public String getAppLabel(String pkg) {
        ApplicationInfo info = getApplicationInfo(pkg);
        return info == null ? null : getLabel(info);
    }

    /**
     * Gets the package info of the current (or {@code this}) application. To
     * get information of OTHER applications' packages, see
     * {@link #getPackageInfo(String)}.
     * 
     * @return the package info of the application which runs this application
     *         or {@code null} if operation failed.
     */
    public PackageInfo getCurrentPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (Exception e) {
            Logger2.logError(e);
            return null;
        }
    }

    public PackageInfo getPackageInfo(String pkg) {
        try {
            return packageManager.getPackageInfo(pkg, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Installs the application from a given APK file.
     */
    public Boolean installApk(File apk, long timeout) {
        return InstallApplicationActivity.installApplication(context, apk, timeout);
    }

    /**
     * Uninstalls the application with the given package name.
     */
    public Boolean uninstallApk(String packageName, long timeout) {
        return UninstallApplicationActivity.uninstallApplication(context,
                packageName, timeout);
    }

    @Override
    protected void clearData() {
        installed.reset();
        running.reset();
    }

    @Override
    protected void load() {
        installed.refresh();
        running.refresh();
    }

    public class RunningApplications extends RefreshableDataCacher<String, ApplicationInfo> {
        private RunningApplications(Context context) {
            super(context);
        }

        @Override
        protected void load() {
            // A process whose name is not an installed package name throws NameNotFoundException
            // and is skipped.
            for (ActivityManager.RunningAppProcessInfo p : activityManager.getRunningAppProcesses()) {
                try {
                    String packaze = p.processName;
                    ApplicationInfo info =
                            packageManager.getApplicationInfo(packaze, PackageManager.GET_META_DATA);
                    values.put(packaze, info);
                } catch (PackageManager.NameNotFoundException e) {}
            }
        }

        @Override
        protected Class<String> getKeyClass() {
            return String.class;
        }
    }

    public class InstalledApplications extends
            RefreshableDataCacher<String, ApplicationInfo> {
        private InstalledApplications(Context context) {
            super(context);
        }

        private String[] listPackages(boolean system) {
            final List<String> list = new LinkedList<String>();
            for (String p : values.keySet()) {
                // XOR keeps a package only when its system flag equals the requested one. For
                // example, with system=true a user package gives true^false = true and is skipped.
                if (system ^ isSystemApp(p)) {
                    continue;
                }
                list.add(p);
            }
            return list.toArray(new String[list.size()]);
        }

        public boolean isSystemApp(String pkg) {
            return isSystemApp((ApplicationInfo) get(pkg));
        }

        /**
         * A system app can't be uninstalled, nor a package whose uninstall a device owner or
         * profile owner has blocked.
         */
        public boolean isUninstallBlocked(String pkg) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return isSystemApp(pkg) || dpm.isUninstallBlocked(null, pkg);
        }

        public boolean isSystemPackage(PackageInfo info) {
            return isSystemApp(info.applicationInfo);
        }

        @Override
        protected void load() {
            // Each package is looked up a second time for its ApplicationInfo. A package removed
            // between the two calls is skipped.
            for (PackageInfo pkg : packageManager.getInstalledPackages(PackageManager.GET_META_DATA)) {
                try {
                    String packaze = pkg.packageName;
                    ApplicationInfo info =
                            packageManager.getApplicationInfo(packaze, PackageManager.GET_META_DATA);
                    values.put(packaze, info);
                } catch (PackageManager.NameNotFoundException e) {}
            }
        }

        @Override
        protected Class<String> getKeyClass() {
            return String.class;
        }

        /**
         * @see {@link ApplicationInfo#flags}
         */
        public boolean isSystemApp(ApplicationInfo info) {
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }

        public String[] getSystemApps() {
            return listPackages(true);
        }

        public String[] getUserApps() {
            return listPackages(false);
        }
    }

    public boolean isInstalled(String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 1);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return false;
        }
        return true;
    }
}
