package com.cybemex.conv.util;

import java.util.ArrayList;
import java.util.Iterator;

public final class AccountTypeLookup {
	private static ArrayList accountTypes = new AccountTypeList();

	/**
	 * Normalize Quicken account types to canonical set. Does not work reverse
	 * where shortcuts are translated to long versions.
	 */
	public static String normalize(String s) {
		// Null and one-character input are returned unchanged.
		if (s != null && s.length() >= 2) {
			AccountTypeEntry a = findEntry(s);
			// An unknown type keeps its text with the first letter upper-cased, e.g. "loan"
			// becomes "Loan".
			return a != null ? a.name : s.substring(0, 1).toUpperCase() + s.substring(1);
		}
		return s; //not found
	}

	/**
	 * Determine if two strings are for the same account type. Strings need not be in
	 * same case.
	 */
	public static boolean isAccountType(String s, String s1) {
		// Only s1 is looked up. s must equal the found entry's short name, ignoring case.
		AccountTypeEntry a = findEntry(s1);
		return a != null && a.name.equalsIgnoreCase(s);
	}

	/**
	 * Find account type by matching its short name.
	 */
	private static AccountTypeEntry findEntry(String s) {
		if (s == null)
			return null;
		// Matching uses the short name only, ignoring case. The first entry in list order wins.
		for (Iterator i = accountTypes.iterator(); i.hasNext();) {
			AccountTypeEntry e = (AccountTypeEntry) i.next();
			if (s.equalsIgnoreCase(e.name))
				return e;
		}
		return null;
	}
}
