/*
 * Runs one Play Services update attempt. start registers a PackageInstaller session callback and
 * adopts any existing installer sessions for com.google.android.gms. Only if there are none does
 * it bind to the Play Store's package update service and request an update. Session ids collected
 * in sessionIds tie progress and onFinished events to this attempt. Timeouts on backgroundHandler
 * guard the connection (10 s) and, after the request, the appearance of a session (30 s). fail and
 * succeed share the finished flag, so the callback receives at most one terminal result, and the
 * session callback is unregistered at that point.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import play.store.update.service.api.PackageUpdateService;

/**
 * Responsible for starting the Play Services package update session, and
 * listening for result.
 *
 */
class PlayServicesPackageUpdater {

    @VisibleForTesting
    static final String BIND_ACTION = "com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE";

    /**
     * 30 seconds, counted from the update request in onServiceBound.
     */
    @VisibleForTesting
    static final long SESSION_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    /**
     * Sent as true in the request bundle; the reply's KEY_SUCCESS flag is read with a default of
     * false.
     */
    private static final String KEY_UNAUTHENTICATED = "unauthenticated";

    private static final String KEY_SUCCESS = "success";

    private static final long CONNECTION_TIMEOUT_MS =
            TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    private final Context context;

    private final Handler backgroundHandler;

    private final PackageInstaller packageInstaller;

    private ProvisioningCallback callback;

    /**
     * Synchronized because session callbacks on the main looper and runnables on backgroundHandler
     * both read and change it.
     */
    private final List<Integer> sessionIds = Collections.synchronizedList(new ArrayList<Integer>());

    private final PackageInstaller.SessionCallback sessionCallback;

    /**
     * Set in onServiceBound and read by the connection timeout to decide whether to fail.
     */
    private boolean connected = false;

    private boolean finished = false;

    PlayServicesPackageUpdater(Context context, Handler backgroundHandler) {
        this.sessionCallback = new UpdateSessionCallback();
        this.context = context;
        this.backgroundHandler = backgroundHandler;
        this.packageInstaller = context.getPackageManager().getPackageInstaller();
    }

