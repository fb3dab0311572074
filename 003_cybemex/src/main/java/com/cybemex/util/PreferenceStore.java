/*
 * Declares a key-based settings store. It loads int, string and boolean values with defaults,
 * stores int, string, float and boolean values, and can flush.
 */
package com.cybemex.util;

public interface PreferenceStore {
		public abstract int loadInt(String key, int defaultval);
		public abstract String loadString(String key, String defaultval);
		public abstract boolean flush();

		public abstract String storeString(String key, String val);
		public abstract int storeInt(String key, int val);
		public abstract float storeFloat(String key, float val);
		public abstract boolean storeBoolean(String key, boolean val);

		public abstract boolean loadBoolean(String key, boolean b);


}
