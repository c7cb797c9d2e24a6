/*
 * Runs each submitted Runnable on a new HandlerThread named after the runnable's class. quitSafely
 * is called right after posting, which still lets the already-posted runnable run before the
 * looper exits. A null runnable throws NullPointerException.
 */
package com.google.android.apps.work.dpcsupport;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * An implementation of {@link Executor} based on {@link HandlerThread}.
 */
class HandlerThreadExecutor implements Executor {

    @Override
    public void execute(Runnable runnable)
            throws NullPointerException, RejectedExecutionException {
        if (runnable == null) {
            throw new NullPointerException("Runnable cannot be null");
        }
        HandlerThread handlerThread = new HandlerThread(runnable.getClass().getName());
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(runnable);
        handlerThread.quitSafely();
    }
}
