/*
 * Implements PreferenceStore on top of java.util.prefs.Preferences by passing each load and store
 * straight to the wrapped node.
 */
package com.cybemex.util.ui;

import com.cybemex.util.PreferenceStore;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class PreferencesStore implements PreferenceStore {
	private Preferences prefs;
	public PreferencesStore(Preferences p) {
		prefs = p;
	}
	@Override
	public final int loadInt(String key, int defaultval) {
		return prefs.getInt(key, defaultval);
	}
	@Override
	public final String loadString(String key, String defaultval) {
		return prefs.get(key, defaultval);
	}
	/**
	 * Preferences may write changes to their backing store later; flush forces the write and
	 * reports a BackingStoreException as false.
	 */
	@Override
	public final boolean flush() {
		try {
			prefs.flush();
			return true;
		} catch (BackingStoreException e) {
			return false;
		}
	}
	@Override
	public final boolean storeBoolean(String key, boolean val) {
		prefs.putBoolean(key, val);
		return val;
	}
	@Override
	public final float storeFloat(String key, float val) {
		prefs.putFloat(key, val);
		return val;
	}
	@Override
	public final int storeInt(String key, int val) {
		prefs.putInt(key, val);
		return val;
	}
	/**
	 * Unlike the other store methods, which return the value they stored, this one returns null.
	 */
	@Override
	public final String storeString(String key, String val) {
		prefs.put(key, val);
		return null;
	}
	@Override
	public final boolean loadBoolean(String key, boolean b) {
		return prefs.getBoolean(key, b);
	}
	
}
