/*
 * Holds text-cleanup settings and copies them to and from a PrefStore under fixed keys. The
 * settings are integer modes, on/off flags and up to maxRules pattern/replacement pairs. load
 * rebuilds the pair list from the numbered keys cleanremove1 to cleanremove100 and cleanreplace1
 * to cleanreplace100. save writes each pair at its list position and removes the keys of slots it
 * does not fill.
 */
package com.cybemex.conv.util;

import com.cybemex.util.PrefStore;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * OptionsClean - field cleanup options
 */

public class OptionsClean implements Serializable {
	public int smallNumberMode = 0;
	public int smallWordMode = 0;
	public int caseMode = 0;
	public boolean noDates = false, noPhone = false, noNumbers = false, noPrefixNumbers = false, compress = true,
			noRepeat = false, noPunc = false, noSpec = false, noState = false, noCurrency = false;
	static public int maxRules = 100;

	/**
	 * Raw list of Substitute entries. The initial capacity is not a limit, but save writes only
	 * the first maxRules entries.
	 */
	public ArrayList substitutions = new ArrayList(maxRules);

	/**
	 * One pattern and its replacement. As a non-static inner class, each instance keeps a
	 * reference to its OptionsClean.
	 */
	class Substitute implements Serializable {
		String pattern, replacement;
		Substitute(String i, String j) { pattern=i; replacement=j; }
	}

	public final void load(PrefStore ps) {
		smallNumberMode = ps.getInt("cleansmnumb", 0);
		smallWordMode = ps.getInt("cleansmword", 0);
		caseMode = ps.getInt("cleancase", 0);
		noDates = ps.getBoolean("cleannodates", false);
		noCurrency = ps.getBoolean("cleannocurrency", false);
		noPhone = ps.getBoolean("cleannophone", false);
		noPunc = ps.getBoolean("cleannopunc", false);
		noSpec = ps.getBoolean("cleannospec", false);
		compress = ps.getBoolean("cleancompress", false);
		noNumbers = ps.getBoolean("cleannonumbers", false);
		noPrefixNumbers = ps.getBoolean("cleannoprefixnumbers", false);
		noRepeat = ps.getBoolean("cleannorepeat", false);
		noState = ps.getBoolean("cleannostate", false);

		// The list is rebuilt, so entries added before load are dropped.
		clearSubstitutions();
		// Every slot from 1 to maxRules is read, even across gaps. Slots 2 and 5 holding patterns
		// become list entries 0 and 1. An empty pattern skips its slot, and the first exception
		// stops reading.
		for (int i = 0; i < maxRules; i++)
			try {
				String ss1 = ps.getString("cleanremove" + (i + 1), "");
				String ss2 = ps.getString("cleanreplace" + (i + 1), "");
				if (ss1.length() > 0)
					substitutions.add(new Substitute(ss1, ss2));
			} catch (Exception ex) {
				ex.printStackTrace();
				break;
			}
	}

	public final void save(PrefStore ps) {
		ps.putInt("cleansmnumb", smallNumberMode);
		ps.putInt("cleansmword", smallWordMode);
		ps.putInt("cleancase", caseMode);
		ps.putBoolean("cleannodates", noDates);
		ps.putBoolean("cleannocurrency", noCurrency);
		ps.putBoolean("cleannophone", noPhone);
		ps.putBoolean("cleannopunc", noPunc);
		ps.putBoolean("cleannospec", noSpec);
		ps.putBoolean("cleancompress", compress);
		ps.putBoolean("cleannonumbers", noNumbers);
		ps.putBoolean("cleannoprefixnumbers", noPrefixNumbers);
		ps.putBoolean("cleannorepeat", noRepeat);
		ps.putBoolean("cleannostate", noState);

		for (int i = 0; i < maxRules; i++)
			try {
				boolean set = false;
				// List index i goes to slot i+1, so a load followed by save packs earlier gaps:
				// entries from slots 2 and 5 are saved to slots 1 and 2.
				if (i < substitutions.size()) {
					Substitute ss = (Substitute) substitutions.get(i);
					// Save keeps only patterns longer than one character. Shorter ones, and slots
					// past the list size, have both keys removed.
					if (ss.pattern != null && ss.pattern.length() > 1) {
						set = true;
						ps.putString("cleanremove" + (i + 1), ss.pattern);
						ps.putString("cleanreplace" + (i + 1), ss.replacement == null ? "" : ss.replacement);
					}
				}
				if (!set) {
					ps.remove("cleanremove" + (i + 1));
					ps.remove("cleanreplace" + (i + 1));
				}
			} catch (Exception ex) {
			}

	}

	public void clearSubstitutions() {
		// Assigns a new empty list instead of clearing the old one, so a reference obtained
		// earlier keeps its entries.
		substitutions = new ArrayList(maxRules);
	}

}
