package com.android.quavarel.device.utils;

import android.content.Context;

public abstract class ContextSession implements Session2 {
    protected Context context;
    private boolean active;

    /**
     * Starts active, so the first ensureActive call loads.
     */
    protected ContextSession(Context context) {
        this.context = context;
        active = true;
    }

    @Override
    public final void reset() {
        clearData();
        active = true;
    }

    @Override
    public final void refresh() {
        reset();
        load();
        active = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    protected abstract void clearData();

    protected abstract void load();

    @Override
    public final ContextSession ensureActive() {
        // Loads only while active; after refresh, further calls do nothing until reset reactivates.
        if (active)
            refresh();
        return this;
    }
}
