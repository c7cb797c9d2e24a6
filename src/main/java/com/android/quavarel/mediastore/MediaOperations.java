package com.android.quavarel.mediastore;

/**
 * Wipes of the user's content.
 */
public interface MediaOperations {
}
