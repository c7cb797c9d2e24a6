package com.android.quavarel.util;

/**
 * Use this class as a synchronization object, if a thread needs to wait for
 * a callback.
 */

public class CallbackWaiter {

    private Runnable callback;
    private Thread thread;

    public CallbackWaiter() {
        this(Thread.currentThread());
    }

    public CallbackWaiter(Thread thread) {
        this.thread = thread;
    }

    /**
     * A timeout of 0 means Object.wait with no limit, so only an interrupt ends the wait.
     */
    public void await() {
        awaitTimeout(0);
    }

    public void awaitTimeout(long timeout) {
        try {
            // Waiting on the thread object and waking it by interrupt means a setCallback made
            // before await leaves the interrupt flag set, so the wait returns at once.
            synchronized (thread) {
                thread.wait(timeout);
            }
        } catch (InterruptedException e) {
            // an interrupt is the wake-up signal from setCallback
        }
        // Reading the field once keeps the null check and the run on the same value. The callback
        // runs on the waiting thread.
        Runnable callback = this.callback;
        if (callback != null)
            callback.run();
    }

    public void clearCallback() {
        setCallback(null);
    }

    public void setCallback(Runnable callbackRun) {
        this.callback = callbackRun;
        thread.interrupt();
    }

}
