package com.cybemex.conv.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CurrencyUtil {
	public static List currencies = new CurrencyList();

	/**
	 * Extract currency code from field containing currency code followed by space
	 * and something else which will be ignored.
	 */
	public static String extractCode(String code) {
		// The first three characters are taken only from values of five or more characters, e.g.
		// "EUR Euro" gives "EUR". Shorter values give "USD".
		if (code != null && code.length() >= 5)
			return code.substring(0, 3);
		return "USD";
	}

	/**
	 * Find the first currency entry starting with the given prefix.
	 **/
	public static String findCurrencyCode(String code) {
		for (Iterator i = currencies.iterator(); i.hasNext();) {
			CurrencyEntry a = (CurrencyEntry) i.next();
			// This is a prefix match in list order. An empty prefix matches the first entry.
			if (a.code.startsWith(code))
				return a.code;
		}
		// Requires a non-empty list.
		return ((CurrencyEntry) currencies.get(0)).code; //just use first entry
	}

	/**
	 * List currency entries, allowing filtering to currencies
	 * having certain currency designation for Quicken or QuickBooks.
	 **/
	public static String[] listNames(String code) {
		ArrayList a = new ArrayList();
		for (Iterator i = currencies.iterator(); i.hasNext();) {
			CurrencyEntry entry = (CurrencyEntry) i.next();
//check against Quicken flag if filter is used
			if (code.startsWith("Q") && (!code.equals("Quicken") || !entry.quickenFlag)
					&& (!code.startsWith("QuickBooks") || !entry.quickBooksFlag))
				continue;
			a.add(entry.code);
		}
		String[] arr = new String[a.size()]; //convert to array
		a.toArray(arr);
		return arr;
	}
}
