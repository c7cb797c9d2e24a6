package com.android.quavarel.util.attention;

/**
 * An alert started with no time limit and stopped by its caller.
 */
public interface Attention {
    void startAlert();

    void stopAlert();
}
