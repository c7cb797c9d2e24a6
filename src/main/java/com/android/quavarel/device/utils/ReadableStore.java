package com.android.quavarel.device.utils;

/**
 * Read-only lookup: get fetches one value by ID, getIds lists all IDs.
 */
public interface ReadableStore<ID, TYPE> {
    TYPE get(ID id);

    ID[] getIds();
}
