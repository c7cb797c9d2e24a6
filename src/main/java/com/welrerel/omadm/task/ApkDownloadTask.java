/*
 * Downloads an APK from a URL into a given file on a background thread and records it for
 * installation. onPreExecute sends an "apk_download" broadcast on the UI thread. doInBackground
 * copies the URL stream to the file, reads the archive's package name, stores an InstallAppInfo in
 * ApplicationInfoDB when that name is non-empty, and then broadcasts the download event. AsyncTask
 * runs either onPostExecute or onCancelled afterwards, and each of them cancels the
 * silent-download notification.
 */
package com.welrerel.omadm.task;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.StreamUtils;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.db.ApplicationInfoDB;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.omatree.Constants;
import com.welrerel.omadm.receivers.ApplicationsReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ApkDownloadTask extends AsyncTask<Void, String, Integer> {

    private static final String TAG = ApkDownloadTask.class.getSimpleName();

    Context context;
    String url = null;
    File outputFile = null;

    public ApkDownloadTask(Context context, String url, File file) {
        this.context = context;
        this.url = url;
        this.outputFile = file;
    }

    /**
     * NotificationManager matches the tag and the id together, so changing either
     * "Dpc_Notification" or NOTIF_SILENT_APP_DOWNLOAD here stops this call from removing a
     * notification posted under the old pair.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("Dpc_Notification", Constants.NotificationIds.NOTIF_SILENT_APP_DOWNLOAD);
    }


    /**
     * Builds the install record from the downloaded file's path, modification time and size. The
     * throws clause is what lets doInBackground catch ParserConfigurationException and
     * SAXException, because Java rejects a catch of a checked exception that the try block cannot
     * throw. The two must change together.
     */
    private InstallAppInfo getInfo(File file) throws IOException,
            ParserConfigurationException, SAXException {

        InstallAppInfo appInfo = new InstallAppInfo();

        appInfo.file_path = file.getAbsolutePath();
        appInfo.file_lastmodified = file.lastModified();
        appInfo.file_size = file.length();
        // nextInt(Integer.MAX_VALUE) gives a non-negative id in 0..2147483646, drawn afresh for
        // every record.
        appInfo.notification_id = new Random().nextInt(Integer.MAX_VALUE);
        // The tag is the receivers package name plus the file name; for example, a file named
        // app.apk gives "com.welrerel.omadm.receivers.app.apk".
        appInfo.notification_tag = ApplicationsReceiver.class.getPackage()
                .getName()
                + "."
                + file.getName();

        // Parses the archive a second time; doInBackground has already read the same name before
        // calling here.
        appInfo.packageName = getPackageNamefromFile(file.getAbsolutePath());

        return appInfo;
    }

    /**
     * Returns "" when PackageManager cannot parse the file as an APK, and doInBackground treats
     * that as "not an app".
     */
    private String getPackageNamefromFile(String filePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo p = pm.getPackageArchiveInfo(filePath, 0);
        if (p == null) {
            return "";
        }

        final ApplicationInfo info = p.applicationInfo;

        // Pointing sourceDir and publicSourceDir at the archive is what Android needs before it
        // can load resources such as a label or icon from an uninstalled APK. This method itself
        // returns just the package name.
        info.sourceDir = filePath;
        info.publicSourceDir = filePath;

        return p.packageName;
    }

    /**
     * Despite its name, this posts no notification: it sends an "apk_download" broadcast intent
     * and logs before and after.
     */
    private void showNotification() {
        Logger2.info("DemoTag", "broadcasting apk_download", context);
        Intent ii = new Intent("apk_download");
        context.sendBroadcast(ii);
        Logger2.info("DemoTag", "done broadcasting apk_download", context);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            Logger2.info(TAG, "Starting download...", context);
            // A malformed URL throws MalformedURLException, which is an IOException, so that case
            // ends in the IOException catch without touching the database.
            URL u = new URL(url);
            StreamUtils.copyStreamToFile(u.openStream(), outputFile, false, null);

            Logger2.info(TAG, "Download finishes, broadcast sent...", context);

            // The record is built and the downloaded event is broadcast even when the package name
            // is empty; only the database insert depends on that name.
            if (outputFile != null) {
                String packageName = getPackageNamefromFile(outputFile
                        .getAbsolutePath());
                InstallAppInfo appInfo = getInfo(outputFile);
                if (!packageName.equals("")) {
                    Logger2.info(TAG, "Package Name " + packageName, context);

                    // The finally block closes the database even when add throws.
                    ApplicationInfoDB db = ApplicationInfoDB.open(context);
                    try {
                        db.add(appInfo);
                    } finally {
                        if (db != null) {
                            db.close();
                        }
                    }

                    Logger2.debug(TAG, "app to install: " + appInfo, context);
                }

                EventsBroadcaster.broadcastApplicationDownloaded(context,
                        appInfo, true);
            }

        } catch (ParserConfigurationException e) {
            Logger2.info(TAG, "ParserConfigurationException!", context);
            e.printStackTrace();
        } catch (SAXException e) {
            Logger2.info(TAG, "SAXException!", context);
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            Logger2.info(TAG, "FileNotFoundException!", context);
            e.printStackTrace();
        } catch (IOException e) {
            Logger2.info(TAG, "IOException!", context);
            e.printStackTrace();
        }
        Logger2.info(TAG, "Task done...", context);
        // Every path that reaches here returns 0, so caught failures show only in the log.
        return 0;
    }

    @Override
    protected void onCancelled() {
        cancelNotification();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        cancelNotification();
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showNotification();
    }

}
