package com.android.quavarel.device.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.quavarel.util.Logger2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks the user to make a component a device admin: the system's add-device-admin screen is
 * started for a result, and requestDeviceAdmin blocks its caller until the answer or the timeout.
 */
public class AskAdminActivity extends Activity {
    private static final String TAG = "AskAdminActivity";
    private static final String EXTRA_ADMIN = "admin";
    private static final int REQUEST_ADMIN = 1;

    private static CountDownLatch answered;
    private static Boolean result;
    private static AskAdminActivity asking;

    /**
     * Not to be called on the main thread.
     * @return TRUE when the user made the component admin, FALSE when refused or not answered
     * within the timeout (ms), null when the request could not be made.
     */
    public static Boolean requestDeviceAdmin(Context context, ComponentName admin, long timeout) {
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (AskAdminActivity.class) {
            answered = latch;
            result = null;
        }
        try {
            context.startActivity(new Intent(context, AskAdminActivity.class)
                    .putExtra(EXTRA_ADMIN, admin).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                Logger2.log(TAG, "No answer within " + timeout + " ms");
                AskAdminActivity shown = asking;
                if (shown != null) {
                    shown.runOnUiThread(() -> {
                        shown.finishActivity(REQUEST_ADMIN);
                        shown.finish();
                    });
                }
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            Logger2.logError(e);
            return null;
        }
        return result;
    }

    private static synchronized void answer(Boolean answer) {
        result = answer;
        if (answered != null) {
            answered.countDown();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        asking = this;
        Intent request = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        (ComponentName) getIntent().getParcelableExtra(EXTRA_ADMIN));
        try {
            startActivityForResult(request, REQUEST_ADMIN);
        } catch (Exception e) {
            Logger2.logError(e);
            answer(null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADMIN) {
            answer(resultCode == RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (asking == this) {
            asking = null;
        }
        super.onDestroy();
    }
}
