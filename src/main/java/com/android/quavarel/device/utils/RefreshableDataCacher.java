package com.android.quavarel.device.utils;

import android.content.Context;

import java.util.Map;

public abstract class RefreshableDataCacher<ID, VALUE> extends ContextSession implements ReadableStore<ID, VALUE> {
    private MapStore<ID, VALUE> store = new MapStore<ID, VALUE>() {
        @Override
        protected Class<ID> getKeyClass() {
            return RefreshableDataCacher.this.getKeyClass();
        }
    };

    /**
     * Same map instance the store reads, so clearing or filling values is what get and getIds see;
     * store is declared first so it exists here.
     */
    protected final Map<ID, VALUE> values = store.map;


    protected RefreshableDataCacher(Context context) {
        super(context);
    }

    @Override
    public VALUE get(ID id) {
        return store.get(id);
    }

    @Override
    public ID[] getIds() {
        return store.getIds();
    }

    @Override
    protected void clearData() {
        values.clear();
    }

    @Override
    protected abstract void load();

    protected abstract Class<ID> getKeyClass();

}
