package com.android.quavarel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one SharedPreferences file. Every put commits synchronously at once.
 */
public class PreferencesHelper {

	protected final Context context;
	private final SharedPreferences.Editor editor;
	private final SharedPreferences preferences;

	public PreferencesHelper(Context context, String preferenceName) {
		SharedPreferences.Editor tmpEditor = null;
		SharedPreferences tmpPreferences = null;
		try {
			// Mode 0 is MODE_PRIVATE.
			tmpPreferences = context.getSharedPreferences(preferenceName, 0);
			tmpEditor = tmpPreferences.edit();
		} catch (Exception ex) {
			// After a failure both fields stay null, so every later call throws
			// NullPointerException.
			tmpPreferences = null;
		}
		this.editor = tmpEditor;
		this.preferences = tmpPreferences;
		this.context = context;
	}

	protected void clear() {
		// Removes every key in this preferences file.
		editor.clear();
		editor.commit();
	}

	protected boolean getBoolean(String key, boolean defaultValue) {
		return this.preferences.getBoolean(key, defaultValue);
	}

	protected float getFloat(String key, float defaultValue) {
		return this.preferences.getFloat(key, defaultValue);
	}

	protected int getInt(String key, int defaultValue) {
		return this.preferences.getInt(key, defaultValue);
	}

	protected long getLong(String key, long defaultValue) {
		return this.preferences.getLong(key, defaultValue);
	}

	protected String getString(String key, String defaultValue) {
		return this.preferences.getString(key, defaultValue);
	}

	protected void putBoolean(String key, boolean value) {
		this.editor.putBoolean(key, value);
		// The boolean result of commit is ignored.
		this.editor.commit();
	}

	protected void putFloat(String key, float value) {
		this.editor.putFloat(key, value);
		this.editor.commit();
	}

	protected void putInt(String key, int value) {
		this.editor.putInt(key, value);
		this.editor.commit();
	}

	protected void putLong(String key, long value) {
		this.editor.putLong(key, value);
		this.editor.commit();
	}

	protected void putString(String key, String value) {
		this.editor.putString(key, value);
		this.editor.commit();
	}

	@Override
	public String toString() {
		return preferences.getAll().toString();
	}
}
