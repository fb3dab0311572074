package com.cybemex.util;

public class NumberParser {

	/**
	 * Shared static state set by normalize and read straight afterward, so concurrent parses can
	 * interfere with each other.
	 */
	static boolean percent;
	static boolean negative;

	public static double parseNumber(String numstr) {
		String pre = normalize(numstr);
		// Empty or null input gives 0, not NaN.
		if( pre.length() <= 0 )
			return 0;
		try {
			double n = Double.parseDouble( pre );
			// The percent scaling runs before the sign flip, so "(50%)" gives -0.5.
			if( percent ) n /= 100;
			if( negative ) n = -n;
			return n;
		} catch ( NumberFormatException nfe ) {
			return Double.NaN;
		}
	}
	
	private static String normalize(String numstr) {
		if (numstr == null || numstr.length() < 0) {
			return "";
		} 
		numstr = stripFormatting(numstr);
		// Accounting-style parentheses mark a negative value, for example "(12.5)" gives -12.5.
		if( numstr.startsWith("(") && numstr.endsWith(")") )
			negative = true;
		else
			negative = false;
		numstr = numstr.replaceAll("^\\(", "").replaceAll("\\)$", "");
		String n = numstr;
		percent = false; 
		if( n.matches(".*%$" ) ) {
			percent = true;
			n = n.replaceAll("%$", "");
		}
		return n.trim();
	}

	public static String stripFormatting(String inputString) {
		// Only one leading "--" is dropped; the rest of the text is parsed as it stands.
		if (inputString.startsWith("--")) // drop a leading "--"
			inputString = inputString.substring(2);
		return (inputString.replaceAll("[,$\u00A0\u0080\u00A3\u00A4\u00A5]",""))
				.trim();
	}

	/**
	 * Basic float normalize, assuming that $,numbers may be preceded by -- and
	 * followed by %
	 * 
	 * @param numstr
	 * @return float parsed (NaN for any nonnumeric)
	 */
	public static float parseFloatNumber(String numstr) {
		String pre = normalize(numstr);
		if( pre.length() <= 0 )
			return 0;
		try {
			float n = Float.parseFloat( pre );
			if( percent ) n = (float) (n / 100.0);
			if( negative ) n = -n;
			return n;
		} catch ( NumberFormatException nfe ) {
			return Float.NaN;
		}
	}

	/**
	 * Set anything not a number to zero. Same as parseFloatNumber() except
	 * nonNumbers return zero rather than NaN
	 * 
	 * @param stringwithcommas
	 * @return float (0 for any nonnumeric)
	 */
	public static float parseFloatOrZero(String stringwithcommas) {
		float n = NumberParser.parseFloatNumber(stringwithcommas);
		if (Float.isNaN(n))
			n = 0f;
		return n;
	}

}
