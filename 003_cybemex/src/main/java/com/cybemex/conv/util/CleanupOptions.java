/*
 * Holds the text-cleanup switches and a list of remove/replace rules, and moves them to and from a
 * PreferenceStore under fixed keys. load resets every field from the store and replaces the rule
 * list through clearRules, while save writes the same keys back, so the two must use matching key
 * names for settings to round-trip.
 */
package com.cybemex.conv.util;

import com.cybemex.util.PreferenceStore;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class CleanupOptions implements Serializable {
	public int caseMode, numberMode, wordMode;
	public boolean noDates, noPhone, noNumbers, noPrefixNumbers, compress, noRepeat,
			noPunc, noSpec, noState, noCurrency;
	public static int maxRules = 100;
	public ArrayList rules = new ArrayList(maxRules);

	/**
	 * Load comparison rules which are stored along with other program settings
	 */
	public void load(PreferenceStore a) {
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
		// Starts from an empty list so rules from an earlier load do not accumulate.
		clearRules();
		String sourceName;
		String replacement;
		for (int i = 0; i < 100; i++) {
			try {
				// Keys are numbered from 1, e.g. the first pass reads cleanremove1 and
				// cleanreplace1; an empty remove text skips that slot without ending the loop,
				// which always tries all 100 slots.
				sourceName = a.loadString("cleanremove" + (i + 1), "");
				replacement = a.loadString("cleanreplace" + (i + 1), "");
				if (sourceName.length() > 0)
					rules.add(new Replacement(this, sourceName, replacement));
			}
			catch (Exception b) {
				// Any failure while reading stops loading further rules but keeps the ones already
				// added.
				b.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Save comparison rules with other program settings
	 */
	public void save(PreferenceStore a) {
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
		// Numbering restarts at 1 and advances only for rules that are written, so the saved keys
		// are contiguous even when some rules are skipped.
		int index = 0;
		for (Iterator i = rules.iterator(); i.hasNext();) {
			r = (Replacement) i.next();
			// A remove text must have at least two characters to be written, e.g. a one-character
			// rule stays in memory but is not saved.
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
	public void clearRules() {rules = new ArrayList(maxRules);}
}
