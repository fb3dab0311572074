/*
 * Cleanup options subclass that adds character sets and regular expressions for stripping
 * punctuation, special characters, digits, state codes, phone numbers and hash-numbered tokens.
 * Its load, save and clearRules repeat the parent's logic with the same preference keys and are
 * final, so options saved by either class load the same way in the other.
 */
package com.cybemex.conv.util;

import com.cybemex.util.PreferenceStore;
import java.util.ArrayList;
import java.util.Iterator;

public final class PatternCleanupOptions extends CleanupOptions {
	/**
	 * Plain character lists; the private regex strings below escape the same characters, so a
	 * change here needs the matching change there.
	 */
	public static String punctuation = ".,:;?!-",
			specialChars = "'\"()[]/\\*+=#";
	/**
	 * prefixRegex and suffixRegex match the start or end of the text or whitespace without
	 * capturing, so a pattern wrapped in them matches whole tokens; hashRegex matches # followed
	 * by more # or digits, e.g. #12, wordHashRegex also allows leading letters, e.g. No#12, and
	 * stateRegex uses word boundaries so two-letter codes match only as separate words.
	 */
	private static String punctuationRegex = "[\\.,:;\\?!\\-]",
			specialCharsRegex = "['\"\\(\\)\\[\\]\\\\/\\*\\+=#]",
			digitRegex = "[0-9]",
			digitsRegex = digitRegex + "+",
			prefixRegex = "(?:^|\\s)",
			suffixRegex = "(?:\\s|$)",
			stateRegex = "\\b(AL|AK|AZ|AR|CA|CO|CT|DE|FL|GA|HI|ID|IL|IN|IA|KS|KY|LA|ME|MD|MA|MI|MN|MS|MO|MT|NE|NV|NH|NJ|NM|NY|NC|ND|OH|OK|OR|PA|RI|SC|SD|TN|TX|UT|VT|VA|WA|WV|WI|WY|GU|PR|VI)\\b",
			phoneRegex = "(?:(?:\\+?1\\s*(?:[.-]\\s*)?)?(?:(\\s*([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]\u200c\u200b)\\s*)|([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]))\\s*(?:[.-]\\s*)?)([2-9]1[02-9]\u200c\u200b|[2-9][02-9]1|[2-9][02-9]{2})\\s*(?:[.-]\\s*)?([0-9]{4})",
			hashRegex = "#[#0-9]*",
			wordHashRegex = "[a-zA-Z]*" + hashRegex;


	/**
	 * Load comparison rules which are stored along with other program settings
	 */
	@Override
	public final void load(PreferenceStore a) {
		numberMode = a.loadInt("cleansmnumb", 0);
		wordMode = a.loadInt("cleansmword", 0);
		caseMode = a.loadInt("cleancase", 0);
		noDates = a.loadBoolean("cleannodates", false);
		noCurrency = a.loadBoolean("cleannocurrency", false);
		noPhone = a.loadBoolean("cleannophone", false);
		noPunc = a.loadBoolean("cleannopunc", false);
		noSpec = a.loadBoolean("cleannospec", false);
		compress = a.loadBoolean("cleancompress", false);
		noNumbers = a.loadBoolean("cleannonumbers", false);
		noPrefixNumbers = a.loadBoolean("cleannoprefixnumbers", false);
		noRepeat = a.loadBoolean("cleannorepeat", false);
		noState = a.loadBoolean("cleannostate", false);
		// Discards rules from any earlier load before reading the numbered keys.
		clearRules();
		String sourceName;
		String replacement;
		for (int i = 0; i < 100; i++) {
			try {
				sourceName = a.loadString("cleanremove" + (i + 1), "");
				replacement = a.loadString("cleanreplace" + (i + 1), "");
				if (sourceName.length() > 0)
					rules.add(new Replacement(this, sourceName, replacement));
			}
			catch (Exception b) {
				// A read failure ends the loop but keeps the rules already read.
				b.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Save comparison rules with other program settings
	 */
	@Override
	public final void save(PreferenceStore a) {
		a.storeInt("cleansmnumb", numberMode);
		a.storeInt("cleansmword", wordMode);
		a.storeInt("cleancase", caseMode);
		a.storeBoolean("cleannodates", noDates);
		a.storeBoolean("cleannocurrency", noCurrency);
		a.storeBoolean("cleannophone", noPhone);
		a.storeBoolean("cleannopunc", noPunc);
		a.storeBoolean("cleannospec", noSpec);
		a.storeBoolean("cleancompress", compress);
		a.storeBoolean("cleannonumbers", noNumbers);
		a.storeBoolean("cleannoprefixnumbers", noPrefixNumbers);
		a.storeBoolean("cleannorepeat", noRepeat);
		a.storeBoolean("cleannostate", noState);
		Replacement r;
		String q;
		int index = 0;
		for (Iterator i = rules.iterator(); i.hasNext();) {
			r = (Replacement) i.next();
			// Only remove texts of two or more characters are written, and the counter advances
			// only for those, keeping saved key numbers contiguous.
			if (r.remove != null && r.remove.length() > 1) {
				q = "cleanremove" + (++index);
				a.storeString(q, r.remove);
				q = "cleanreplace" + index;
				a.storeString(q, r.replace == null ? "" : r.replace);
			}
		}
	}

	/**
	 * Purge and reinitialize replacement rules
	 */
	@Override
	public final void clearRules() {rules = new ArrayList(maxRules);}
}
