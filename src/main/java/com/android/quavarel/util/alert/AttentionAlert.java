package com.android.quavarel.util.alert;

/**
 * An alert that draws the user's attention while something waits for them. A timeout of 0 or
 * less keeps it up until it is dismissed.
 */
public interface AttentionAlert {
    void show(long timeout);

    void dismiss();

    void remove();
}
