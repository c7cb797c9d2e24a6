package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the Play Store package with DownloadManager, without a notification. The address is
 * a setting of the app: the default shared preference PREF_DOWNLOAD_URL.
 */
class PlayStoreDownloader {

    static final String PREF_DOWNLOAD_URL = "play_store_download_url";
    static final long TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
    static final long POLL_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);

    interface DownloadListener {
        void onFailure(ProvisioningCallback.ProvisioningError reason);

        void onProgressChange(float progress);

        void onDownloadComplete(InputStream inputStream);
    }

    private final Context context;
    private final Handler backgroundHandler;
    private final DownloadManager downloadManager;

    PlayStoreDownloader(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    void download(DownloadListener listener) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DOWNLOAD_URL, null);
        if (url == null || url.isEmpty()) {
            Log.e("dpcsupport", "No Play Store download address set.");
            listener.onFailure(ProvisioningCallback.ProvisioningError.PLAY_STORE_DOWNLOAD_FAILED);
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        long downloadId = downloadManager.enqueue(request);
        poll(downloadId, SystemClock.uptimeMillis() + TIMEOUT_MS, listener);
    }

    private void poll(final long downloadId, final long deadline, final DownloadListener listener) {
        int status = DownloadManager.STATUS_FAILED;
        long done = 0;
        long total = -1;
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            }
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            try {
                listener.onDownloadComplete(new ParcelFileDescriptor.AutoCloseInputStream(
                        downloadManager.openDownloadedFile(downloadId)));
            } catch (FileNotFoundException e) {
                Log.e("dpcsupport", "Downloaded Play Store not found.", e);
                listener.onFailure(ProvisioningCallback.ProvisioningError.PLAY_STORE_DOWNLOAD_FAILED);
            }
        } else if (status == DownloadManager.STATUS_FAILED) {
            Log.e("dpcsupport", "Play Store download failed.");
            listener.onFailure(ProvisioningCallback.ProvisioningError.PLAY_STORE_DOWNLOAD_FAILED);
        } else if (SystemClock.uptimeMillis() > deadline) {
            downloadManager.remove(downloadId);
            listener.onFailure(ProvisioningCallback.ProvisioningError.PLAY_STORE_DOWNLOAD_TIMEOUT);
        } else {
            if (total > 0) {
                listener.onProgressChange((float) done / total);
            }
            backgroundHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    poll(downloadId, deadline, listener);
                }
            }, POLL_INTERVAL_MS);
        }
    }
}
