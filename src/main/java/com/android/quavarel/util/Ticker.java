package com.android.quavarel.util;

public abstract class Ticker {
    /**
     * Within this class, only stop() writes this field, and it always writes false.
     */
    private boolean running;

    public Ticker() {
    }

    public boolean isRunning() {
        return this.running;
    }

    public abstract void tick(long elapsed, long total);

    public void stop() {
        this.running = false;
    }
}
