package com.welrerel.mobileit;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.security.UserPermission;

/**
 * Runs ActivationTask and shows its progress. The task may wait for the in-activation
 * permissions (MessageActivity, request code 3); every outcome of that flow is handed back to it
 * through onPermissionsResult, since it waits with no timeout.
 */
public class LoadingActivity extends BaseLayoutActivity {

    private static final String TAG = LoadingActivity.class.getSimpleName();

    // Set to null by the task when it ends.
    public ActivationTask activationTask;

    private TextView message;
    private ImageView badge;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.logFlow("LoadingActivity entered");
        setContentView(R.layout.loading_layout);
        message = (TextView) findViewById(R.id.loading_message);
        badge = (ImageView) findViewById(R.id.loading_badge);

        // Read by BootCompleteReceiver: an app in the middle of activating is not relaunched.
        setActivationInProgress(true);

        activationTask = new ActivationTask(this);
        // The task waits for the first session, whose own AsyncTask would queue behind it on the
        // serial executor.
        activationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setLoadingMessage(String text) {
        message.setText(text);
    }

    // The badge's second level marks the activation steps, after the server contact.
    public void updateBadgeToActivation() {
        badge.setImageLevel(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger2.logInfo(TAG, "Activity result: " + requestCode + ", " + resultCode, this);
        if (requestCode != UserPermission.RQ_MANDATORY_INACT) {
            return;
        }
        UserPermission userPermission = new UserPermission(this);
        // Nothing is requested when everything is granted already, so no result would come back.
        if (resultCode == RESULT_OK && userPermission.getStatus(requestCode) != UserPermission.GRANTED) {
            userPermission.requestPermissions(requestCode);
        } else {
            answerPermissions(userPermission.getStatus(requestCode));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == UserPermission.RQ_MANDATORY_INACT) {
            answerPermissions(new UserPermission(this).getStatus(requestCode));
        }
    }

    private void answerPermissions(int status) {
        if (activationTask != null) {
            activationTask.onPermissionsResult(status);
        }
    }

    // Activation can't be left halfway.
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        setActivationInProgress(false);
        super.onDestroy();
    }

    private void setActivationInProgress(boolean inProgress) {
        getSharedPreferences("ActivationState", Context.MODE_PRIVATE).edit()
                .putBoolean("ActivationInProgress", inProgress).apply();
    }
}
