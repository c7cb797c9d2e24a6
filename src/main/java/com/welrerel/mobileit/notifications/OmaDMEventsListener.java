/*
 * Reacts to device-management SDK callbacks by posting Android notifications, installing
 * downloaded packages and starting background work. Download events branch on vendor support:
 * without a Sony or Samsung enterprise API the user gets a tap-to-install notification; otherwise
 * the package goes through the vendor API and, after a delay, Applications.isInstalled decides
 * between an "installed" notice and the tap-to-install fallback. Packages of this app or its
 * backup companion get their own update, install or store-link notification. Connection and
 * session callbacks update the shared session notification through
 * Session.getNotificationHandler(), and an accepted trigger builds that notification and hands it
 * to the Session service.
 */
package com.welrerel.mobileit.notifications;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.util.IntentFactory;
import com.android.quavarel.util.Logger2;
import com.quavarel.sony.ConfigurationManager;
import com.quavarel.sony.utils.configurationmanager.Application;
import com.welrerel.mobileit.MainMenuActivity;
import com.welrerel.mobileit.NotificationActivity;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.receivers.OmadmReceiver;
import com.welrerel.mobileit.work.ActivateLegacyDeviceTask;
import com.welrerel.mobileit.work.ManagedAccountExpiredTask;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.EventsListener;
import com.welrerel.omadm.Session;
import com.welrerel.omadm.activities.util.NotificationHandler;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.omatree.Constants;
import com.welrerel.omadm.security.SecurityCheck;
import com.welrerel.omadm.sharedprefs.UserPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OmaDMEventsListener extends EventsListener {

    /**
     * Used as the log tag and also as the notification tag for the permission alert and for server
     * messages, so those notifications can be replaced or cancelled by the tag and id pair.
     */
    private static final String TAG = com.welrerel.mobileit.notifications.OmaDMEventsListener.class
            .getSimpleName();

    OmadmReceiver receiver;

    /**
     * Copies src into the app's private files directory under dstPath, after first removing every
     * .apk already there. Returns true only when the whole stream was copied and both streams were
     * closed; any exception is logged and yields false.
     */
    private boolean copyFileToContextDir(File src, String dstPath, Context context) {

        // Runs before the copy starts, so even a failed copy leaves the directory without the
        // earlier packages.
        deleteAllApkInContextDirectory(context);

        InputStream in = null;
        OutputStream out = null;
        try {
            Logger2.verbose(TAG, "copyFileToContextDir(src-/-dst):(" + src.toString() + "-/-" + dstPath + ")", context);

            File appspecific_file = new File(context.getFilesDir(), dstPath);
            Logger2.verbose(TAG, "created file?", context);

            in = new FileInputStream(src);
            // Below API 24 the copy is opened world-readable, which lets other processes read it;
            // from API 24 the platform throws a SecurityException for MODE_WORLD_READABLE, hence
            // MODE_PRIVATE there.
            if (Build.VERSION.SDK_INT < 24) {
                out = context.openFileOutput(dstPath, Context.MODE_WORLD_READABLE);
            }
            else {
                out = context.openFileOutput(dstPath, Context.MODE_PRIVATE);
            }
            Logger2.verbose(TAG, "succeeded to open destination file", context);
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // The loop ends when read returns -1 at end of stream; with the 1024-byte buffer a
            // 3000-byte file is typically written in chunks of 1024, 1024 and 952 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Closed here so the success log and the true result follow a completed write; the
            // finally block closes again, which has no effect on an already closed stream.
            in.close();
            out.close();
            Logger2.log(TAG, "successfully copied file to app's context files!", context);
            return true;
        } catch (FileNotFoundException e) {
            Logger2.log(TAG, "failed to copy it to app's context files: FILE NOT FOUND", context);
            e.printStackTrace();
        }
        catch (IOException e) {
            Logger2.log(TAG, "failed to copy it to app's context files: IOException", context);
            e.printStackTrace();
        }
        catch (Exception e) {
            Logger2.log(TAG, "failed to copy file", context);
            e.printStackTrace();
        }
        finally {
            // Closes whatever was opened when an exception interrupted the copy; close failures
            // are swallowed so they cannot replace the false result.
            try { if (in != null) in.close(); } catch (IOException ignored) { }
            try { if (out != null) out.close(); } catch (IOException ignored) { }
        }
        return false;
    }

    /**
     * Removes each entry of getFilesDir() whose name ends in ".apk", matched by name suffix only;
     * other files are left alone.
     */
    private void deleteAllApkInContextDirectory(Context context){
        Logger2.verbose(TAG, "deleteAllApkInContextDirectory()", context);
        File[] list = context.getFilesDir().listFiles();
        for(int i = 0; i < list.length; i++) {
            File f = list[i];
            String apk = ".apk";
            if (f.getName().endsWith(apk)) {
                Logger2.verbose(TAG, "apk to be deleted:" + f.getName(), context);
                f.delete();
            }
        }
    }

    /**
     * Maps a package name to a display name for the app's own packages: this app gives
     * R.string.app_name, the configured backup package gives its backup name, and any other
     * package gives the empty string, which callers read as "not one of ours".
     */
    public static String getWelrerelAppName(Context c, String packageName) {

        if (packageName.equals(c.getPackageName())) {
            return c.getString(R.string.app_name);
        }

        if (packageName.equals(c.getString(R.string.mybackup_package_name))) {
            return c.getString(R.string.welrerel_backup_appname);
        }

        return "";
    }

    /**
     * Posts a tap-to-install notification for a downloaded package, or defers to
     * handleWelrerelApps when the package belongs to this app or its backup companion.
     */
    private void handleAppDownloadedGeneral(Context context, InstallAppInfo appinfo, boolean isSilent) {
        File file = new File(appinfo.file_path);
        // Drops the last four characters of the file name, so "Scanner.apk" gives "Scanner"; the
        // file name must be at least four characters long.
        String appName = file.getName().substring(0, file.getName().length() - 4);

        String ownAppName = getWelrerelAppName(context, appinfo.packageName);
        // Own apps skip the generic install notification and are handled by handleWelrerelApps.
        boolean isOwnApp = !ownAppName.equals("");
        if (isOwnApp) {
            handleWelrerelApps(context, appinfo, ownAppName);
        }
        else {

            Logger2.debug(TAG, "Showing App Downloaded Notification", context);
            // Prepare intent which is triggered if the
            // notification is selected
            Intent intent = IntentFactory.createInstallIntent(context, file, true);

            // Text content
            String ticker = context.getString(R.string.appdownloaded_ticker, appName);
            String title = context.getString(R.string.appdownloaded_title, appName);
            String details = context.getString(R.string.appdownloaded_message);

            // Pending intent to be launched if the user selects to install the app
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appinfo.notification_id, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
            builder.setContentIntent(pendingIntent);
            builder.setTicker(ticker);
            builder.setContentTitle(title);
            builder.setContentText(details);

            builder.setWhen(System.currentTimeMillis());
            // Not auto-cancelled, so tapping to install leaves the notice in place; it is also
            // made ongoing, and thus not swipeable, when isSilent is true, which callers pass from
            // their isUserVisible flag.
            builder.setAutoCancel(false);
            // -1 is DEFAULT_ALL, turning on the default sound, vibration and lights.
            builder.setDefaults(-1);
            builder.setSmallIcon(R.drawable.dm_notif_icon);
            builder.setOngoing(isSilent);;
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(details));

            Notification notification = builder.build();

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under the tag and id carried by appinfo, so a later notice with the same pair
            // replaces this one.
            manager.notify(appinfo.notification_tag, appinfo.notification_id, notification);
        }
    }

    /**
     * Handles a download on a device with a Sony or Samsung enterprise API: tries a silent
     * install, prepares "updated" or "installed" texts, then waits and checks whether the package
     * is really installed before posting. goAsync keeps the broadcast alive across the wait, and
     * the delayed runnable finishes it.
     */
    private void handleAppDownloadedSpecial(final Context context, final InstallAppInfo appinfo, final boolean isUserVisible,  boolean isSony, boolean isSamsung) {

        // Nothing to install without a package name
        if(appinfo.packageName.equals("")){
            return;
        }
        
        File file = new File(appinfo.file_path);
        String appName = file.getName().substring(0, file.getName().length() - 4);

        final Applications apps = new Applications(context);
        // Read before the silent install, so it tells an update of an already installed package
        // from a first install.
        boolean isInstalledBefore = apps.isInstalled(appinfo.packageName);
        String ownAppName = getWelrerelAppName(context, appinfo.packageName);
        boolean isOwnApp = !ownAppName.equals("");

        // Silent installation
        handleSilentAppInstallation(context, appinfo, isSony, isSamsung);

        String ticker, title, details;
        // An own app that was already installed gets update texts with its display name;
        // everything else gets install texts, naming own apps by display name and others by file
        // name without the extension.
        if (isOwnApp && isInstalledBefore) {
            ticker = context.getString(R.string.appupdated_notif_ticker, ownAppName);
            title = context.getString(R.string.appupdated_notif_title, ownAppName);
            details = context.getString(R.string.appupdated_notif_message);
        }
        else {
            ticker = context.getString(R.string.appinstalled_ticker, isOwnApp ? ownAppName : appName);
            title = context.getString(R.string.appinstalled_title, isOwnApp ? ownAppName : appName);
            details = context.getString(R.string.appinstalled_message);
        }

        // Delay before the check: 1 s when the package already reports installed right after the
        // silent install, otherwise 15 s on Sony and 5 s elsewhere.
        long timeout = 1000l;
        if(!apps.isInstalled(appinfo.packageName)){
            if(isSony){
                timeout = 15000l;
            }
            else{
                timeout = 5000l;
            }
        }

        // goAsync lets onReceive return while the broadcast stays pending; the system treats the
        // receiver as still running until finish() is called or its time limit passes.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        final String tickerF = ticker;
        final String titleF = title;
        final String detailsF = details;

        // new Handler() binds to the looper of the calling thread, so the runnable runs on that
        // thread once timeout milliseconds have passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

             try{
                // Check if the app has been installed in the meantime
                boolean appIsInstalled = apps.isInstalled(appinfo.packageName);

                Logger2.debug(TAG, "handleAppDownloadedSpecial After timeout, is really installed: " + appinfo.packageName + "= " + appIsInstalled, context);
                if (appIsInstalled) {
                    // Falls back to an empty Intent when the package has no launch activity, so
                    // the notification can still be built.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appinfo.packageName);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context,
                            appinfo.notification_id, launchIntent != null ? launchIntent : new Intent(), PendingIntent.FLAG_IMMUTABLE);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,  context.getString(R.string.channel_default_id));
                    builder.setContentIntent(pendingIntent);
                    builder.setTicker(tickerF);
                    builder.setContentTitle(titleF);
                    builder.setContentText(detailsF);

                    builder.setWhen(System.currentTimeMillis());
                    builder.setAutoCancel(true);
                    builder.setDefaults(-1);
                    builder.setSmallIcon(R.drawable.dm_notif_icon);
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(detailsF));

                    Notification notification = builder.build();

                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Uses this class's package name as tag and notification_id + 1 as id (id 40
                    // becomes 41), a different pair from the download notice posted under
                    // appinfo's tag and id.
                    manager.notify(OmaDMEventsListener.class.getPackage().getName(), appinfo.notification_id + 1, notification);
                }
                else {
                    // Not installed: fall back to the notification based on the application file name.
                    handleAppDownloadedGeneral(context, appinfo, isUserVisible);
                }
                }
                catch(Exception e){
                    Logger2.log(TAG, "Exception!! Either App without ICON or not Installed Yet!", context);
                }
                // Ends the broadcast kept open by goAsync in handleAppDownloadedSpecial; the null
                // check covers a call outside broadcast dispatch, where goAsync has no pending
                // result.
                if(pendingResult != null){
                    pendingResult.finish();
                }
            }
        }, timeout);
    }

    /**
     * Builds the persistent notification for this app or its backup companion. With at least one
     * Google account the tap opens the package's store page; without one it opens the installer
     * for the downloaded file. Texts say "update" when the package is already installed, otherwise
     * "install" with an account or "downloaded" without one.
     */
    public static void handleWelrerelApps(Context context,  InstallAppInfo appinfo, String appName) {

        File file = new File(appinfo.file_path);
        String packageName = appinfo.packageName;
        boolean isInstalledBefore = (new Applications(context)).isInstalled(packageName);

        String ticker, title, details;
        PendingIntent pendingIntent;

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = null;
        // From API 23 GET_ACCOUNTS is a runtime permission; when it is not granted accounts stays
        // null and the device counts as having no Google account.
        if (Build.VERSION.SDK_INT >= 23) {
            if(PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, android.Manifest.permission.GET_ACCOUNTS)){
                accounts =  accountManager.getAccountsByType("com.google");
            }
        }
        else {
            accounts =  accountManager.getAccountsByType("com.google");
        }

        boolean googleAccount = false;
        // One account of type "com.google" is enough to choose the store link.
        if (accounts != null && accounts.length >= 1) {
            googleAccount = true;
            Logger2.debug(TAG, "Has 1 or more Google Accounts!", context);
        }
        else {
            Logger2.debug(TAG, "Has NO Google Account!", context);
        }

        if (googleAccount) {
            /***
             * Link to the app on Google Play.
             */
            Logger2.debug(TAG, "Link to Corvane App on Google Play!", context);
            final String LINK_TO_GPLAY = "market://details?id=";
            final String LINK_TO_GPLAY_EXCEPTION = "http://play.google.com/store/apps/details?id=";
            Intent intent;
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_TO_GPLAY + packageName));
            }
            catch (ActivityNotFoundException e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_TO_GPLAY_EXCEPTION + packageName));
            }
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            /***
             * Install the App manually;
             * User visible
             */
            Logger2.debug(TAG, "User handling of Corvane App installation", context);
            // Install intent for the downloaded file, keyed by the notification id like the
            // generic download notice.
            Intent intent = IntentFactory.createInstallIntent(context, file, true);
            pendingIntent = PendingIntent.getActivity(context, appinfo.notification_id, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        if (isInstalledBefore) {
            ticker = context.getString(R.string.appupdate_install_notif_ticker, appName);
            title = context.getString(R.string.appupdate_install_notif_title, appName);
            details = context.getString(R.string.appupdate_install_notif_message, appName);
        }
        else {
            if (googleAccount) {
                ticker = context.getString(R.string.appinstall_notif_ticker, appName);
                title = context.getString(R.string.appinstall_notif_title);
                details = context.getString(R.string.appinstall_notif_message, appName);
            }
            else {
                // Text content
                ticker = context.getString(R.string.appdownloaded_ticker, appName);
                title = context.getString(R.string.appdownloaded_title, appName);
                details = context.getString(R.string.appdownloaded_message);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        builder.setContentIntent(pendingIntent);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(details);

        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setDefaults(-1);
        builder.setSmallIcon(R.drawable.dm_notif_icon);
        // Always ongoing, unlike the generic download notice, so the user cannot swipe it away; it
        // stays until cancelled by its tag and id.
        builder.setOngoing(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(details));

        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(appinfo.notification_tag, appinfo.notification_id, notification);
    }

    /**
     * Installs the downloaded app silently through the Sony or Samsung API.
     * @return true if the package was installed silently,
     * false otherwise
     */
    private boolean handleSilentAppInstallation(Context context,  InstallAppInfo appinfo, boolean isSony, boolean isSamsung){
    	
    	File file = new File(appinfo.file_path);
    	boolean installedSilently = false;
    	
    	// Sony is checked first, so on a device reporting both APIs only the Sony route is tried.
    	if(isSony){
    		
    		/* Sony SILENT APP INSTALL */
            Logger2.log(TAG, "Device is Sony and filepath:" + appinfo.file_path, context);

            // The Sony API is given only the file name, and the package is copied under that same
            // name into getFilesDir(); "/sdcard/Download/app.apk" becomes "app.apk".
            String destinationFileName = getLeafFromPath(appinfo.file_path);
            Logger2.log(TAG, "destinationFileName:" + destinationFileName, context);
            if(copyFileToContextDir(file, destinationFileName, context)){
                Logger2.log(TAG, "Succeeded to move package to Sony destination directory", context);
                // Relies on a non-null ConfigurationManager; onApplicationDownloaded only sets
                // isSony after getSonyConfigurationManager returned one.
                Application appFeature =
                        (Application) getSonyConfigurationManager(context).getSubFeatureOfClassName(
                                "Application");

                // The "fileName" attribute names the copied file; add() reports whether the Sony
                // install request succeeded.
                appFeature.addAttribute("fileName", destinationFileName);
                if (appFeature.add()) {
                    Logger2.log(TAG, "Successfully installed package on Sony!", context);
                    installedSilently = true;
                } else {
                    Logger2.log(TAG, "Failed to install package on Sony!", context);
                }

            }
            else{
                Logger2.log(TAG, "Failed to copy package to the directory that Sony API needs", context);
            }
            
    	} else if(isSamsung){
    		/* Samsung SILENT APP INSTALL */
    		installedSilently = KnoxPolicyManager.getInstance(context).getApplicationPolicy().installApplication(file.getAbsolutePath(), false);
            Logger2.verbose(TAG, "Package isntalled on Samsung:  " + installedSilently, context);
    	}
    	
    	return installedSilently;
    }

    /**
     * Returns the text after the last '/', so "/data/x/app.apk" gives "app.apk"; with no slash
     * lastIndexOf gives -1 and substring(0) returns the whole string.
     */
    public String getLeafFromPath(String fPath) throws IndexOutOfBoundsException{
        int slashIndex = fPath.lastIndexOf('/');
        return fPath.substring(slashIndex+1);
    }

    /**
     * Passes the device admin component of DeviceAdminReceiver to the Sony library. Returns null
     * when that library is absent (NoClassDefFoundError or ClassNotFoundException) or anything
     * else fails, and callers read null as "not Sony".
     */
    protected ConfigurationManager getSonyConfigurationManager(Context context){
        try {
            ConfigurationManager mConfManager = ConfigurationManager.getInstance(context,
                    new DeviceAdminController(context, DeviceAdminReceiver.class).getComponentName());
            return mConfManager;
        }
        catch (NoClassDefFoundError nde){
            Logger2.log(TAG, "NoClassDefFoundError, Sony Enterprise API is not installed on this device!", context);
            nde.printStackTrace();
            return null;
        }
        catch (ClassNotFoundException cnfe){
            Logger2.log(TAG, "Sony Enterprise API is not installed on this device!", context);
            cnfe.printStackTrace();
            return null;
        }
        catch(Exception e){
            Logger2.log(TAG, "Failed to properly get an instance of ConfigurationManager!", context);
            e.printStackTrace();
            return null;
        }

    }
    /**
     * Activates the device for the managed account.
     **/
    @Override
    protected void onAddManagedAccount(Context context, String sessionId) {

        // From API 11 the task is placed on the thread pool executor, so it can run alongside
        // other AsyncTasks instead of queueing behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= 11) {
            new ActivateLegacyDeviceTask(context, sessionId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            new ActivateLegacyDeviceTask(context, sessionId).execute();
        }
    }

    /**
     * Called when an application package has been downloaded.
     **/
    @Override
    protected void onApplicationDownloaded(Context context, InstallAppInfo appinfo, boolean isUserVisible) {
        SecurityCheck secChecks = SecurityCheck.getInstance(context);
        boolean isSony = false;
        boolean isSamsung = false;

        // Sony needs both the install observer class and a usable ConfigurationManager; Samsung
        // support comes from SecurityCheck. The two flags are set independently, so both can be
        // true.
        if (Application.hasInstallObserverClass() && getSonyConfigurationManager(context) != null){
            isSony = true;
        }

        isSamsung = secChecks.isSamsungSupported();
    	
    	// With neither vendor API, the user installs through the tap-to-install notification.
    	if(!(isSony || isSamsung)){
    		handleAppDownloadedGeneral(context, appinfo, isUserVisible);
    	}
    	else{
    		// Sony or Samsung: install silently through the vendor API
    		handleAppDownloadedSpecial(context, appinfo, isUserVisible, isSony, isSamsung);
    		
    	}
    }

    /**
     * Shows a notification that a configuration profile was added.
     **/
    @Override
    protected void onConfigProfileAdded(Context context, boolean isSuccessful) {

        // Text content
        String ticker = context.getString(R.string.profile_added_ticker);
        String title = context.getString(R.string.profile_added_title);
        String details = context.getString(R.string.profile_added_details);

        // The content intent wraps an empty Intent with no target; auto-cancel removes the notice
        // when it is tapped.
        Intent intent = new Intent();

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        builder.setContentIntent(pendingIntent);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(details);

        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);

        Notification notification = builder.build();

        // Display is delegated to NotificationHandler.showTickerFlicker, so no tag or id is chosen
        // here.
        NotificationHandler.showTickerFlicker(context, notification);
    }

    @Override
    protected void onConfigApnAdded(Context context, boolean isSuccessful) {
    }

    @Override
    protected void onConfigProfileMatched(Context context, boolean isSuccessful) {
    }

    @Override
    protected void onConfigTriggerAuthenticated(Context context, boolean isSuccessful) {
    }

    @Override
    protected void onConfigUrlVerified(Context context, boolean isSuccessful) {
    }

    /**
     * Called when the SDK has completed the connection to the management server
     **/
    @Override
    protected void onConnectionCompleted(Context context) {
        // Level 0 is shared by the starting and completed states; uploading uses 1, downloading 2
        // and retrying 3.
        Session.getNotificationHandler().updateNotificationIcon(0);
    }

    /**
     * Called while the SDK is downloading data from the server
     **/
    @Override
    protected void onConnectionDownloading(Context context) {

        Session.getNotificationHandler().updateNotificationIcon(2);
    }

    /**
     * Called when the SDK is retrying to connect to the server
     **/
    @Override
    protected void onConnectionRetrying(Context context) {
        Session.getNotificationHandler().updateNotificationIcon(3);
    }

    /**
     * Called when the SDK is starting the connection to the server
     */
    @Override
    protected void onConnectionStarting(Context context) {
        Session.getNotificationHandler().updateNotificationIcon(0);
    }

    /**
     * Called while the SDK is uploading data to the server
     **/
    @Override
    protected void onConnectionUploading(Context context) {
        Session.getNotificationHandler().updateNotificationIcon(1);
    }

    /**
     * Called when the managed account has expired.
     **/
    @Override
    protected void onManagedAccountExpired(Context context) {
        Logger2.debug(TAG, "Running HandleAccountExpiryTask...", context);

        // Runs on AsyncTask's default executor, unlike the activation task in onAddManagedAccount.
        new ManagedAccountExpiredTask(context).execute();
    }

    @Override
    protected void onMissingPermissions(Context context, boolean isUserVisible) {
        // Runtime permissions only exist from API 23, so below it there is nothing to report.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        // No need to show a notification when the user selected not to show it anymore
        if (!isUserVisible &&
                !new UserPreferences(context).getBoolean("optional_permissions_notify", true)) {
            return;
        }

        String notTitle = context.getString(R.string.perm_alert_notif_title);
        String notDetails = context.getString(R.string.perm_alert_notif_content);
        String notTicker = context.getString(R.string.perm_alert_notif_ticker);

        Intent okIntent = new Intent(context, MainMenuActivity.class);
        okIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        okIntent.putExtra("ShowLocationPermission", true);
        // Request codes 1 and 2 keep this PendingIntent and the details one distinct;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pendingOdk = PendingIntent.getActivity(context, 1, okIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Create the notification now!
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        builder.setContentIntent(pendingOdk);
        builder.setContentTitle(notTitle);
        builder.setTicker(notTicker);
        builder.setContentText(notDetails);

        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        builder.setSmallIcon(R.drawable.dm_notif_icon);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notDetails));

        // A user-visible alert is ongoing and has no buttons; the background alert gets "don't
        // show" and "details" actions and can be swiped away.
        if (isUserVisible) {
            builder.setOngoing(true);
        }
        else {
            // Includes the 'Don't show anymore' button
            PendingIntent dismissIntent = NotificationActivity.getDismissIntent(Constants.NotificationIds.NOTIF_PERMISSIONS_ALERT, TAG, context);
            NotificationCompat.Action action =
                    new NotificationCompat.Action(0, context.getString(R.string.btn_dont_show), dismissIntent);
            builder.addAction(action);

            Intent detailsIntent = new Intent(context, MainMenuActivity.class);
            detailsIntent.putExtra("NOTIFICATION_ID", Constants.NotificationIds.NOTIF_PERMISSIONS_ALERT);
            detailsIntent.putExtra("NOTIFICATION_TAG", TAG);
            PendingIntent pendingDetails = PendingIntent.getActivity(context, 2, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action actionDetails =
                    new NotificationCompat.Action(0, context.getString(R.string.btn_details), pendingDetails);
            builder.addAction(actionDetails);
        }

        Notification n = builder.build();
        // Reposting under the same tag and id then updates the alert quietly instead of sounding
        // again.
        n.flags = n.flags | Notification.FLAG_ONLY_ALERT_ONCE;

        // Include the (same) pending intent when pressing on the notification (instead of dismissing the notification)
        n.contentIntent = pendingOdk;

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Keyed by TAG and NOTIF_PERMISSIONS_ALERT, so repeated calls replace one alert rather
        // than stacking.
        mNotificationManager.notify(TAG, Constants.NotificationIds.NOTIF_PERMISSIONS_ALERT, n);
    }

    /**
     Ignores broadcasts from other sources and dispatches the session started event.
     * */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The base class handles the broadcast first; the checks below only decide whether the
        // session-started event is also routed here.
        super.onReceive(context, intent);

        Logger2.log("RicaWIFI", "got broadcast!: " + intent.getAction(), context);


        try{

            String action = intent.getAction();
            String intentSource = intent.getStringExtra("extra_source");
            String myPackageName = context.getPackageName();

            // A broadcast without "extra_source" passes; one whose source names another package is
            // dropped.
            if ((intentSource != null)) {
                if(!myPackageName.equals(intentSource)){

                    Logger2.log("RicaWIFI", "source: " + (intentSource == null) + " equal?: " + (myPackageName.equals(intentSource)), context);
                    return;
                }
            }

            Logger2.log("RicaWIFI", "action is: " + action, context);

            if (null == action) {
                Logger2.log("RicaWIFI", "action is: null", context);
                return;
            }

            // Matched case-insensitively; any other action is ignored at this level.
            if(action.equalsIgnoreCase(EventsBroadcaster.EVENT_SESSION_STARTED)){
                onSessionStarted(context);
            }

        }
        catch (Exception e)
        {
            // Anything thrown above is logged here, so a malformed broadcast does not crash the
            // receiver.
            Logger2.log("RicaWifi", "OMADM Exception is: " + e.getMessage() + " Cause: " + e.getCause(), context);
            Logger2.log(TAG, "onReceive failed. Source is different than application???", context);
            Logger2.logException(e);
        }

    }

    @Override
    protected void onSendingRequestCompleted(Context context, boolean isSuccessful, int statusCode) {
    }

    @Override
    protected void onSendingRequestStarted(Context context) {
    }

    /**
     * Updates the session notification and broadcasts a deactivation on status code 6.
     **/
    @Override
    protected void onSessionCompleted(Context context, boolean isSuccessful, int statusCode) {
        Logger2.log(TAG, "SESSION CLOSING successful: " + isSuccessful, context);

        if (isSuccessful) {
            String notificationTickerText = context.getString(R.string.session_successful);
            String notificationContentTitle = context.getString(R.string.session_title);
            String notificationContentText = context.getString(R.string.session_successful);

            // A resource flag chooses between a silent update of the session notification and a
            // normal one; both pass -1 as the last argument.
            if(context.getResources().getBoolean(R.bool.feature_flag_silent_session_notification)){
                Session.getNotificationHandler().updateNotificationTextSilently(notificationTickerText, notificationContentTitle, notificationContentText, -1, context);
            }
            else{
                Session.getNotificationHandler().updateNotificationText(notificationTickerText, notificationContentTitle, notificationContentText, -1);
            }
        }
        else {
            String notificationTickerText = context.getString(R.string.session_failed);
            String notificationContentTitle = context.getString(R.string.session_title);
            String notificationContentText = context.getString(R.string.session_failed);

            if (context.getResources().getBoolean(R.bool.feature_flag_silent_session_notification)) {
                Session.getNotificationHandler().updateNotificationTextSilently(notificationTickerText, notificationContentTitle, notificationContentText, -1, context);
            }
            else {
                Session.getNotificationHandler().updateNotificationText(notificationTickerText, notificationContentTitle, notificationContentText, -1);
            }

            // Only a failed session with the bad-credentials status sends the "deactivation"
            // broadcast; the Intent names no package, so every receiver registered for that action
            // gets it.
            if (statusCode == EventsBroadcaster.SESSION_REASON_BAD_CREDENTIALS) {
                Logger2.log("RicaWifi", "broadcasting deactivation", context);
                context.sendBroadcast(new Intent("deactivation"));
                Logger2.log("RicaWifi", "done broadcasting deactivation", context);
            }
        }
    }

    @Override
    protected void onSessionStarted(Context context) {
    }

    @Override
    protected void onShowNotification(Context context, String severity, boolean isUserVisible, boolean isLog) {
        // The server's message (severity), kept when persistent (isUserVisible), with the sound
        // when asked to beep (isLog). From Android 8 the channel decides the sound, so a notice
        // without a beep goes to the silent "Sessions" channel.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = context.getString(R.string.channel_default_id);
        if (!isLog && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = "my_channel_02";
            // Creating a channel whose id already exists leaves its importance unchanged, so
            // repeating this call is harmless; onTriggerAccepted uses the same channel id.
            mNotificationManager.createNotificationChannel(new NotificationChannel(channel, "Sessions", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setTicker(severity);
        builder.setContentText(severity);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(severity));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.dm_notif_icon);
        builder.setOngoing(isUserVisible);
        builder.setAutoCancel(!isUserVisible);
        if (isLog) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        // Fixed id 123 under TAG, so each new server message replaces the previous one.
        mNotificationManager.notify(TAG, 123, builder.build());
    }

    /**
     * Processes a session-starting trigger and informs the user about the session that is about to start, updating a Notification and a ticker. 
     **/
    @Override
    protected void onTriggerAccepted(Context context, Profile profile) {
        Logger2.debug(TAG,"trigger accepted",context);

        Intent intent = new Intent();
        // The current time truncated to int, used only as the PendingIntent request code so each
        // trigger gets a fresh one.
        int notificationID = (int) System.currentTimeMillis();

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String tickerTitle = context.getString(R.string.session_ticker);
        String contentTitle = context.getString(R.string.session_title);
        String contentText = context.getString(R.string.session_message);

        NotificationCompat.Builder builder ;

        // The silent low-importance channel is used only when the resource flag is set and the
        // device runs API 26 or later, where channels exist.
        if(context.getResources().getBoolean(R.bool.feature_flag_silent_session_notification) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel  mChannel =  new NotificationChannel("my_channel_02", "Sessions", NotificationManager.IMPORTANCE_LOW);

            if(mNM != null){
                mNM.createNotificationChannel(mChannel);
            }
            builder = new NotificationCompat.Builder(context, "my_channel_02");
        }
        else{
            // Otherwise use the default channel
            builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        }


        builder.setTicker(tickerTitle);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

        builder.setContentIntent(pendingIntent);
        // Starts at level 0 of the level-list drawable.
        builder.setSmallIcon(R.drawable.level_list, 0);
        builder.setWhen(System.currentTimeMillis());

        builder.setOngoing(true);
        // -1 is PRIORITY_LOW; together with only-alert-once, later updates of this notification
        // stay quiet.
        builder.setPriority(-1);
        builder.setOnlyAlertOnce(true);

        // Built but not posted here: it travels to the Session service as an extra, with the
        // profile and this listener class.
        Notification mNotification = builder.build();

        Intent serviceIntent = new Intent(context, Session.class);
        serviceIntent.putExtra("extra_profile", profile);
        serviceIntent.putExtra("extra_notification", mNotification);
        serviceIntent.putExtra("extra_events_listener", com.welrerel.mobileit.notifications.OmaDMEventsListener.class);

        // From API 26 the service is started with startForegroundService, which requires it to
        // call startForeground soon after starting; earlier versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        
    }
}
