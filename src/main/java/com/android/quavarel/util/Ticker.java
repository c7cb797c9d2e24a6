package com.android.quavarel.util;

public abstract class Ticker {
    /**
     * A ticker runs from its creation until stop().
     */
    private boolean running = true;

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
