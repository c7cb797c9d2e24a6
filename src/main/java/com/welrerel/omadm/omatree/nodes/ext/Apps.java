/*
 * Serves the OMA DM subtree under ./Ext/Apps for installing, removing, listing and enabling apps.
 * AddNode stores public-install and removal settings in static fields, creates a target file under
 * external storage and fills it with base64 APK chunks or a download, or enables system packages.
 * ExecuteNode reads those stored fields to send install or uninstall broadcasts. GetNode builds
 * app listings from the engine's Applications function. Because the state is static and shared
 * between calls, the Installed/<Id>/Name add must come before Download or Apk, and the leaf adds
 * must come before Execute. ClearCache resets all of it.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.util.IntentFactory;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.ApplicationInfoDB;
import com.welrerel.omadm.db.ApplicationtoUninstallDB;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.UninstallAppInfo;
import com.welrerel.omadm.omatree.Constants;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.receivers.ApplicationsReceiver;
import com.welrerel.omadm.task.ApkDownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Apps extends OmaTreeNode
{
	private static final String ENABLE_SYSTEM_APP_PATH = "./Ext/Apps/EnableSystemApps";
	private static final String PATH = "./Ext/Apps";
	private static final String INSTALL = "Install";
	private static final String UNINSTALL = "Uninstall";
	/**
	 * Splitting "./Ext/Apps/PublicApp/ProductID" on "/" gives [".", "Ext", "Apps", "PublicApp",
	 * "ProductID"], so the leaf is path[4] and the array length is 5.
	 */
	private static final String PUBLIC_PATH = PATH + "/PublicApp";
	private static final String REMOVE_APP_PATH = PATH + "/RemoveApp";

	private static final String NOTIFICATION_TITLE = "NotificationTitle";
	private static final String NOTIFICATION_TICKER = "NotificationTicker";
	private static final String NOTIFICATION_CONTENT = "NotificationContent";
    private static final String PACKAGE_NAME = "ProductID";
	private static final String NOTIFICATION_TAG = "NotificationId";

	/**
	 * Set by the Installed/<Id>/Name add and then read by the Download and Apk adds; it is null
	 * before that add and after ClearCache.
	 */
	private static File apkFile;
	/**
	 * Package name parsed from the last fully received Apk, or "" if it could not be parsed;
	 * GetNode returns it for Installed/LastId.
	 */
	private static String packageName = "";
	private static String packageIdentifier = "";
	private static String notificationTitle = "";
	private static String notificationContent = "";
	private static String notificationTicker = "";
	/**
	 * Held as text and parsed with Integer.parseInt at Execute time, so a non-numeric
	 * NotificationId value makes ExecuteNode throw NumberFormatException.
	 */
	private static String notificationId = String.valueOf(Constants.NotificationIds.NOTIF_INSTALL_PUBLICAPP);
	private static String uninstallPackageIdentifier = "";
	private static String uninstallNotificationTitle = "";
	private static String uninstallNotificationContent = "";
	private static String uninstallNotificationTicker = "";
	private static String uninstallNotificationId = String.valueOf(Constants.NotificationIds.NOTIF_UNINSTALL_APP);
	/**
	 * Monitor used only by the timed waits in waitIfNotEmptyOverTime.
	 */
	private  final Object updatesLock = new Object();
	/**
	 * Taken from the engine once at construction; ExecuteNode and GetNode dereference it directly.
	 */
	private Applications apps;
	private String appsFromProfile;

	private static final String TAG = Apps.class.getSimpleName();

	public Apps(Context context, OmaTreeEngine engine)
	{
		super(context, engine);
		this.apps = engine.getFunction(Applications.class);

	}


	/**
	 * Builds a database record from a received file. The notification id is a random value in [0,
	 * Integer.MAX_VALUE), and the tag is ApplicationsReceiver's package name plus "." plus the
	 * file name. packageName is "" when the file is not a readable archive.
	 */
	private InstallAppInfo getInfo(File file) throws IOException, ParserConfigurationException, SAXException
	{
		InstallAppInfo info = new InstallAppInfo();
		info.file_path = file.getAbsolutePath();
		info.file_lastmodified = file.lastModified();
		info.file_size = file.length();
		info.notification_id = new Random().nextInt(Integer.MAX_VALUE);
		info.notification_tag = ApplicationsReceiver.class.getPackage().getName() + "." + file.getName();
		info.packageName = getPackageNamefromFile(file.getAbsolutePath());
		return info;
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. Appending the
	 * separator stops "/sdcard2/a.apk" from matching the base "/sdcard"; only "/sdcard/..."
	 * passes.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	private String getPackageNamefromFile(String file_path)
	{
		PackageManager packageManager = this.context.getPackageManager();
		// Returns null for files the package manager cannot parse as an archive, and the method
		// then answers "".
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file_path,0);

		if (packageInfo==null)
			return "";

		// Points the archive's ApplicationInfo at the file path; only the package name is returned
		// from it.
		packageInfo.applicationInfo.sourceDir = file_path;
		packageInfo.applicationInfo.publicSourceDir = file_path;
		return packageInfo.packageName;
	}

	public static void notifyAppUninstallation(Context context, String packageIdentifier, String notificationTicker, String notificationTitle,
											   String notificationContent, int notificationId)
	{
		// Sends the action "public_app_uninstalled" with the removal settings as extras for
		// whatever receivers are registered for it.
		Logger2.write("NiloWifi", "broadcasting public_app_uninstalled", context);
		Intent intent = new Intent("public_app_uninstalled");
		intent.putExtra("packageIdentifier", packageIdentifier);
		intent.putExtra("uninstallAppNotificationTicker", notificationTicker);
		intent.putExtra("uninstallAppNotificationTitle", notificationTitle);
		intent.putExtra("uninstallAppNotificationContent", notificationContent);
		intent.putExtra("uninstallNotificationId", notificationId);
		context.sendBroadcast(intent);
		Logger2.write("NiloWifi", "done broadcasting public_app_uninstalled", context);
	}

	public static void notifyPublicAppInstallation(Context context, String packageIdentifier, String notificationTicker, String notificationTitle,
												   String notificationContent, int notificationId)
	{
		// Same shape as the uninstall broadcast, but under "public_app_installed" with
		// install-prefixed extra names.
		Logger2.write("NiloWifi", "broadcasting public_app_installed", context);
		Intent intent = new Intent("public_app_installed");
		intent.putExtra("packageIdentifier", packageIdentifier);
		intent.putExtra("installAppNotificationTicker", notificationTicker);
		intent.putExtra("installAppNotificationTitle", notificationTitle);
		intent.putExtra("installAppNotificationContent", notificationContent);
		intent.putExtra("installNotificationId", notificationId);
		context.sendBroadcast(intent);
		Logger2.write("NiloWifi", "done broadcasting public_app_installed", context);
	}

	private void setAppsFromProfile (String receivedApps)
	{
		appsFromProfile = receivedApps;
	}

	/**
	 * Polls appsFromProfile about once a second by recursing with secondsLeft-1, so 3 waits at
	 * most about 3 seconds before returning. It stops early when the field is non-empty, and an
	 * interrupt ends the polling because the catch does not recurse. appsFromProfile must be
	 * non-null.
	 */
	private void waitIfNotEmptyOverTime(int secondsLeft)
	{
		Logger2.write("NILOBIND", "Seconds left waiting: " + secondsLeft, context);

		if (secondsLeft <=0)
			return;

		if (appsFromProfile.isEmpty())
		{
			Logger2.write("NILOBIND", "It is empty look: " + appsFromProfile, context);
			synchronized (updatesLock) {
				try {
					this.updatesLock.wait(1000);
					waitIfNotEmptyOverTime(secondsLeft-1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			Logger2.write("Nilo", "It was filled look: " + appsFromProfile, context);
		}
	}

	/**
	 * Dispatches on the LocURI prefix and answers with OMA DM status codes: 200 for success, 213
	 * when a chunk is buffered and more are expected, 401, 405 or 504 for refusals and errors, and
	 * 510 when appending to the file fails.
	 */
	public int AddNode(OmaTreeItem item)
	{
		String[] path = item.LocURI.split("/");

		if (item.LocURI.startsWith(PUBLIC_PATH))
		{
			if(path.length == 5)
			{
				if (path[4].equals(NOTIFICATION_TITLE)){
					notificationTitle = item.Data;
					return 200;
				}
				else  if (path[4].equals(PACKAGE_NAME)){
					Logger2.write(TAG, "pack:"+packageIdentifier, context);
					packageIdentifier = item.Data;
					return 200;
				}
				else if (path[4].equals(NOTIFICATION_CONTENT)){
					notificationContent = item.Data;
					return 200;
				}
				else if (path[4].equals(NOTIFICATION_TICKER)){
					notificationTicker = item.Data;
					return 200;
				}
				else if (path[4].equals(NOTIFICATION_TAG)){
					notificationId = item.Data;
					return 200;
				}

			}
			// Any other PublicApp path, including one with a deeper or shallower leaf, is rejected
			// here.
			return 405;

		}
		else if(item.LocURI.startsWith(REMOVE_APP_PATH))
		{
			// RemoveApp leaves mirror the PublicApp ones but fill the uninstall fields; an unknown
			// leaf falls through to the final 405.
			Logger2.write(TAG, "pathr.length:"+path.length, context);
			if(path.length == 5)
			{
				if (path[4].equals(NOTIFICATION_TITLE)){
					uninstallNotificationTitle = item.Data;
					return 200;
				}
				else  if (path[4].equals(PACKAGE_NAME)){
					Logger2.write(TAG, "pack:"+packageIdentifier, context);
					uninstallPackageIdentifier = item.Data;
					return 200;
				}
				else if (path[4].equals(NOTIFICATION_CONTENT)){
					uninstallNotificationContent = item.Data;
					return 200;
				}
				else if (path[4].equals(NOTIFICATION_TICKER)){
					uninstallNotificationTicker = item.Data;
					return 200;
				}
				else if (path[4].equals(NOTIFICATION_TAG)){
					uninstallNotificationId = item.Data;
					return 200;
				}
			}
		}
		else if (item.LocURI.startsWith(PATH + "/Installed"))
		{
			Logger2.roamingPolicy.log("VEDA3: "+ item.LocURI);
			// Expected shape is ./Ext/Apps/Installed/<Id>/<leaf>, where path[4] is the id and
			// path[5] the leaf. The bare <Id> add is accepted with no effect.
			if (path.length < 5)
				return 405;
			if (path.length == 5) //ADD app/Id request
			{
				Logger2.roamingPolicy.step(1);
				return 200;
			}
			else if(path[5].equals("Name")) //ADD file/Ext/Apps/Installed/Id/Name
			{
				// Item data is a file name relative to external storage, and an empty file is
				// created for the later Download or Apk adds.
				Logger2.roamingPolicy.step(2);
				try
				{
					File storageDir = Environment.getExternalStorageDirectory();
					File target = new File(storageDir, item.Data);
					// A name such as "../data/x.apk" resolves outside the storage root and is
					// refused with 504 before any file is created.
					if (!isInsideFolder(storageDir, target))
					{
						Logger2.write(TAG, "File name outside storage folder: " + item.Data, context);
						return 504;
					}
					apkFile = target;
					if (apkFile.getParentFile() != null)
						apkFile.getParentFile().mkdirs();

					// The dot counts as an extension only if it falls after the last separator, so
					// "/sdcard/dir.v2/app" has extension "" and keeps its full path as the stem.
					int count = 0;
					String fullPath = apkFile.getAbsolutePath();
					int dotIndex = fullPath.lastIndexOf(".");
					if (dotIndex == -1 || dotIndex < fullPath.lastIndexOf(File.separatorChar)) dotIndex = fullPath.length();
					String extension = fullPath.substring(dotIndex);
					String filePath	  = fullPath.substring(0, dotIndex);
					Logger2.write(TAG, "before file creation: " + fullPath, context);
					// createNewFile fails when the file already exists, so "/sdcard/app.apk" moves
					// on to "/sdcard/app.1.apk", then "/sdcard/app.2.apk", and so on. After 999
					// renamed tries it gives up with 504.
					while (!apkFile.createNewFile())
					{
						count++;
						if (count == 1000)
						{
							Logger2.roamingPolicy.log("1000 files exist?");
							return 504;
						}
						String newPath = filePath + "." + count + extension;
						apkFile = new File(newPath);
						Logger2.write(TAG, "Path update to: " + newPath, context);
						Logger2.write(TAG, "Path update with counter: " + count, context);
					}
					return 200;
				}
				catch (Exception e) {
					Logger2.write(TAG, "Exception 504: " + apkFile.getAbsolutePath(), context);
					Logger2.logException(e);
					return 504;
				}
			}
			else if (path[5].equals("Download"))
			{
				// Item data is the download source passed with the current apkFile to
				// ApkDownloadTask. On API 11 and later the task runs on the shared thread pool,
				// and 200 is returned as soon as it is queued, not when the download finishes.
				String ip = item.Data;
				if (ip.equals(""))
					return 401;
				if (Build.VERSION.SDK_INT >= 11)
					new ApkDownloadTask(context, ip, apkFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new ApkDownloadTask(context, ip, apkFile).execute();
				return 200;
			}
			else if(path[5].equals("Apk"))
			{
				// Each chunk is base64-decoded and appended to apkFile. The archive is parsed only
				// once the chunk without DataIncomplete arrives.
				Logger2.roamingPolicy.step(3);
				Logger2.roamingPolicy.log("Apk.apkFile: " + apkFile);
				File f = MobitUtils.AppendToFile(context, apkFile, Base64.decode(item.Data, 0));
				if (f == null)
				{
					return 510;
				}
				if (item.DataIncomplete)
					return 213;
				try
				{
                    packageName = getPackageNamefromFile(f.getAbsolutePath());
					// An archive that cannot be parsed is still broadcast as downloaded but with
					// the false flag and no database row. A parsed one is stored in
					// ApplicationInfoDB first and then broadcast with true.
					if (packageName.equals(""))
					{
						InstallAppInfo appToInstall = getInfo(f);
						EventsBroadcaster.broadcastApplicationDownloaded(context, appToInstall, false);
					}
					else{
						Logger2.write(TAG, "Package Name "+ packageName, context);
						ApplicationInfoDB db = ApplicationInfoDB.open(context);
						InstallAppInfo appToInstall = getInfo(f);
						try {
							db.add(appToInstall);
						} finally {
							if (db != null)
								db.close();
						}
						Logger2.debug(TAG,  "app to install: " + appToInstall, context);
						EventsBroadcaster.broadcastApplicationDownloaded(context, appToInstall, true);

					}
					return 200;
				}
				catch (Exception e)
				{
					Logger2.logException(e);
					return 504;
				}
			}
		}
		else if (item.LocURI.startsWith(ENABLE_SYSTEM_APP_PATH)) {
			try {
				// Data is a semicolon list, so "com.a;com.b" makes two enableSystemApp calls. A
				// failure for one package is logged and skipped and still yields 200; only a
				// failure outside the loop yields 401.
				String appPackageList = item.Data;
				String[] apps = appPackageList.split(";");
				DevicePolicyManager dpm = new DevicePolicyManager(context);
				ComponentName requester = new ComponentName(context, DeviceAdminReceiver.class);

				for (String app: apps) {
					try {
						dpm.enableSystemApp(requester, app);
						Logger2.write("Apps", "Enabled: " + app, context);
					}
					catch (Exception e) {
						Logger2.write("Apps", "Exception in enable_system_app for loop: " + e.getMessage(), context);
					}
				}

				return 200;
			}
			catch (Exception e) {
				Logger2.write("Apps", "Exception in enable_system_app" + e.getMessage(), context);
				return 401;
			}
		}
		else
		{
			Logger2.roamingPolicy.step(4);
		}

		return 405;
	}

	public void CommitAdd(OmaTreeItem item)
	{
	}

	public int DeleteNode(String LocURI)
	{
		// Only ./Ext/Apps/Installed/<Id> is accepted. It answers 200 once the package intent's
		// activity is started, not when the app is gone.
		String[] path = LocURI.split("/");
		Intent intent;
		if (LocURI.startsWith(PATH + "/Installed") && path.length == 5) //DELETE app/Id request
		{
			intent = IntentFactory.getPackageIntent(path[4], true);
			context.startActivity(intent);
			return 200;
		} else
			return 405;
	}

	public int ExecuteNode(String LocURI)
	{
		String path = "";
		String[] subPath;

		if (LocURI.startsWith(PUBLIC_PATH))
		{
			// skip the path and the following separator
			path = LocURI.substring(PUBLIC_PATH.length() + 1);
			// Expects a child segment such as ./Ext/Apps/PublicApp/Install, and only the first
			// segment after the prefix is checked.
			subPath = path.split("/");
			if (subPath[0].equals(INSTALL))
			{
				// Sends whatever the earlier PublicApp leaf adds stored; fields never set stay ""
				// in the broadcast, or null after ClearCache.
				notifyPublicAppInstallation(context, packageIdentifier, notificationTicker, notificationTitle, notificationContent, Integer.parseInt(notificationId));
				return 200;

			}
			return 405;

		}
		else if (LocURI.startsWith(REMOVE_APP_PATH))
		{
			path = LocURI.substring(REMOVE_APP_PATH.length() + 1);
			subPath = path.split("/");
			if (subPath[0].equals(UNINSTALL))
			{
				// Refuses with 401 when the package is not installed and with 539 for system apps.
				// Otherwise it handles the removal, broadcasts it and records the package and
				// parsed notification id in ApplicationtoUninstallDB.
				if (!apps.isInstalled(uninstallPackageIdentifier)) {
					return 401;
				}

				if (apps.installed.isSystemApp(uninstallPackageIdentifier)) {
					return 539;
				}

				ApplicationsReceiver.handleUninstalledApplication(context, uninstallPackageIdentifier);

				notifyAppUninstallation(context, uninstallPackageIdentifier, uninstallNotificationTicker, uninstallNotificationTitle, uninstallNotificationContent, Integer.parseInt(uninstallNotificationId));
				ApplicationtoUninstallDB db = ApplicationtoUninstallDB.open(context);
				try {
					UninstallAppInfo appToUninstall = new UninstallAppInfo();
					appToUninstall.notification_id = Integer.parseInt(uninstallNotificationId);
					appToUninstall.packageName = uninstallPackageIdentifier;
					db.add(appToUninstall);

				} finally {
					if (db != null)
						db.close();
				}

				return 200;
			}
			return 405;

		}
		else
			return 405;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public OmaTreeItem GetNode(String LocURI)
	{
		String[] path;
		Logger2.trace(TAG, LocURI);
		path = LocURI.split("/");
		// The root lists its two children as "Installed/Running".
		if (LocURI.equals(PATH))
			return new OmaTreeItem(LocURI, "node", null, "Installed/Running");
		else if (LocURI.startsWith(PATH + "/Installed"))
		{
			if (path.length == 4) //app/Installed request
			{
				// Compute owner profile app ids
				String[] ids = apps.installed.getIds();

				// ./Ext/Apps/Installed splits into 4 parts; its children are the installed ids
				// joined by "/".
				return new OmaTreeItem(LocURI,"node",null, TextUtils.join("/",ids));

			}
			else if (LocURI.equals(PATH + "/Installed/SingleShot"))
			{
				// SingleShot and LastId also split into 5 parts, so they must be tested before the
				// generic path.length == 5 id branch. Each app gives one CRLF-ended line such as
				// "id=com.x;Name=Mail;Version=2.1;System=0;Blocked=0;AfwHidden=-1;Profile=personal;".
				Logger2.write("NILOBIND", "In Singleshot", context);
				StringBuilder sb = new StringBuilder();
				long tick = System.currentTimeMillis();

				DevicePolicyManager dpm = null;

				if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {
					Logger2.write("NILOBIND", "Creating DPM", context);
					dpm = new DevicePolicyManager(context);
				}

				for (String id : apps.installed.getIds())
				{
					PackageInfo packageInfo = apps.getPackageInfo(id);
					String appName = apps.getAppLabel(id);
					String version = packageInfo == null ? null : packageInfo.versionName;

					// Keeps printable ASCII (space to '~') and the Latin-1 letters from 'À' to
					// 'ü', and turns every other character into a space. replace changes all
					// occurrences at once without changing the length, so the index loop stays in
					// range.
					for (int i = 0; i < appName.length(); i++)
					{
						if (!(appName.charAt(i) >= ' ' && appName.charAt(i) <= '~')
							&& !(appName.charAt(i) >= '\u00c0' && appName.charAt(i) <= '\u00fc'))
							appName = appName.replace(appName.charAt(i), ' ');
					}
					boolean system = apps.installed.isSystemApp(id);
					// Blocked is reported as 1 both for disabled apps and for ids with no
					// PackageInfo.
					boolean enabled = packageInfo != null && packageInfo.applicationInfo.enabled;

					String profile = "personal";

					// Stays -1 unless this agent is device owner; then it is 1 or 0 from the
					// policy manager's hidden flag.
					int isHidden = -1;

					if (dpm != null) {
						isHidden = dpm.isApplicationHidden(id) ? 1 : 0;

						Logger2.write(TAG, "Device Owner detected, app : " + id + " hidden: " + isHidden, context);
					}


					sb.append(String.format("id=%s;Name=%s;Version=%s;System=%d;Blocked=%d;AfwHidden=%d;Profile=%s;\r\n", id, appName,
							version, system ? 1 : 0, enabled ? 0 : 1, isHidden, profile));
				}

				Logger2.write("NILOBIND", "We got Personal Apps: " + sb.toString(), context);

				try
				{
					long start = System.currentTimeMillis();
					String cmdString = sb.toString();
					Logger2.trace(TAG, "TIME TO COMPRESS: " + (System.currentTimeMillis() - start) + ", SIZE: " + cmdString.length() + " bytes");

					return new OmaTreeItem(LocURI,"node",null, cmdString);
				} catch (Exception ex)
				{
					Logger2.logException(ex);
					return null;
				}
			}
			else if (LocURI.equals(PATH + "/Installed/LastId"))
			{
				// Returns "" before any Apk completes and null after ClearCache.
				return new OmaTreeItem(LocURI,"chr",null, packageName);
			}
			else if (path.length == 5) //app/Id request
			{
				return new OmaTreeItem(LocURI,"node",null,"Name");
			}
			else if (path[5].equals("Name")) //app/Id/Name
			{
				String appName = apps.getAppLabel(path[4]);
				for (int i = 0; i < appName.length(); i++)
				{
					if (!(appName.charAt(i) >= ' ' && appName.charAt(i) <= '~')
							&& !(appName.charAt(i) >= '\u00c0' && appName.charAt(i) <= '\u00fc'))
						appName = appName.replace(appName.charAt(i), ' ');
				}
				return new OmaTreeItem(LocURI,"chr",null, appName);
			}
			else if (path[5].equals("Data")) //app/Id/Data
			{
				// The +"" concatenations print a null label or version as the text "null".
				String id = path[4];
				String appName = apps.getAppLabel(id);
				PackageInfo packageInfo = apps.getPackageInfo(id);
				for (int i = 0; i < appName.length(); i++)
				{
					if (!(appName.charAt(i) >= ' ' && appName.charAt(i) <= '~')
							&& !(appName.charAt(i) >= '\u00c0' && appName.charAt(i) <= '\u00fc'))
						appName = appName.replace(appName.charAt(i), ' ');
				}
				String version = packageInfo == null ? null : packageInfo.versionName;
				boolean system = apps.installed.isSystemApp(id);
				return new OmaTreeItem(LocURI,"chr",null, String.format("Name=%s;Version=%s;System=%d", appName+"", version+"", system ? 1 : 0));
			}
		}
		else if (LocURI.startsWith(PATH + "/Running"))
		{
			// Running mirrors Installed but only reports ids and sanitized names.
			if (path.length == 4) //app/Running request
			{
				String[] ids =  apps.running.getIds();
				return new OmaTreeItem(LocURI,"node",null, TextUtils.join("/",ids));
			}
			else if (LocURI.equals(PATH + "/Running/SingleShot"))
			{
				StringBuilder sb = new StringBuilder();
				for (String id  : apps.running.getIds())
				{
					String appName = apps.getAppLabel(id);
					for (int i = 0; i < appName.length(); i++)
					{
						if (!(appName.charAt(i) >= ' ' && appName.charAt(i) <= '~')
								&& !(appName.charAt(i) >= '\u00c0' && appName.charAt(i) <= '\u00fc'))
							appName = appName.replace(appName.charAt(i), ' ');
					}
					sb.append(String.format("id=%s;Name=%s;\r\n", id, appName));
				}
				try
				{
					String cmdString = sb.toString();
					return new OmaTreeItem(LocURI,"node",null, cmdString);
				} catch (Exception ex)
				{
					Logger2.logException(ex);
					return null;
				}
			}
			else if (path.length == 5) //app/Running/Id request
			{
				return new OmaTreeItem(LocURI,"node",null,"Name");
			}
			else if(path[5].equals("Name")) //app/Running/Id/Name request
			{
				String appName = apps.getAppLabel(path[4]);
				for (int i = 0; i < appName.length(); i++)
				{
					if (!(appName.charAt(i) >= ' ' && appName.charAt(i) <= '~')
							&& !(appName.charAt(i) >= '\u00c0' && appName.charAt(i) <= '\u00fc'))
						appName = appName.replace(appName.charAt(i), ' ');
				}
				return new OmaTreeItem(LocURI,"chr",null, appName);
			}
		}
		else if (LocURI.equalsIgnoreCase(PATH + "/MDM/Embeded"))
		{
			// Matched case-insensitively; it reports 1 when this agent's own package is installed
			// as a system package, else 0.
			PackageInfo packageInfo = apps.getCurrentPackageInfo();
			boolean embeded = apps.installed.isSystemPackage(packageInfo);
			return new OmaTreeItem(LocURI,"node",null, (embeded ? 1 : 0)+"");
		}
		// Any unmatched path yields null.
		return null;
	}

	public int ReplaceNode(OmaTreeItem item)
	{
		String[] path = item.LocURI.split("/");

		// Only ids starting with "X" match this prefix. The bare id answers 200 with no change,
		// and every other leaf, withshortcut included, answers 405.
		if (item.LocURI.startsWith(PATH + "/Installed/X"))
		{
			if (path.length == 5) //app/Installed/Id request
			{
				Logger2.roamingPolicy.step(1);
				return 200;
			}
			else if (path[5].equalsIgnoreCase("withshortcut")) //app/Installed/Id/With Shortcut request
			{
				// shortcut requests are not handled
			}
		}
		return 405;
	}

	public void ClearCache ()
	{
		// Strings are reset to null, not "", so later Execute broadcasts carry null extras until
		// the leaves are added again. The notification ids return to their defaults.
		apkFile = null;
		packageName = null;
		packageIdentifier = null;
		notificationTitle = null;
		notificationContent = null;
		notificationTicker = null;
		notificationId = String.valueOf(Constants.NotificationIds.NOTIF_INSTALL_PUBLICAPP);
		uninstallPackageIdentifier = null;
		uninstallNotificationTitle = null;
		uninstallNotificationContent = null;
		uninstallNotificationTicker = null;
		uninstallNotificationId = String.valueOf(Constants.NotificationIds.NOTIF_UNINSTALL_APP);

		// Drops the engine's Applications function; this instance's apps field still refers to the
		// old object.
		engine.removeFunction(Applications.class);
	}
}
