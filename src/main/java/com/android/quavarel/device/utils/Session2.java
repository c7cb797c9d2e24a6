package com.android.quavarel.device.utils;

/**
 * ContextSession defines how reset, refresh and ensureActive interact for this contract.
 */
public interface Session2 {

    void reset();

    Session2 ensureActive();

    void refresh();

    boolean isActive();
}
