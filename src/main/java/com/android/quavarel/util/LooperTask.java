package com.android.quavarel.util;

import android.os.Looper;

public abstract class LooperTask<E> implements Timing.Interruptible {
    private Thread worker;
    private E result;

    protected abstract void doWork();

    @Override
    public boolean shouldContinue(int elapsed) {
        // Waiting ends once a non-null result is set, so a null result can never signal
        // completion.
        return result == null;
    }

    public void cancel() {
        if (this.worker != null) {
            this.worker.interrupt();
            this.worker = null;
        }
    }

    public E getResult() {
        return this.result;
    }

    protected void onFinished() {
    }

    protected void setResult(E result) {
        this.result = result;
    }

    /**
     * doWork runs on a new thread with its own Looper, and Looper.loop() keeps that thread alive
     * after this returns. worker is the calling thread, so cancel() interrupts the waiter, not the
     * looper thread.
     */
    public E runAndWait(long timeout, long sleep) {
        new Thread() {
            public void run() {
                Looper.prepare();
                doWork();
                Looper.loop();
            }
        }.start();
        this.worker = Thread.currentThread();
        boolean interrupted = !Timing.waitWhile(timeout, sleep, this);
        Logger2.LogPrinter.printlnString("interrupted: " + interrupted);
        // onFinished runs whether or not a result arrived, and the returned result may still be
        // null.
        this.onFinished();
        return this.result;
    }
}
