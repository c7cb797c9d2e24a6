package com.android.quavarel.mediastore;

/**
 * Wipes of the user's content. Each returns whether it ran without error.
 */
public interface MediaOperations {
    boolean wipeCalendar();

    boolean wipeContacts();

    boolean wipeMMCDocuments();
}
