package com.android.quavarel.util;

import android.os.Looper;

public abstract class LooperTask<E> implements SleepUtils.LoopCondition {
    private Thread worker;
    private volatile E result;
    private volatile boolean finished;
    private Looper looper;
    private boolean stopped;

    protected abstract void onStart();

    @Override
    public boolean shouldContinue(int elapsed) {
        // Waiting ends once a non-null result is set or finish() is called; a null result alone
        // can never signal completion.
        return result == null && !finished;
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

    protected void onStop() {
    }

    protected void finish() {
        this.finished = true;
    }

    protected void setResult(E result) {
        this.result = result;
    }

    /**
     * onStart runs on a new thread with its own Looper, and that Looper is quit once waiting ends
     * and onStop has run. worker is the calling thread, so cancel() interrupts the waiter, not the
     * looper thread.
     */
    public E execute(long timeout, long sleep) {
        synchronized (this) {
            this.stopped = false;
            this.looper = null;
        }
        new Thread() {
            public void run() {
                Looper.prepare();
                synchronized (LooperTask.this) {
                    if (stopped) {
                        return;
                    }
                    looper = Looper.myLooper();
                }
                onStart();
                Looper.loop();
            }
        }.start();
        this.worker = Thread.currentThread();
        boolean interrupted = !SleepUtils.sleepSegmented(timeout, sleep, this);
        Logger2.LogPrinter.printlnString("interrupted: " + interrupted);
        // onStop runs whether or not a result arrived, and the returned result may still be
        // null.
        this.onStop();
        synchronized (this) {
            this.stopped = true;
            if (this.looper != null) {
                this.looper.quit();
                this.looper = null;
            }
        }
        return this.result;
    }
}
