package com.android.quavarel.util;

/**
 * Holds the form of an alert that is started with a timeout and stopped by its caller.
 */
public interface Attention {
    interface Alert {
        void start(long timeout);

        void stop();
    }
}
