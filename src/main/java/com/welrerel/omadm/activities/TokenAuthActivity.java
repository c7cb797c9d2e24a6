/*
 * onCreate creates the ResetPasswordManager, then asks the keyguard for a confirm-credential
 * intent and starts it for a result, or finishes at once when no intent comes back.
 * onActivityResult maps the answer to a token status, 200 for accepted or 401 for rejected,
 * cancels the token notification by its tag and id, and finishes. The manager must exist before
 * the result arrives, and the order in onCreate ensures this.
 */
package com.welrerel.omadm.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.R;
import com.welrerel.omadm.androidforwork.ResetPasswordManager;
import com.welrerel.omadm.omatree.Constants;

/**
 * Shows the device credential confirmation screen when the user responds to
 * the reset password token notification, and applies the token status
 * according to the user's answer.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class TokenAuthActivity extends Activity {
	
	private final String TAG = TokenAuthActivity.class.getSimpleName(); 
	private ResetPasswordManager resetPasswordManager;
	/**
	 * Request code matched in onActivityResult to tell this credential check apart from other
	 * results.
	 */
	private int REQUEST_CONFIRM_CREDENTIAL = 0;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger2.debug(TAG, "User Answered: " + resultCode +" (ok: -1), requestCode: "+requestCode, TokenAuthActivity.this );
		Logger2.info("AuthLOCK", "returned from where the notif takes u", this);
		if (requestCode == REQUEST_CONFIRM_CREDENTIAL) {
			
			
			// RESULT_OK means the credential was confirmed. Two checks follow: without the secure
			// lock screen feature the token is accepted outright, and with an active reset token
			// it is accepted; both checks can set 200.
			if (resultCode == RESULT_OK) {
				PackageManager pm = getPackageManager();
				Logger2.info("AuthLock", "Has feature?: " + pm.hasSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN), this);
				// The user was authenticated
				if(!pm.hasSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN)) {
					resetPasswordManager.setTokenStatus(200); // TOKEN ACCEPTED!
				}
				if(resetPasswordManager.isResetPasswordTokenActive()) {
					Logger2.info("AuthLOCK", "User accepted", this);
					resetPasswordManager.setTokenStatus(200); // TOKEN ACCEPTED!
				}
			}
			else {
				// Any other result, such as the user backing out, rejects the token.
				Logger2.info("AuthLOCK", "User rejected", this);
				resetPasswordManager.setTokenStatus(401); // TOKEN REJECTED!
			}
			Logger2.info("AuthLOCK", "Dismissing notif", this);
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The tag and id together identify which notification to remove.
			manager.cancel("ResetPasswordManager", Constants.NotificationIds.NOTIF_ACTIVATE_TOKEN);	
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_token_auth);
		
		Logger2.info("AuthLOCK", "Notif clicked, on create TokenAuthActivity", this);
		resetPasswordManager = new ResetPasswordManager(this);
		KeyguardManager keyguardManager =
				(KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// We pass in the strings we want to be displayed in our screen.
		Intent intent =
				keyguardManager.createConfirmDeviceCredentialIntent(
						getString(R.string.screen_activtoken_title),
						getString(R.string.screen_activtoken_message));
		// The keyguard returns a null intent when the device has no secure lock; the activity then
		// finishes without changing the token status.
		if (intent != null) {
			Logger2.info("AuthLOCK", "Starting activity from ANDROID AUTH STUFF, WE gave it strings", this);
			startActivityForResult(intent, REQUEST_CONFIRM_CREDENTIAL);
		} else {
			Logger2.info("AuthLOCK", "Intent is null somehow, removing black screen", this);
			finish();
		}

	}
	
}
