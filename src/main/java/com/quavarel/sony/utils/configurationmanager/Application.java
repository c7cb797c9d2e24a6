/*
 * Installs and uninstalls applications through the Sony enterprise Configuration API, taking the
 * APK file name, the package name and the flags from the inherited attributes map. add() expects
 * the APK to be in the app's files directory already, builds a file URI to it and calls
 * installPackage on a new thread. remove() calls uninstallPackage synchronously. Both choose
 * between two overloads with shouldUseAPI_8(); the newer overload also gets a CertPath built from
 * a certificate asset, which is first copied into the files directory. After an install,
 * MyInstallObserver's callback logs the return code and deletes the APK.
 */
package com.quavarel.sony.utils.configurationmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;

import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.util.Logger2;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.InstallObserver;
import com.sonymobile.enterprise.UninstallObserver;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * isFeatureSupported() is narrowed here, so the feature reports as unsupported when the
 * InstallObserver class cannot be loaded.
 */
public class Application extends ConfigurationSubFeature {


    /**
     * Install callback that logs the outcome and removes the installed APK; add() must set
     * apkFileName before the install call, because the cleanup matches on that name.
     */
    public class MyInstallObserver extends InstallObserver {

        private final String TAG = MyInstallObserver.class.getSimpleName();
        Context context;
        /**
         * Exact file name inside getFilesDir() to delete after the callback; if it is left null,
         * no file name equals it and nothing is deleted.
         */
        String apkFileName;

        public MyInstallObserver(Context context) {
            this.context = context;
        }

        /**
         * Deletes the ".apk" file in the files directory that this observer's install used. An
         * APK copied there for another install is kept.
         */
        private void deleteAllApkInContextDirectory() {

            Logger2.info(TAG, "deleteAllApkInContextDirectory()", context);
            File directory = context.getFilesDir();
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                // A file is deleted only when its name equals apkFileName and also ends in ".apk",
                // so an apkFileName without that suffix deletes nothing.
                if (f.getName().endsWith(".apk") && f.getName().equals(apkFileName)) {
                    Logger2.info(TAG, "apk to be deleted:" + f.getName(), context);
                    f.delete();
                }
            }

        }

