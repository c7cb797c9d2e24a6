/*
 * Turns app-internal broadcast actions into status-bar notifications. onReceive switches on the
 * action string, reads that action's extras and calls one Create...Notification method. Each
 * method builds a NotificationCompat on the channel named by R.string.channel_default_id, usually
 * wraps a target Intent in an immutable PendingIntent, and posts under the tag "Dpc_Notification"
 * with an id. Because notify replaces any notification with the same tag and id, methods that
 * share an id overwrite each other. The two remote desktop methods share NOTIF_REMOTE_DESKTOP, and
 * the Wi-Fi and shortcut notifications both use 17, as do the public app notifications when no id
 * extra is sent.
 */
package com.welrerel.mobileit.receivers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.android.quavarel.util.IntentFactory;
import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.activities.RdDialogActivity;
import com.welrerel.omadm.localization.Localization;
import com.welrerel.omadm.omatree.Constants;

import java.util.Random;

/**
 * 
 * Class to receive broadcast from other activities, which catches the Events of different activities and notifies the user
 *
 */
public class OmadmReceiver extends BroadcastReceiver {
	/**
	 * Prefers the store's market: scheme. When no activity resolves it, the method throws
	 * ActivityNotFoundException on purpose so that the single catch block also handles the
	 * "nothing resolves" case by switching to the https store page. The notification is both
	 * ongoing and auto-cancel, so tapping it is what removes it.
	 */
	protected void CreateUpdatedGpsNotification(Context context){
		Intent intent;
		try {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
			if (intent.resolveActivity(context.getPackageManager()) == null) {
				throw new ActivityNotFoundException();
			}
		}
		catch (android.content.ActivityNotFoundException anfe) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
		}
		// Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent for an equal
		// Intent is reused and its extras replaced. FLAG_IMMUTABLE is the mutability flag that
		// Android 12 and later require to be explicit.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification.setTicker(context.getString(R.string.afw_notif_update_play_title))
				.setContentTitle(context.getString(R.string.afw_notif_update_play_title))
				.setContentText(context.getString(R.string.afw_notif_update_play))
				.setContentIntent(pIntent)
				.setOngoing(true)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.dm_notif_icon);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (manager != null)
			manager.notify("Dpc_Notification", Constants.NotificationIds.NOTIF_UPDATE_GPS, notification.build());
	}

	/**
	 * Has no content intent, so the notification only informs and opens nothing when tapped.
	 */
	protected void CreateProfileReadyNotification(Context context){
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification.setTicker(context.getString(R.string.profile_ready))
				.setContentTitle(context.getString(R.string.profile_ready))
				.setOngoing(false)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.dm_notif_icon);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.notify("Dpc_Notification", Constants.NotificationIds.NOTIF_PROFILE_READY, notification.build());
	}
	
	/**
	 * Uses the fixed id 55, so each new lock message replaces the previous one rather than
	 * stacking. The text is shown both as the collapsed line and as the expanded BigTextStyle
	 * body.
	 */
	protected void CreateLockWithSoundNotification(Context context, String text){
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification.setContentTitle(context.getResources().getString(R.string.lost_dialog_title))
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.dm_notif_icon)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
				.setOngoing(false)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

		// send notification to user
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.notify("Dpc_Notification", 55, notification.build());
	}

	/**
	 * The app name is passed as a format argument to three string resources. The lint suppression
	 * covers those resources' format checks.
	 */
	@SuppressLint("StringFormatInvalid")
	protected void CreateAppUninstalledNotification(Context context, String appName){
		Random random = new Random();
		// The random id in [0, Integer.MAX_VALUE) gives each uninstall its own notification, so
		// several uninstalls stay listed instead of replacing one another.
		int randomNumber = random.nextInt(Integer.MAX_VALUE);
		// Wraps an empty Intent with request code 0 and no update flag, so an existing matching
		// PendingIntent is returned as is.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification.setContentIntent(pIntent);
		String notifText = context.getString(R.string.app_uninstalled_notif, appName);
		notification.setContentTitle(context.getString(R.string.app_uninstalled_notif_title, appName))
				.setTicker(context.getString(R.string.app_uninstalled_notif_ticker, appName))
				.setContentText(notifText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.dm_notif_icon)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(notifText))
				.setOngoing(false);

		Notification info = notification.build();
		// Assigns the built Notification's contentIntent field directly, the same PendingIntent
		// already given to the builder.
		info.contentIntent = pIntent;

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.notify("Dpc_Notification", randomNumber, info);
		}
	}

	/**
	 * Uses request code 1 where most other methods here use 0. This keeps its PendingIntent from
	 * being matched with another of an equal Intent, since both request code and Intent must
	 * match. Flags are set only when the package manager returned a launch intent.
	 */
	protected void CreateDeactivationNotification(Context context)
	{
		Intent startActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (startActivity != null) {
			startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		PendingIntent pIntent = PendingIntent.getActivity(context, 1, startActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// create notification for the user with the current language
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		// Both the collapsed text and the expanded text replace the literal "$s" with the channel
		// id string. Only the expanded text also turns the two characters backslash-n into a real
		// line break. For example, "A\\nB" shows as "A\nB" collapsed but as two lines expanded.
		notification.setContentIntent(pIntent)
				.setContentTitle(context.getString(R.string.unauthenticated_notif_title))
				.setTicker(context.getString(R.string.unauthenticated_notif_ticker))
				.setContentText(context.getString(R.string.unauthenticated_notif_content)
						.replace("$s", context.getString(R.string.channel_default_id)))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.dm_notif_icon)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(context.getString(R.string.unauthenticated_notif_content)
								.replace("$s", context.getString(R.string.channel_default_id))
								.replace("\\n", "\n")))
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOngoing(false);

		Notification info = notification.build();
		info.contentIntent = pIntent;
		// send notificaiton to user
		NotificationManager manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.notify("Dpc_Notification",Constants.NotificationIds.NOTIF_SELF_DEACTIVATED,info);
	}

	/**
	 * Packs the session parameters into extras for RdDialogActivity, with "action" fixed to 1 and
	 * the server address stored under "IP". The notification is ongoing and not auto-cancel, so it
	 * stays until CreateRemoteDesktopEndNotification posts under the same id and replaces it.
	 */
	protected void CreateRemoteDesktopStartNotification(Context context, String ID, String serverAddr, int Port, int PreferredDivisions){
		Intent intent = new Intent(context, RdDialogActivity.class);
		intent.putExtra("action", 1);
		intent.putExtra("ID", ID);
		intent.putExtra("IP", serverAddr);
		intent.putExtra("Port", Port);
		intent.putExtra("PreferredDivisions", PreferredDivisions);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, a second start broadcast updates the extras
		// of the already issued PendingIntent. A tap then opens the dialog with the newest ID,
		// address, port and divisions.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String notifText = context.getString(R.string.rd_notif_message);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification.setContentIntent(pIntent).setContentTitle(context.getString(R.string.rd_notif_title))
				.setTicker(context.getString(R.string.rd_notif_ticker))
				.setContentText(notifText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.dm_notif_icon)
				.setOngoing(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(notifText));
		Notification info = notification.build();
		info.contentIntent = pIntent;
		// send notificaiton to user
		NotificationManager manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.notify("Dpc_Notification",Constants.NotificationIds.NOTIF_REMOTE_DESKTOP,info);
	}

	/**
	 * Posts under NOTIF_REMOTE_DESKTOP, so it replaces the ongoing start notification with a
	 * dismissible one whose content intent is an empty Intent.
	 */
	protected void CreateRemoteDesktopEndNotification(Context context){
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		String notifText = context.getString(R.string.rd_end_notif_message);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification.setContentIntent(pIntent)
				.setContentTitle(context.getString(R.string.rd_end_notif_title))
				.setTicker(context.getString(R.string.rd_end_notif_ticker))
				.setContentText(notifText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.dm_notif_icon)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOngoing(false)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(notifText));

		Notification info = notification.build();
		info.contentIntent = pIntent;
		// send notificaiton to user
		NotificationManager manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.notify("Dpc_Notification",Constants.NotificationIds.NOTIF_REMOTE_DESKTOP,info);
	}

	protected void CreateOpenPlaystoreNotification(Context context)
	{
		// Asks for the store app's launch intent and substitutes an empty Intent when that package
		// has no launcher entry.
		Intent startActivity = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
		if (startActivity == null) {
			startActivity = new Intent();
		}

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, startActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// create notification for the user with the current language
		String notifText = context.getString(R.string.legacy_playstore_notif_content);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification
				.setTicker(context.getString(R.string.legacy_playstore_notif_ticker))
				.setContentTitle(context.getString(R.string.legacy_playstore_notif_title))
				.setContentText(notifText)
				.setContentIntent(pIntent)
				.setOngoing(true)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.dm_notif_icon);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.notify("Dpc_Notification", Constants.NotificationIds.NOTIF_LEGACY_DEVICE_TASK, notification.build());
	}

	/**
	 * A plain informational notification with no content intent, removed when the user dismisses
	 * it.
	 */
	protected void CreateApkDownloadNotification(Context context){
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification
				.setTicker(context.getString(R.string.app_download_notif_ticker))
				.setContentTitle(context.getString(R.string.app_download_notif_title))
				.setContentText(context.getString(R.string.app_download_notif_content))
				.setOngoing(false)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.dm_notif_icon);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.notify("Dpc_Notification", Constants.NotificationIds.NOTIF_SILENT_APP_DOWNLOAD, notification.build());
	}

	/**
	 * The caller chooses every visible string and the id. Ongoing plus auto-cancel means swiping
	 * does not clear it, but tapping it does.
	 */
	protected void CreatePublicAppUninstalledNotification(Context context, String packageIdentifier, String ticker, String title, String content, int notificationId)
	{
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, IntentFactory.getPackageIntent(packageIdentifier, true), PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification.setContentIntent(pIntent)
				.setContentTitle(title)
				.setTicker(ticker)
				.setContentText(content)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.dm_notif_icon)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOngoing(true);

		Notification info = notification.build();
		info.contentIntent = pIntent;

		// send notification to the user
		NotificationManager manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.notify("Dpc_Notification",notificationId,info);
	}

	protected void CreatePublicAppInstalledNotification(Context context, String packageIdentifier, String ticker, String title, String content, int notificationId) {

		// The package id is used twice below: to build the store query and as the fallback web
		// page query.
		Logger2.f("Receiver", "packageId here:" + packageIdentifier, context);
		// create pending intent, mention the Activity which needs to be
		// triggered when user clicks on notification(StatusBar).
		Intent intent;
		try {
			// The package id is appended by string concatenation, so a null identifier becomes the
			// text "null" in the query. As in CreateUpdatedGpsNotification, an unresolved market:
			// Intent is thrown into the catch block to switch to the web page.
			intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageIdentifier));
			if (intent.resolveActivity(context.getPackageManager()) == null) {
				throw new ActivityNotFoundException();
			}
		} catch (ActivityNotFoundException anfe) {
			intent = new Intent("android.intent.action.VIEW", Uri
					.parse("http://play.google.com/store/apps/details?id=" + packageIdentifier));
		}

		// There is no update flag, but the Intent's data URI differs per package. Intent equality
		// includes the data, so each package gets its own PendingIntent even with request code 0.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));

		notification.setContentIntent(pIntent)
				.setContentTitle(title)
				.setTicker(ticker)
				.setContentText(content)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.dm_notif_icon)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOngoing(true);

		Notification info = notification.build();
		info.contentIntent = pIntent;

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.notify("Dpc_Notification", notificationId, info);
		}
	}

	protected void CreateWifiNotification(Context context, String ssid) {
		Logger2.f("RicaWIFI", "got broadcast", context);
		// The locale is refreshed before any string resource is read, so the title and body come
		// out in the current language.
		Localization.updateLocale(context);

		// The ssid must be non-null, because String.replace throws NullPointerException for a null
		// replacement. Only the literal "%s" is substituted; this is not a format call.
		String body2 = context.getResources().getString(R.string.notif_add_wifi_config_body_part1).replace("%s", ssid);

		Intent intent = new Intent("android.settings.WIFI_SETTINGS");
		// NEW_TASK with CLEAR_TASK opens the Wi-Fi settings screen in a fresh task, clearing any
		// task already holding it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id))
				.setContentTitle(context.getResources().getString(R.string.notif_add_wifi_config_title))
				.setContentText(body2)
				.setSmallIcon(R.drawable.dm_notif_icon)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(body2))
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 17 is also used by CreateShortcutsNotification and by the public app notifications'
		// default, so whichever is posted last replaces the others.
		if (manager != null)
			manager.notify("Dpc_Notification", 17, notification);
	}

	protected void CreateShortcutsNotification(Context context){
		// Set the launcher activity to start when notification is clicked
		Intent pinOnStart = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		// Builds an explicit component Intent for the main menu activity when the package manager
		// returns no launch intent.
		if (pinOnStart == null) {
			// fallback on old launching mode
			pinOnStart = new Intent();
			pinOnStart.setClassName(context.getPackageName(), "com.welrerel.mobileit.MainMenuActivity");
		}

		// The extra tells the launched activity to offer the shortcut pin. SINGLE_TOP delivers it
		// to an instance already on top instead of creating a new one.
		pinOnStart.putExtra("PinShortcutExtra", 1);
		pinOnStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and creates a new one, so
		// a tap on an older copy no longer works.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, pinOnStart, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Build notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
		builder.setContentIntent(pIntent)
				.setContentTitle(context.getString(R.string.notif_pin_shortcut_title))
				.setContentText(context.getString(R.string.notif_pin_shortcut_body))
				.setAutoCancel(true)
				.setOngoing(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.dm_notif_icon);
		Notification noti = builder.build();

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null)
			mNotificationManager.notify("Dpc_Notification", 17, noti);
	}

	/**
	 * Ongoing with no content intent, so the notification stays until it is cancelled or replaced
	 * under NOTIF_LOSTMODE.
	 */
	protected void CreateLostModeNotification(Context context) {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
		notification.setContentTitle(context.getString(R.string.notif_lostmode_title))
				.setTicker(context.getString(R.string.notif_lostmode_ticker))
				.setContentText(context.getString(R.string.notif_lostmode_message))
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.dm_notif_icon)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notif_lostmode_message)))
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOngoing(true);

		Notification info = notification.build();

		NotificationManager manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (manager != null)
			manager.notify("Dpc_Notification", Constants.NotificationIds.NOTIF_LOSTMODE, info);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	    String action = intent.getAction();
	    
	    // A broadcast without an action cannot be routed by the switch below, so it is logged and
	    // dropped.
	    if (action == null)
	    {
	    	Logger2.f("Receiver", "Action is null, failed to receive", context);
	    	return;
	    }
	    Logger2.f("Receiver", "Received: " + action, context);
		// Missing string extras arrive as null. Missing int extras become 0 for the port and
		// divisions, and 17 for both public app notification ids. The "divisions" extra is
		// forwarded as PreferredDivisions, and "serverAddr" ends up in the "IP" extra.
		switch(action)
		{
			case "create_wifi":
				Logger2.f("Receiver", "create_wifi", context);
				CreateWifiNotification(context, intent.getStringExtra("ssid"));
				break;
			case "shortcuts_ready":
				Logger2.f("Receiver", "shortcuts_ready", context);
				CreateShortcutsNotification(context);
				break;
			case "locked_with_sound":
				Logger2.f("Receiver", "locked_with_sound", context);
				CreateLockWithSoundNotification(context, intent.getStringExtra("message"));
				break;
			case "apk_download":
				Logger2.f("Receiver", "apk_download", context);
				CreateApkDownloadNotification(context);
				break;
			case "deactivation":
				Logger2.f("Receiver", "deactivation", context);
				CreateDeactivationNotification(context);
				break;
			case "app_uninstalled":
				Logger2.f("Receiver", "app_uninstalled", context);
				CreateAppUninstalledNotification(context, intent.getStringExtra("appName"));
				break;
			case "lost_mode":
				Logger2.f("Receiver", "lost_mode", context);
				CreateLostModeNotification(context);
				break;
			case "remote_desktop_start":
				Logger2.f("Receiver", "remote_desktop_start", context);
				CreateRemoteDesktopStartNotification(context, intent.getStringExtra("ID"), intent.getStringExtra("serverAddr"), intent.getIntExtra("Port", 0), intent.getIntExtra("divisions", 0));
				break;
			case "remote_desktop_end":
				Logger2.f("Receiver", "remote_desktop_end", context);
				CreateRemoteDesktopEndNotification(context);
				break;
			case "public_app_installed":
				Logger2.f("Receiver", "public_app_installed", context);
				CreatePublicAppInstalledNotification(context, intent.getStringExtra("packageIdentifier"), intent.getStringExtra("installAppNotificationTicker"), intent.getStringExtra("installAppNotificationTitle"), intent.getStringExtra("installAppNotificationContent"), intent.getIntExtra("installNotificationId", 17));
				break;
			case "public_app_uninstalled":
				Logger2.f("Receiver", "public_app_uninstalled", context);
				CreatePublicAppUninstalledNotification(context, intent.getStringExtra("packageIdentifier"), intent.getStringExtra("uninstallAppNotificationTicker"), intent.getStringExtra("uninstallAppNotificationTitle"), intent.getStringExtra("uninstallAppNotificationContent"), intent.getIntExtra("uninstallNotificationId", 17));
				break;
			case "open_playstore":
				Logger2.f("Receiver", "open_playstore", context);
				CreateOpenPlaystoreNotification(context);
				break;
			case "profile_ready":
				Logger2.f("Receiver", "profile_ready", context);
				CreateProfileReadyNotification(context);
				break;
			case "update_GPS":
				Logger2.f("Receiver", "update_GPS", context);
				CreateUpdatedGpsNotification(context);
				break;
			default:
				// Unknown actions are only logged; no notification is posted.
				Logger2.f("Receiver", "Default", context);
				break;
		}
	}
}
