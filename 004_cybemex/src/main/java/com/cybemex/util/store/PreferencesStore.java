/*
 * Adapts a java.util.prefs.Preferences node to the Settings interface. The getXOrDefault methods
 * write the given value under the name and return it. The getX methods read the stored value and
 * fall back to the supplied default. isEmpty pushes pending writes to the backing store.
 */
package com.cybemex.util.store;

import com.cybemex.util.Settings;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class PreferencesStore
implements Settings {

	/**
	 * Node supplied by the caller; every read and write goes through it, and it is not reassigned
	 * after construction.
	 */
	private Preferences prefs;

	public PreferencesStore(
		final Preferences	 prefs 			) {

		this.prefs = prefs;
	}

    @Override
    public final boolean getBooleanOrDefault( final String name, final boolean value ) {
        // Writes unconditionally, so any value already stored under name is replaced rather than
        // read back.
        this.prefs.putBoolean( name, value );
        return value;
    }

    @Override
	public final float getFloatOrDefault( final String name, final float floatValue ) {
		this.prefs.putFloat( name, floatValue );
		return floatValue;
	}

	@Override
	public final int getIntOrDefault( final String name, final int intValue ) {
		this.prefs.putInt( name, intValue );
		return intValue;
	}

	// Stores the string and returns it, like the other setters.
	@Override
	public final String getStringOrDefault( final String name, final String strValue ) {
		this.prefs.put( name, strValue );
		return strValue;
	}

    @Override
    public final boolean getBoolean( final String name, final boolean defaultValue ) {
        // Preferences returns defaultValue when the key is absent or its stored text is not a
        // boolean.
        return this.prefs.getBoolean( name, defaultValue );
    }

    @Override
    public final float getFloat( final String name, final float defaultValue ) {
        return this.prefs.getFloat( name, defaultValue );
    }

    @Override
	public final int getInt( final String name, final int defaultValue ) {
		return this.prefs.getInt( name, defaultValue );
	}

	@Override
	public final String getString( final String name, final String defaultValue ) {
		return this.prefs.get( name, defaultValue );
	}

	// Flushes the preferences; true on success, false if the backing store failed.
	@Override
	public final boolean isEmpty() {
		try {
			this.prefs.flush();
			return true;
		}
		catch( final BackingStoreException bse ) {
			return false;
		}
	}

}
