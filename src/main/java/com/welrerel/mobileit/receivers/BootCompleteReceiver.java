/*
 * Handles the device boot broadcasts. On a locked (direct) boot of a device-owner device, it only
 * schedules a delayed server connection. Otherwise it branches on the stored activation state. An
 * activated app restores lost mode, starts the scheduler and the background broadcast service, and
 * on Android O and later may activate a reset-password token. An app that is not activated, is not
 * a profile owner and is not in "WORK" activation mode is brought to the foreground so the user
 * can activate it. Any exception ends the whole method in the catch block.
 */
package com.welrerel.mobileit.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.DirectBootAwareCall;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.androidforwork.LostModeManager;
import com.welrerel.omadm.androidforwork.ResetPasswordManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class BootCompleteReceiver extends BroadcastReceiver
{
	private static final String TAG = BootCompleteReceiver.class.getSimpleName();
	Context directBootAwareContext;
	
	
	@Override
	public void onReceive(
			final Context context,
			final Intent intent)
	{
		try {
			Logger2.e(TAG, "BootCompleteReceiver action: " + intent.getAction());

			String action = intent.getAction();

			// Only the device-owner plus LOCKED_BOOT_COMPLETED case takes the early path. A locked
			// boot on a device that is not device owner falls through to the activation checks
			// below, like any other action.
			if (ProvisioningStateUtil.isDPCDeviceOwner(context) && action != null && action.equals("android.intent.action.LOCKED_BOOT_COMPLETED")) {
				Logger2.e(TAG, "Locked boot message received");

				// The Runnable is posted to the main looper with a 30000 ms delay, so onReceive
				// returns at once and the connect runs later on the main thread.
				new Handler(Looper.getMainLooper()).postDelayed(
						() -> {
							DirectBootAwareCall.DirectBootConnect(context);
							Logger2.e(TAG, "Connecting to server now!");
						},
						30000);

				Logger2.e(TAG, "Connecting to server in 60 seconds");
				Logger2.e(TAG, "Returning boot complete");

				return;
			}

			Logger2.d(TAG, "Boot completed!", context);
			// if the app received an activation code and activated
			if (new ActivationPreferences(context).getAppActivationStatus()) {
				// activate and start all the scheduled tasks
				Logger2.f(TAG, "Restoring LostMode Notifications...", context);
                LostModeManager lostModeManager = new LostModeManager(context);

                // Calls setLostMode(true) again only when the stored state already says lost mode,
                // re-applying that state after the reboot.
                if (lostModeManager.getLostMode())
                    lostModeManager.setLostMode(true);

                Scheduler mScheduler = Scheduler.getInstance(context);
				Logger2.d(TAG, "Running scheduler...", context);
				mScheduler.startScheduler(context);	
				// start the BackgroundBroadcastService
				Logger2.d(TAG, "Starting BGBC", context);
				context.startService(new Intent(context, BackgroundBroadcastService.class));
				Logger2.d(TAG, "Started BGBC", context);					
                
				// ResetPasswordManager is only touched on API 26 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					ResetPasswordManager resetPasswordManager = new ResetPasswordManager(context);
					int tokenStatus = resetPasswordManager.getTokenStatus();
					Logger2.d(TAG, "Token Status: " + tokenStatus, context);

					// Only a status equal to 212 triggers activatePasswordToken; any other value
					// is just logged.
					if (tokenStatus == 212) {
						resetPasswordManager.activatePasswordToken(context);
					}
				}

			} else
				if(!ProvisioningStateUtil.isProfileOwner(context) && !new ActivationPreferences(context).getAppActivationMode().equals("WORK"))
				{	// not activated yet: launch the app so it can be activated
					// A null activation mode would throw in the condition above and end in the
					// catch block.
					Logger2.f(TAG, "Launching app cuz not activated: " + intent.getAction(), context);
					SharedPreferences prefs = context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
					// The default of 0 means "never launched". With 0 the value is always older
					// than now minus 40000 ms, so the first branch is taken and the app is
					// launched. Example: a launch 10 s ago skips the first branch, and then either
					// flag being true returns without launching.
					long lastLaunchTime = prefs.getLong("LastLaunchTime", 0);
					if (lastLaunchTime < (System.currentTimeMillis() -  40 * 1000))
					{
						Logger2.f(TAG, "The app was last launched longer than 40 seconds ago. We probably rebooted and the user did not open the app yet", context);
					}
					else if (prefs.getBoolean("ActivationInProgress", false) || prefs.getBoolean("DoNotAutoLaunch", false))
					{
						Logger2.f(TAG, "Never mind, we are already opened", context);
						return;
					}
					// Both the "older than 40 s" branch and the no-flags case reach this launch.
					// The package manager's launch intent carries FLAG_ACTIVITY_NEW_TASK, which
					// starting from a receiver context needs.
					Intent activityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					context.startActivity(activityIntent);
				}				
		}catch (Exception ex) {
			// The exception itself is not passed to the logger, so only this fixed message is
			// recorded.
			Logger2.e(TAG, "Got YOU EXCEPTION!");
		}
	}
}
