package com.cybemex.conv.util;

import com.cybemex.util.PreferenceStore;
import com.cybemex.util.ui.PreferencesStore;

import java.util.prefs.Preferences;

/**
 * Settings node and trial limits of the qxf2xxx product (the role of 004 UiSettings, 001
 * SessionPrefs): the same node com/cybemex/&lt;name&gt; and the same limits (10 entries, titles of
 * up to 32 characters).
 */
public final class FormatNames {

	public static int BATCH_LIMIT = 10;
	public static int TITLE_LIMIT = 32;

	public static PreferenceStore settingsFor(String name) {
		return new PreferencesStore(Preferences.userRoot().node("com/cybemex/" + name));
	}
}
