package com.cybemex.conv.util;

import java.io.Serializable;

/**
* Bean to represent text to replace
*/
public final class Replacement implements Serializable {
	public String remove, replace;

	/**
	 * The options argument is not stored. Only the two texts are kept.
	 */
	public Replacement(CleanupOptions cleanupOptions, String key, String value) {
		this.remove = key;
		this.replace = value;
	}
}
