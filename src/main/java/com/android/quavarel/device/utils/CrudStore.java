package com.android.quavarel.device.utils;

/**
 * add returns the index that update and delete then accept.
 */
public interface CrudStore<INDEX, TYPE> {

    INDEX add(TYPE device);

    boolean update(INDEX index, TYPE type);

    boolean delete(INDEX index);

}
