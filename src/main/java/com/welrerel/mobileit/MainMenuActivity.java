package com.welrerel.mobileit;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.mobileit.utils.OrangeTrustBadge;
import com.welrerel.mobileit.utils.PostActPermController;
import com.welrerel.mobileit.utils.WarningMessages;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.activation.ActivationUtils;

/**
 * The home screen of an activated device: its state, the password warnings, and the
 * permissions still to grant after activation. Not activated, it hands over to the launcher.
 */
public class MainMenuActivity extends BaseLayoutActivity {

    private PostActPermController postActPermController;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.logFlow("MainMenuActivity entered");
        if (!ActivationUtils.isActivated(this)) {
            Navigation.showActivity(this, ActivationActivity.class);
            finish();
            return;
        }
        setContentView(R.layout.main_menu_layout);
        ((TextView) findViewById(R.id.menu_license)).setText(
                getString(R.string.menu_license, new ActivationPreferences(this).getMsisdn()));

        // Registers the receivers of an activated device; at boot, BootCompleteReceiver starts it.
        ContextCompat.startForegroundService(this, new Intent(this, BackgroundBroadcastService.class));

        postActPermController = new PostActPermController(this);
        handleExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleExtras(intent);
    }

    // Extras of the missing-permissions notification: its "details" action and its tap.
    private void handleExtras(Intent intent) {
        if (intent.hasExtra("NOTIFICATION_ID")) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(intent.getStringExtra("NOTIFICATION_TAG"), intent.getIntExtra("NOTIFICATION_ID", 0));
        }
        if (intent.getBooleanExtra("ShowLocationPermission", false)) {
            postActPermController.showAuthorizationMessage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (postActPermController == null) {
            return;
        }
        WarningMessages.updateLayout(this, R.id.warning_notices);
        postActPermController.onResume();
    }

    @Override
    protected void onPause() {
        if (postActPermController != null) {
            postActPermController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (postActPermController != null) {
            postActPermController.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        postActPermController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        postActPermController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.menu_trust_badge).setVisible(getResources().getBoolean(R.bool.feature_flag_is_orange_flavor));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            Navigation.showActivity(this, AboutActivity.class);
            return true;
        } else if (item.getItemId() == R.id.menu_trust_badge) {
            OrangeTrustBadge.show(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
