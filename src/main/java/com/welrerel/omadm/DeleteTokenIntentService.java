/*
 * IntentService whose no-argument constructor names its worker thread after the class;
 * onHandleIntent receives each queued intent and takes no action on it.
 */
package com.welrerel.omadm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class DeleteTokenIntentService extends IntentService
{

    private static final String TAG = DeleteTokenIntentService.class.getSimpleName();
    private Context context;


    public DeleteTokenIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
