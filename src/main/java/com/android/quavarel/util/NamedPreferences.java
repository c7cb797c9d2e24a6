/*
 * Offers typed reads and writes for booleans, floats, ints, longs and strings, plus clear, over a
 * preferences store chosen by name. Every override hands its arguments unchanged to
 * PreferencesHelper and returns its result, so behavior, defaults and storage all come from that
 * parent.
 */
package com.android.quavarel.util;

import android.content.Context;

/**
 * Preferences
 */
public class NamedPreferences extends PreferencesHelper {
    /**
     * The name goes straight to the parent constructor together with the context.
     */
    public NamedPreferences(Context context, String name) {
        super(context, name);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return super.getBoolean(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return super.getFloat(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return super.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return super.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return super.getString(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        super.putBoolean(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        super.putFloat(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        super.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        super.putLong(key, value);
    }

    @Override
    public void putString(String key, String value) {
        super.putString(key, value);
    }

    @Override
    public void clear() {
        // Removal of entries is done entirely by the parent's clear.
        super.clear();
    }
}
