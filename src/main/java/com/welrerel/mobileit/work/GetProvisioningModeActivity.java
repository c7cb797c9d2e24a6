/*
 * Answers the provisioning-mode request by returning RESULT_OK with an intent that selects fully
 * managed device mode, then finishes at once without waiting for user input.
 */
package com.welrerel.mobileit.work;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.R;

public class GetProvisioningModeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set, but the activity finishes within this same onCreate call.
        setContentView(R.layout.activity_get_provisioning_mode);
        Logger2.log("GetProvisioningModeActivity","More than 12", this);
        Intent resultIntent = new Intent();
        // Always ask for a fully managed device
        resultIntent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

}
