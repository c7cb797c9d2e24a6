package com.android.quavarel.device.utils;

/**
 * On/off contract; isEnabled reports the current state.
 */
public interface Enableable {
    void enable();

    boolean isEnabled();

    void disable();
}
