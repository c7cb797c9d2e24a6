package com.android.quavarel.device.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.quavarel.util.CallbackWaiter;
import com.android.quavarel.util.IntentFactory;
import com.android.quavarel.util.Logger2;

import java.io.File;

/**
 * Hands an APK to the platform installer and reports the user's answer to the thread that waits in
 * installApplication: TRUE installed, FALSE refused or no answer within the timeout, null when the
 * installer could not be asked. The waiting thread must not be the main thread.
 */
public class InstallApplicationActivity extends Activity {

    private static final String TAG = InstallApplicationActivity.class.getSimpleName();
    static final String EXTRA_TARGET = "target";

    private static CallbackWaiter waiter;
    private static Boolean answer;

    public static Boolean installApplication(Context context, File apk, long timeout) {
        return ask(context, InstallApplicationActivity.class, apk.getAbsolutePath(), timeout);
    }

    static synchronized Boolean ask(Context context, Class<? extends Activity> activity, String target, long timeout) {
        waiter = new CallbackWaiter();
        answer = false;
        try {
            context.startActivity(new Intent(context, activity).putExtra(EXTRA_TARGET, target)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Logger2.logException(e);
            return null;
        }
        waiter.awaitTimeout(timeout);
        return answer;
    }

    protected Intent installerIntent(String target) {
        return IntentFactory.createInstallIntent(this, new File(target), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        try {
            startActivityForResult(installerIntent(getIntent().getStringExtra(EXTRA_TARGET))
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true), 1);
        } catch (Exception e) {
            Logger2.error(TAG, "installer not started: " + e);
            answer = null;
            waiter.clearCallback();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        answer = resultCode == RESULT_OK;
        waiter.clearCallback();
        finish();
    }
}
