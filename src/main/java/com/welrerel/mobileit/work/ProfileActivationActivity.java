package com.welrerel.mobileit.work;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.BaseLayoutActivity;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.omadm.androidforwork.ProvisioningManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

/**
 * Work-profile mode: explains the work profile and starts its provisioning. Once the profile is
 * set up, DeviceAdminReceiver launches the app on the work side, which goes on with activation.
 */
public class ProfileActivationActivity extends BaseLayoutActivity {

    private static final String TAG = ProfileActivationActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activation_layout);
        findViewById(R.id.profile_activation_start).setOnClickListener(view -> {
            if (ProvisioningStateUtil.isProvisioningAllowed(this, DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)) {
                new ProvisioningManager(this).provisionMPForResult();
            } else {
                showError(419);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != ProvisioningManager.REQUEST_PROVISION_MANAGED_PROFILE) {
            return;
        }
        Logger2.logInfo(TAG, "Work profile provisioning result: " + resultCode, this);
        if (resultCode == Activity.RESULT_OK) {
            finish();
        } else {
            showError(429);
        }
    }

    private void showError(int code) {
        Navigation.showErrorActivity(this, ActivationError.getMessage(this, code), 1);
        finish();
    }
}
