/*
 * Screen shown while the app tries to become device owner and set up the managed Google account
 * environment. It starts an ActivateDeviceOwnerTask in onCreate and displays the text the task
 * publishes. The task calls back into RestartLater and setLoadingMessage, and finishes the
 * activity when it ends. onActivityResult ends the screen early on a RESULT_OK for request code 1
 * by cancelling the task.
 */
package com.welrerel.mobileit.work;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.BaseLayoutActivity;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class ActivateDeviceOwnerActivity extends BaseLayoutActivity {

    private static final String TAG = ActivateDeviceOwnerActivity.class.getSimpleName();
    /**
     * Kept so onActivityResult can cancel the running task.
     */
    private ActivateDeviceOwnerTask afwInitTask;
    private Context context;
    private TextView progressTextView;


   /**
    * Called by the task on its -100 result. Sends the app to the background, shows the home
    * screen, gives ProvisioningStateUtil.LaunchDPCAfterDelay a 15000 ms delay, then closes this
    * screen.
    */
   public void RestartLater() {
        Logger2.trace(TAG, "We got clicked ok", context);
        moveTaskToBack(true);
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        ProvisioningStateUtil.LaunchDPCAfterDelay(context, 15000);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.log("ActivityResult in activateDeviceOwnerActivity");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            Logger2.log("Request code is 1");
            if (resultCode == RESULT_OK) {
                Logger2.log("Device owner task Result OK");
                Logger2.info(TAG, "afw: device owner provisioning completed, handing back control to SUW", context);
                if (afwInitTask != null) {
                    Logger2.log("Canceling task since it is not null");
                    afwInitTask.cancel(true);
                }
                finish();
            } else {
                // Any result other than RESULT_OK is reported as a false provisioning result
                // through EventsBroadcaster.
                Logger2.trace(TAG, "afw: Provisioning device owner interrupted!", context);
                EventsBroadcaster.broadcastAdminProvisioned(context, false);
            }
        } else {
            Logger2.log("Request code is not 1");
        }
    }

    /**
     * Back does nothing, so the user cannot leave while the task is running.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Logger2.log("ActivateDeviceOwnerActivity onCreate");
        // Disk and network access on the main thread is logged, not blocked; setting it before
        // super.onCreate covers the whole creation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.afw_init_layout);

        // The task can wait for minutes, so the screen is kept on meanwhile.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger2.log("Keeping Screen On");
        // context and progressTextView must be set before the task starts, because RestartLater
        // and setLoadingMessage use them.
        this.context = this;
        progressTextView = findViewById(R.id.message);
        Logger2.log("Calling RunAFWInitTask");
        runAfwInitTask();
    }

    public void runAfwInitTask() {
        Logger2.log("This will start ActivateDeviceOwnerTask");
        afwInitTask = new ActivateDeviceOwnerTask(this);
        // Uses the thread pool executor so this task does not queue behind other AsyncTasks on the
        // default serial executor.
        afwInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reached through the task's onProgressUpdate, so it runs on the main thread.
     */
    public void setLoadingMessage(String loadingMessage) {
        Logger2.log("Setting loading message to: " + loadingMessage);
        progressTextView.setText(loadingMessage);
    }
}
