package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a downloaded Play Store through an install session, which a device owner commits
 * without asking the user, then checks that the installed Play Store carries a Play Store
 * signature.
 */
class PlayStoreInstaller {

    static final String ACTION_INSTALL_COMPLETE =
            "com.google.android.apps.work.dpcsupport.PLAY_STORE_INSTALL_COMPLETE";

    private final Context context;
    private final Handler backgroundHandler;

    PlayStoreInstaller(Context context, ComponentName adminComponent, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
    }

    void install(InputStream inputStream, final ProvisioningCallback callback) {
        final PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.android.vending");
        try (InputStream in = inputStream) {
            int sessionId = packageInstaller.createSession(params);
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                try (OutputStream out = session.openWrite("play_store", 0, -1)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    session.fsync(out);
                }
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        context.unregisterReceiver(this);
                        onInstallComplete(intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE), callback);
                    }
                };
                IntentFilter filter = new IntentFilter(ACTION_INSTALL_COMPLETE);
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(receiver, filter, null, backgroundHandler, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter, null, backgroundHandler);
                }
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId,
                        new Intent(ACTION_INSTALL_COMPLETE).setPackage(context.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                session.commit(pendingIntent.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            Log.e("dpcsupport", "Play Store installation failed.", e);
            callback.onFailure(ProvisioningCallback.ProvisioningError.PLAY_STORE_INSTALL_FAILED);
        }
    }

    private void onInstallComplete(int status, ProvisioningCallback callback) {
        if (status != PackageInstaller.STATUS_SUCCESS) {
            Log.e("dpcsupport", "Play Store installation failed with status " + status);
            callback.onFailure(status == PackageInstaller.STATUS_FAILURE_CONFLICT
                    ? ProvisioningCallback.ProvisioningError.PLAY_STORE_SIGNATURE_MISMATCH
                    : ProvisioningCallback.ProvisioningError.PLAY_STORE_INSTALL_FAILED);
            return;
        }
        try {
            for (Signature signature : context.getPackageManager().getPackageInfo(
                    "com.android.vending", PackageManager.GET_SIGNATURES).signatures) {
                if (signature.equals(PlayStoreSignatures.PRODUCTION)
                        || signature.equals(PlayStoreSignatures.ALTERNATE)) {
                    callback.onSuccess();
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Installed Play Store not found.", e);
        }
        callback.onFailure(ProvisioningCallback.ProvisioningError.PLAY_STORE_SIGNATURE_MISMATCH);
    }
}
