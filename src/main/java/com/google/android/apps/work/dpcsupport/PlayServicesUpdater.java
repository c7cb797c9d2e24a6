package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.concurrent.TimeUnit;

/**
 * Updates Play Services, retrying failed update attempts until a deadline has passed.
 *
 */
class PlayServicesUpdater {

    /** Timeout to report a failure if update is not complete. */
    @VisibleForTesting
    static final long TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(20, TimeUnit.HOURS);

    /*
     * Period after the start of the update during which failed update attempts are retried.
     */
    @VisibleForTesting
    static final long DEADLINE_WINDOW_MS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

    /**
     * Minimum delay between retries.
     *
     * <p>
     * The number of retries is limited by {@code DEADLINE_WINDOW_MS} value.
     */
    @VisibleForTesting
    static final long RETRY_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    // Listener for reporting updates.
    private ProvisioningCallback callback;

    // Time after which failed attempts are no longer retried.
    private long deadline;

    // Set once success or failure has been reported.
    private boolean finished = false;

    private final Context context;

    private final Handler backgroundHandler;

    PlayServicesUpdater(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
    }

    private void scheduleTimeout() {
        // Retries are limited to two minutes after start, while the 20-hour timer ends the whole
        // update if nothing has finished by then. Both are measured in uptimeMillis, the clock
        // postDelayed uses.
        deadline = SystemClock.uptimeMillis() + DEADLINE_WINDOW_MS;
        backgroundHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        fail(ProvisioningCallback.ProvisioningError.PLAY_SERVICES_UPDATE_TIMEOUT);
                    }
                },
                TIMEOUT_MS);
    }

    /**
     * finished makes the first outcome final, so the timeout firing after success, or a late
     * callback, is dropped.
     */
    private void fail(ProvisioningCallback.ProvisioningError reason) {
        if (finished) {
            return;
        }
        finished = true;
        callback.onFailure(reason);
    }

    /**
     * A failure before the deadline is retried after RETRY_INTERVAL_MS. With a two-minute window
     * and ten seconds between tries, that allows about twelve attempts at most, and fewer when
     * attempts take time themselves.
     */
    private void retryOrFail(ProvisioningCallback.ProvisioningError statusCode) {
        if (finished) {
            return;
        }
        if (SystemClock.uptimeMillis() > deadline) {
            fail(statusCode);
            return;
        }

        Log.i("dpcsupport", "Retrying Play Services update.");
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attemptUpdate();
            }
        }, RETRY_INTERVAL_MS);
    }

    private void succeed() {
        if (finished) {
            return;
        }
        Log.i("dpcsupport", "Play services successfully updated.");
        finished = true;
        callback.onSuccess();
    }

    @WorkerThread
    private void attemptUpdate() {
        // A new package updater for each attempt, so each retry has its own session list and
        // timers.
        PlayServicesPackageUpdater packageUpdater = new PlayServicesPackageUpdater(context,
                backgroundHandler);
        ProvisioningCallback packageUpdateCallback = new ProvisioningCallback() {
            @Override
            public void onFailure(ProvisioningCallback.ProvisioningError statusCode) {
                retryOrFail(statusCode);
            }

            @Override
            public void onProgressChange(float progress) {
                callback.onProgressChange(progress);
            }

            @Override
            public void onSuccess() {
                succeed();
            }
        };
        packageUpdater.start(packageUpdateCallback);
    }

    @WorkerThread
    void start(ProvisioningCallback callback) {
        this.callback = callback;
        scheduleTimeout();
        attemptUpdate();
    }
}