    /**
     * After 10 s without onServiceBound, fails with PLAY_SERVICES_UPDATE_CONNECTION_FAILED; if a
     * result was already reported, fail does nothing.
     */
    private void scheduleConnectionTimeout() {
        backgroundHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            return;
                        }
                        Log.e("dpcsupport", "Timed out while connecting to service.");
                        fail(
                                ProvisioningCallback
                                        .ProvisioningError
                                                .PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
                    }
                },
                CONNECTION_TIMEOUT_MS);
    }

    /**
     * Fails only if no gms session is tracked after 30 s. A session that already finished has been
     * removed, but finished is then set, so the resulting fail call does nothing.
     */
    private void scheduleSessionTimeout() {
        backgroundHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!sessionIds.isEmpty()) {
                            return;
                        }
                        fail(
                                ProvisioningCallback
                                        .ProvisioningError
                                                .PLAY_SERVICES_SESSION_NOT_FOUND);
                    }
                },
                SESSION_TIMEOUT_MS);
    }

    @WorkerThread
    private void onServiceBound(ServiceConnection connection, IBinder binder) {
        PackageUpdateService updateService = PackageUpdateService.Stub.asInterface(binder);
        connected = true;

        // At this point, the connection to the package update server is successful, so stop
        // waiting for a timeout. The service itself should provide signal in case it aborts.
        try {
            Bundle unauthRequest = new Bundle();
            unauthRequest.putBoolean(KEY_UNAUTHENTICATED, true);
            // training is the service's reply bundle, checked for KEY_SUCCESS below.
            Bundle training = updateService.requestUpdate("com.google.android.gms", unauthRequest);
            if (!training.getBoolean(KEY_SUCCESS, false)) {
                Log.e("dpcsupport", "Play services update failed to start.");
                fail(ProvisioningCallback.ProvisioningError.PLAY_SERVICES_UPDATE_FAILED_TO_START);
            }
        } catch (Exception e) {
            Log.e("dpcsupport", "Failure in package update service.", e);
            fail(
                    ProvisioningCallback
                            .ProvisioningError
                            .PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
        } finally {
            context.unbindService(connection);
        }

        // Fail if no update session for Play Services shows up in time.
        scheduleSessionTimeout();
    }

    /**
     * Guarded by finished so that timeouts, a remote failure and session results cannot report
     * twice.
     */
    private void fail(ProvisioningCallback.ProvisioningError reason) {
        if (finished) {
            return;
        }
        finished = true;
        packageInstaller.unregisterSessionCallback(sessionCallback);
        callback.onFailure(reason);
    }

    private void succeed() {
        if (finished) {
            return;
        }
        Log.i("dpcsupport", "Play services successfully updated.");
        finished = true;
        packageInstaller.unregisterSessionCallback(sessionCallback);
        callback.onSuccess();
    }

    /**
     * The session callback is delivered on the main looper. If a gms session already exists, this
     * returns without binding or scheduling any timeout, leaving the outcome to that session's
     * onFinished. A bindService refusal fails at once, and the later connection timeout then finds
     * finished set.
     */
    @WorkerThread
    void start(ProvisioningCallback callback) {
        this.callback = callback;
        packageInstaller.registerSessionCallback(this.sessionCallback, new Handler(Looper.getMainLooper()));
        List<PackageInstaller.SessionInfo> sessions = packageInstaller.getAllSessions();
        for (PackageInstaller.SessionInfo info : sessions) {
            if ("com.google.android.gms".equals(info.getAppPackageName())) {
                sessionIds.add(info.getSessionId());
            }
        }
        if (!this.sessionIds.isEmpty()) {
            return;
        }
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the Play Store's service if it is not already running.
        if (!context.bindService(intent, new UpdateServiceConnection(), Context.BIND_AUTO_CREATE)) {
            Log.e("dpcsupport", "Unable to connect to service");
            fail(ProvisioningCallback.ProvisioningError.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }
        scheduleConnectionTimeout();
    }

    /**
     * onServiceConnected arrives on the main thread, so the work is moved to backgroundHandler
     * before the remote call is made.
     */
    private class UpdateServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service) {
            final ServiceConnection connection = this;
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceBound(connection, service);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A disconnect is only logged; the timeouts and session results decide the outcome.
            Log.e("dpcsupport", "Service has been disconnected");
        }
    }

    /**
     * onCreated adopts gms sessions created after start. getSessionInfo returns null when the
     * session is already gone, and such sessions are ignored.
     */
    private class UpdateSessionCallback extends PackageInstaller.SessionCallback {
        @Override
        public void onCreated(int sessionId) {
            PackageInstaller.SessionInfo sessionInfo = packageInstaller.getSessionInfo(sessionId);
            if (sessionInfo == null) {
                return;
            }

            if ("com.google.android.gms".equals(sessionInfo.getAppPackageName())) {
                sessionIds.add(sessionId);
            }
        }

        @Override
        public void onBadgingChanged(int sessionId) {
        }

        @Override
        public void onActiveChanged(int sessionId, boolean active) {
        }

        /**
         * Progress from tracked sessions is forwarded unscaled in 0..1; the caller maps it into
         * its own range.
         */
        @Override
        public void onProgressChanged(int sessionId, float progress) {
            if (!sessionIds.contains(sessionId)) {
                return;
            }
            Log.i("dpcsupport", new StringBuilder(46).append(
                    "Play services update progress: ").append(progress).toString());
            callback.onProgressChange(progress);
        }

        @Override
        public void onFinished(final int sessionId, final boolean success) {
            // Posted to backgroundHandler so succeed and fail run on the same thread as the
            // timeouts. Untracked ids are ignored, and the first tracked session to finish decides
            // the result.
            backgroundHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!sessionIds.contains(sessionId)) {
                                return;
                            }
                            sessionIds.remove(Integer.valueOf(sessionId));
                            if (success) {
                                succeed();
                            } else {
                                fail(
                                        ProvisioningCallback
                                                .ProvisioningError
                                                        .PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
                            }
                        }
                    });
        }
    }
}
