package com.cybemex.conv.util;

/**
 * Trial limit that QifConverter reads: past this many pending entries an unlicensed title stops
 * writing (the same 10 entries as OFXReader's UiSettings.newlineCharCode).
 */
public class WriteLimits {
	/**
	 * Not final, so changing it affects every reader at run time.
	 */
	public static int maxPendingEntries = 10;
}
