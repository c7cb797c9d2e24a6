package com.google.android.apps.work.dpcsupport;

import android.database.Cursor;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Waits, before Play Services is updated, until the device has checked in: the Play Store serves
 * an unauthenticated update only to a device that Google Services know by its Android ID. The ID
 * is read from the Google Services provider (READ_GSERVICES) every CHECK_INTERVAL_MS until
 * CHECKIN_TIMEOUT_MS has passed.
 */
class PlayServicesUpdatePreparer {

    static final Uri GSERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");
    static final long CHECKIN_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
    static final long CHECK_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);

    private final Context context;
    private final Handler backgroundHandler;
    private ProvisioningCallback callback;
    private long deadline;

    PlayServicesUpdatePreparer(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
    }

    void prepare(ProvisioningCallback callback) {
        this.callback = callback;
        deadline = SystemClock.uptimeMillis() + CHECKIN_TIMEOUT_MS;
        checkAndroidId();
    }

    private void checkAndroidId() {
        if (readAndroidId() != 0) {
            Log.i("dpcsupport", "Device has checked in.");
            callback.onSuccess();
        } else if (SystemClock.uptimeMillis() >= deadline) {
            Log.e("dpcsupport", "Timed out waiting for checkin.");
            callback.onFailure(ProvisioningCallback.ProvisioningError.CHECKIN_TIMEOUT);
        } else {
            backgroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAndroidId();
                }
            }, CHECK_INTERVAL_MS);
        }
    }

    /**
     * 0 when the provider is missing or holds no ID yet.
     */
    private long readAndroidId() {
        try (Cursor cursor = context.getContentResolver().query(
                GSERVICES_URI, null, null, new String[] {"android_id"}, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 1) {
                return Long.parseLong(cursor.getString(1));
            }
        } catch (RuntimeException e) {
            Log.w("dpcsupport", "Android ID not readable.", e);
        }
        return 0;
    }
}
