package com.cybemex.conv.util;

/**
 * One currency of CurrencyList: "<code> - <name>", and whether Quicken and QuickBooks accept it.
 */
public final class CurrencyEntry {
	public final String code;
	public final boolean quickenCompatible;
	public final boolean quickBooksCompatible;

	public CurrencyEntry(String code, boolean quickenCompatible, boolean quickBooksCompatible) {
		this.code = code;
		this.quickenCompatible = quickenCompatible;
		this.quickBooksCompatible = quickBooksCompatible;
	}

	/**
	 * Returns the whole text held in code, in the "code - name" form.
	 */
	public String getName() {
		return code;
	}
}
