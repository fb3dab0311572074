package com.cybemex.conv.util;

/**
* Bean to represent an account type, in brief and expanded formats.
*/
public final class AccountTypeEntry {
	String name;
	String displayName;

	/**
	 * The first argument is the short name used for lookup. The second is the display form.
	 */
	public AccountTypeEntry(String a, String b) {
		name = a;
		displayName = b;
	}

	/**
	 * New type, using same name for both brief and complete
	 */
	public AccountTypeEntry(String a) {
		name = a;
		displayName = a;
	}
}