        /**
         * Called with the install outcome; codes 0, -1 and -2 get their own log lines and any
         * other code is logged as unknown. The APK is deleted whatever the code, so a failed
         * install also loses its copy.
         */
        @Override
        public void onPackageInstalled(String packageName, int retCode, String extra) {
            String msg = "Install request " + packageName + " done(ret = " + retCode + "(" + extra + "))";
            switch (retCode) {
                case 0:
                    Logger2.info(TAG, "Successfully downloaded the app!", context);
                    break;

                case -1:
                    Logger2.error(TAG, "install package internal failure!", context);
                    break;

                case -2:
                    Logger2.error(TAG, "install package manager failure!", context);
                    break;

                default:
                    Logger2.info(TAG, "Unknown returnCode", context);
            }

            if (extra != null)
                Logger2.info(TAG, "Extra info:" + extra, context);
            deleteAllApkInContextDirectory();
        }
    }


    private String TAG = Application.class.getSimpleName();
    /**
     * Supplies the SDK version that shouldUseAPI_8() compares against 23.
     */
    private PhoneInfo phoneObject;

    public Application(ComponentName admin, Configuration sonyConfiguration, Context context) {
        super(admin, sonyConfiguration, context);
        phoneObject = new PhoneInfo(context);
    }


    /**
     * Builds a one-certificate X.509 CertPath from the NEW_API_CERT asset by first copying the
     * asset to internal storage and then reading that copy. Any failure while opening or parsing
     * is logged and yields null, and that null is passed as is to the certificate-path install and
     * uninstall calls.
     */
    private CertPath getCert() {
        Logger2.error(TAG, "getCert()", context);
        String fileName = makeAssetWorldReadable(NEW_API_CERT);

        FileInputStream is = null;
        CertPath cp = null;
        try {

            ArrayList<X509Certificate> mylist = new ArrayList<X509Certificate>();
            is = new FileInputStream(fileName);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
            mylist.add(cert);
            cp = cf.generateCertPath(mylist);

        } catch (Exception e) {
            Logger2.error(TAG, "Can't get certificate", context);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger2.error(TAG, "Failed to close inputstream", context);
                }
            }
        }
        return cp;
    }

    /**
     * Checks by reflection whether the enterprise library on this device has InstallObserver;
     * returns false and prints the stack trace when the class is absent.
     */
    public static boolean hasInstallObserverClass() {
        boolean exists = true;
        try {
            Class.forName("com.sonymobile.enterprise.InstallObserver");
        } catch (ClassNotFoundException e) {
            exists = false;
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Copies a file from the assets folder into internal storage.
     * Before Android N the copy is created world readable.
     *
     * @return absolute path + filename
     */
    private String makeAssetWorldReadable(String fileName) {

        //copy the file from assets to context dir
        byte[] buffer = new byte[8192];
        InputStream in = null;
        OutputStream out = null;
        AssetManager am = context.getAssets();

        try {
            in = am.open(fileName);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                out = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            else
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE);


            int read = 0;
            // read() returns -1 at end of stream, which ends the loop; a 0-byte read writes
            // nothing and the loop continues.
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            Logger2.error(TAG, "Failed to create asset", context);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.error(TAG, "Failed to close inputstream", context);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger2.error(TAG, "Failed to close outputstream", context);
                }
            }
        }

        // The path is returned even when the copy failed, so a failure surfaces only later, when
        // getCert() cannot open or parse the file and returns null.
        return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }


    /**
     * True when Build.MODEL is in OLD_APP_INSTALLED_API_DEVICES or the PhoneInfo SDK version is 23
     * or above. An unlisted model on SDK 22 uses the older calls; a listed model uses the
     * certificate-path calls on any SDK.
     */
    private boolean shouldUseAPI_8() {


        Logger2.info(TAG, "shouldUseAPI_8?,os sdk is:" + phoneObject.getSdkVersion(), context);

        if (Arrays.asList(OLD_APP_INSTALLED_API_DEVICES).contains(Build.MODEL))
            return true;
        if (phoneObject.getSdkVersion() >= 23)
            return true;
        else
            return false;


    }

    /**
     * Asset name of the certificate that getCert() copies and loads for the newer install and
     * uninstall calls.
     */
    private static final String NEW_API_CERT = "mdm_silent_install_welrerel.cer";
    /**
     * Matched exactly against Build.MODEL; a match forces the certificate-path calls whatever the
     * SDK version.
     */
    private static final String[] OLD_APP_INSTALLED_API_DEVICES = {
            "E5803",
            "E5823",
            "E6603",
            "E6633",
            "E6653",
            "E6683",
            "E6833",
            "E6853",
            "E6883",
    };


    /**
     * Returns true as soon as the thread is started, so the return value says nothing about the
     * install; success or failure shows only in the log and in the observer callback.
     */
    @Override
    public boolean add() {

        Uri packageURI = Uri.parse("file://" + context.getFilesDir() + "/" + attributes.get("fileName"));
        String apkFileName = attributes.get("fileName");
        Logger2.error(TAG, "add():package URI is:" + packageURI, context);
        Logger2.error(TAG, "system admin directory is:" + context.getFilesDir().toString(), context);

        // Parsed as remove() does: true only for "true" in any case, false when absent.
        boolean onlyCurrentUser = Boolean.valueOf(attributes.get("onlyCurrentUser"));

        //install the package on a background thread:
        Thread myThread = new Thread() {
            @Override
            public void run() {


                int result;
                try {
                    MyInstallObserver myInstallObserver = new MyInstallObserver(context);
                    // The observer deletes the file with this name after its callback, which is
                    // the same file packageURI points to.
                    myInstallObserver.apkFileName = apkFileName;

                    if (!shouldUseAPI_8()) {
                        Logger2.info(TAG, "add():Sony Enterprise API < 8, we will be using the deprecated call", context);
                        result = sonyConfiguration.installPackage(admin, onlyCurrentUser, packageURI, myInstallObserver);
                    } else {
                        Logger2.info(TAG, "add():Sony Enterprise API > = 8, we will be using the new api call", context);
                        CertPath certPath = getCert();
                        result = sonyConfiguration.installPackage(admin, onlyCurrentUser, packageURI, myInstallObserver, certPath);
                    }
                    Logger2.error(TAG, "installPackage():result=" + result, context);


                    // Any non-negative result counts as success; -1, -2 and -3 get their own log
                    // lines, and any other negative value reaches only the generic failure log
                    // below.
                    if (result >= 0) {
                        Logger2.info(TAG, "installation succeeded!", context);
                        return; //success!
                    }


                    if (result == -2) {
                        Logger2.error(TAG, "Failed to install package: invalid path", context);

                    }
                    if (result == -3) {
                        Logger2.error(TAG, "Failed to install package: invalid permission", context);

                    }
                    if (result == -1) {
                        Logger2.error(TAG, "Failed to install package: reason unknown", context);

                    }

                } catch (IllegalArgumentException e) {
                    Logger2.error(TAG, "Admin/package URI/ observer is null: Failed to install package!!", context);
                    e.printStackTrace();
                } catch (SecurityException e) {
                    Logger2.error(TAG, "Admin isn't allowed to install package: Failed to install package!!", context);
                    e.printStackTrace();
                } catch (Exception e) {

                    Logger2.error(TAG, "EXCEPTION!!!" + e.getMessage(), context);
                    e.printStackTrace();
                }

                // Reached on every failure path, both negative results and caught exceptions, and
                // skipped only by the early return on success.
                Logger2.error(TAG, "Failed to install package!", context);


            }
        };
        myThread.start();
        return true;

    }


    @Override
    public String get(String item, String listType) throws UnsupportedOperationException {

        throw new UnsupportedOperationException("Not supported");
    }


    @Override
    public String getInstalledList() {
        return null;
    }

    @Override
    public boolean isFeatureSupported() {
        // Both the superclass check and the presence of InstallObserver must hold.
        return super.isFeatureSupported() && hasInstallObserverClass();
    }

    /**
     * Uninstalls the package named by idObjectToBeDeleted on the caller's thread and returns the
     * real outcome. It returns false for a missing name, result -1, any other negative result, or
     * a caught IllegalArgumentException or SecurityException, and true for any non-negative
     * result. Other exceptions are not caught and reach the caller.
     */
    @Override
    public boolean remove() {

        boolean keepUserData = false;

        try {
            String packageName = attributes.get("idObjectToBeDeleted");
            if (packageName == null) {
                Logger2.error(TAG, "Failed to remove application: packageName is not provided", context);
                return false;
            }


            // Both flags default to false when their attribute is absent; Boolean.valueOf gives
            // true only for "true" in any letter case, so "yes" also means false.
            boolean onlyCurrentUser = false;
            if (attributes.get("onlyCurrentUser") != null)
                onlyCurrentUser = Boolean.valueOf(attributes.get("onlyCurrentUser"));

            if (attributes.get("keepUserData") != null)
                keepUserData = Boolean.valueOf(attributes.get("keepUserData"));
            UninstallObserver uninstallObserver = new UninstallObserver();
            Logger2.info(TAG, "onlyCurrentUser:" + onlyCurrentUser + ",packageName:" + packageName + ", keepUserData:" + keepUserData, context);

            int result;
            if (!shouldUseAPI_8()) {
                Logger2.info(TAG, "remove():Sony Enterprise API < 8, we will be using the deprecated call", context);
                result = sonyConfiguration.uninstallPackage(admin, onlyCurrentUser, packageName, keepUserData,
                        uninstallObserver);
            } else {
                Logger2.info(TAG, "remove():Sony Enterprise API > = 8, we will be using the new api call", context);
                CertPath certPath = getCert();
                result = sonyConfiguration.uninstallPackage(admin, onlyCurrentUser, packageName, keepUserData,
                        uninstallObserver, certPath);
            }
            Logger2.info(TAG, "Result value is:" + result, context);
            if (result == -1) {
                Logger2.error(TAG, "Failed to remove package: reason unknown", context);
                return false;
            }
            if (result >= 0) {
                Logger2.info(TAG, "Successful uninstallation of app!!", context);
                return true;
            }

        } catch (IllegalArgumentException e) {
            Logger2.error(TAG, "Admin/packageName is null: Failed to remove package!!", context);
            e.printStackTrace();
        } catch (SecurityException e) {
            Logger2.error(TAG, "Admin isn't allowed to install package: Failed to remove package!!", context);
            e.printStackTrace();
        }

        Logger2.error(TAG, "Failed to remove package!", context);
        return false;
    }

    @Override
    public void setFeature() {
        this.feature = EnterpriseSupport.Feature.INSTALL_UNINSTALL_APPLICATION;

    }


}
