package com.android.quavarel.device.utils;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MapStore<ID, VALUE> implements ReadableStore<ID, VALUE> {
    protected Map<ID, VALUE> map = new HashMap<>();

    protected abstract Class<ID> getKeyClass();

    @Override
    public VALUE get(ID id) {
        return map.get(id);
    }

    @Override
    public ID[] getIds() {
        // The key class supplies the runtime array type; order is HashMap iteration order, and an
        // empty map yields a zero-length array.
        ID[] dst = (ID[]) Array.newInstance(getKeyClass(), map.size());
        Iterator<ID> k = map.keySet().iterator();
        int i = 0;
        while (k.hasNext()) {
            dst[i] = k.next();
            i++;
        }
        return dst;
    }

}
