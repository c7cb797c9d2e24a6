package com.welrerel.omadm.activities.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.android.quavarel.util.SleepUtils;
import com.welrerel.omadm.R;

import java.util.Random;

/**
 * Notification Object Handler.
 */
public class NotificationHandler {

	/**
	 * StatusBar no flag settings.
	 */
	public static final int DEFAULTS_NONE = -1;

	/**
	 * Stop notification flag.
	 */
	private boolean stopped;

	/**
	 * Service object.
	 */
	private Service service;

	/**
	 * Default constructor.
	 * 
	 * @param service
	 *            the Service object that creates the notification.
	 * @param notification
	 *            the Notification object
	 * @param id
	 *            the int id of this notification.
	 */
	public NotificationHandler(Service service, Notification notification,
			int id) {
		this.service = service;
		this.notification = notification;
		this.id = id;
		this.stopped = false;
	}

	/** Lock object. */
	private static final Object lock = new Object();

	/** Time to sleep after updating. */
	private static final long SLEEP_TIME = 2000L;

	/** Notification object. */
	private Notification notification;

	/** Notification Id. */
	private int id;

	/**
	 * Checks if a given flag bit is set in a given integer.
	 * 
	 * @param flag
	 *            represents a flag value
	 * @param bit
	 *            the flag bit to check
	 */
	private boolean bitValueOf(int flag, int bit) {
		// Example: flags 0x12 with bit 0x10 gives true, and with bit 0x01 gives false.
		return (flag & bit) != 0;
	}

	/** Flickers a notification in the status bar. */
	public static void showTickerFlicker(Context c,
			final Notification notification) {
		// Posts the notification under a random id in [0, Integer.MAX_VALUE), then cancels it two
		// seconds later. The wait runs on a new thread so the caller is not blocked.
		final NotificationManager nManager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final int id = new Random().nextInt(Integer.MAX_VALUE);
		Thread t = new Thread() {
			public void run() {
				nManager.notify(id, notification);
				SleepUtils.sleepLoop(2000L);
				nManager.cancel(id);
			}
		};
		t.start();
	}

	/**
	 * Posts the notification in the foreground unless stopped.
	 * 
	 * @param delay
	 *            the time to sleep after posting the notification
	 */
	private void updateNotification(long delay) {
		// The stopped check, the post and the sleep all happen under the lock. So
		// closeNotification cannot slip in between them, and successive updates are spaced by at
		// least delay milliseconds.
		synchronized (lock) {
			if (!stopped) {
				service.startForeground(id, notification);
				SleepUtils.sleepLoop(delay);
			}
		}
	}

	/**
	 * Closes a notification.
	 */
	public void closeNotification() {
		synchronized (lock) {
			// Set before stopForeground so any later update sees it and skips reposting the
			// notification.
			this.stopped = true;
			service.stopForeground(true);
		}
	}

	/**
	 * Updates the notification's icon.
	 * 
	 * @param iconLevel
	 *            the icon level of the notification's icon
	 * @see android.app.Notification#iconLevel
	 */
	public void updateNotificationIcon(int iconLevel) {
		// Changes the current notification in place and reposts it with only a 1 ms pause.
		notification.iconLevel = iconLevel;
		updateNotification(1);
	}

	/**
	 * Updates the notification's text. The text will be changed for the three
	 * methods supported for Status Bar notification message showing.
	 * 
	 * @param title
	 *            the new title of the notification
	 * @param text
	 *            the new text of the notification
	 * @param subText
	 *            the new subtext of the notification
	 */
	public void updateNotificationText(String title, String text,
			String subText) {
		// Keeps whatever defaults the current notification already has.
		updateNotificationText(title, text, subText, notification.defaults);
	}

	/**
	 * Updates the notification's text. The text will be changed for the three
	 * methods supported for Status Bar notification message showing.
	 * 
	 * @param title
	 *            the new title of the notification
	 * @param text
	 *            the new text of the notification
	 * @param subText
	 *            the new subtext of the notification
	 * @param defaults
	 *            the choice of ring tone, vibrate, light, etc.
	 */
	public void updateNotificationText(String title, String text,
			String subText, int defaults) {
		// Rebuilds the notification from scratch. Only icon, icon level, content intent and the
		// three flags below carry over; other fields of the previous notification are dropped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(service,
				service.getString(R.string.channel_default_id));
		builder.setTicker(title);
		builder.setContentTitle(text);
		builder.setContentText(subText);
		builder.setSmallIcon(notification.icon, notification.iconLevel);
		builder.setContentIntent(notification.contentIntent);
		// DEFAULTS_NONE is -1, which equals Notification.DEFAULT_ALL. So DEFAULT_ALL passed here
		// is treated as "leave defaults unset".
		if (defaults != DEFAULTS_NONE) {
			builder.setDefaults(defaults);
		}
		// Translates the old flag bits back into builder settings so they survive the rebuild.
		builder.setAutoCancel(
				bitValueOf(notification.flags,
						NotificationCompat.FLAG_AUTO_CANCEL));
		builder.setOngoing(bitValueOf(notification.flags,
				NotificationCompat.FLAG_ONGOING_EVENT));
		builder.setOnlyAlertOnce(bitValueOf(notification.flags,
				NotificationCompat.FLAG_ONLY_ALERT_ONCE));
		builder.setWhen(System.currentTimeMillis());
		notification = builder.build();
		// Holds the shared lock for 2000 ms after posting.
		updateNotification(SLEEP_TIME);
	}

	/**
	 * Updates the notification's text.
	 *
	 * @param title
	 *            the new title of the notification
	 * @param text
	 *            the new text of the notification
	 * @param subText
	 *            the new subtext of the notification
	 * @param defaults
	 *            the choice of ring tone, vibrate, light, etc.
	 */
	public void updateNotificationTextSilently(String title, String text,
			String subText, int defaults, Context context) {
		// Uses its own low-importance channel instead of channel_default_id. The context argument
		// is used only to reach the NotificationManager.
		NotificationCompat.Builder builder = null;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26. Creating a channel that already exists leaves its
		// importance as first created.
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String NOTIFICATION_CHANNEL_ID = "my_channel_02";
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Sessions", NotificationManager.IMPORTANCE_LOW);
			mNotificationManager.createNotificationChannel(notificationChannel);
			builder = new NotificationCompat.Builder(service,
					NOTIFICATION_CHANNEL_ID);
		}else{
			builder = new NotificationCompat.Builder(service,
					"my_channel_02");
		}

		builder.setTicker(title);
		builder.setContentTitle(text);
		builder.setContentText(subText);
		builder.setSmallIcon(notification.icon, notification.iconLevel);
		builder.setContentIntent(notification.contentIntent);
		if (defaults != DEFAULTS_NONE) {
			builder.setDefaults(defaults);
		}
		// Priority affects only devices below API 26; newer ones take the channel importance.
		builder.setPriority( NotificationCompat.PRIORITY_LOW);
		builder.setAutoCancel(
				bitValueOf(notification.flags,
						NotificationCompat.FLAG_AUTO_CANCEL));
		builder.setOngoing(bitValueOf(notification.flags,
				NotificationCompat.FLAG_ONGOING_EVENT));
		builder.setOnlyAlertOnce(bitValueOf(notification.flags,
				NotificationCompat.FLAG_ONLY_ALERT_ONCE));
		builder.setWhen(System.currentTimeMillis());
		notification = builder.build();
		updateNotification(SLEEP_TIME);
	}
}
