/*
 * Text-cleaning options mapped to Settings keys. load reads the scalar flags and up to 100
 * remove/replace pairs, wrapping each pair in a Substitute. save passes the same keys back with
 * the current values, renumbering the pairs from 1 and emptying the higher remove keys.
 */
package com.cybemex.conv.util;

import com.cybemex.util.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class OptionsClean implements Serializable {

	public OptionsClean() {
		super();
	}

	public int caseMode = 0;
	public int smallNumbers = 0;
	public  int smallWords = 0;
	public boolean noDates = false;
	public boolean noPhone = false;
	public boolean noNumbers = false;
	public boolean noPrefixNumbers = false;
	/**
	 * A new object starts with compress true, but load falls back to false when the cleancompress
	 * key is absent.
	 */
	public boolean compress = true;
	public boolean noRepeat = false;
	public boolean noPunctuation = false;
	public boolean noSpecial = false;
	public boolean noState = false;
	public boolean noCurrency = false;

	/**
	 * Static, so every instance shares it; it sets the initial list capacity and the highest
	 * remove key index that save reaches.
	 */
	public static int maxSubstitutions = 100;
	public ArrayList substitutions = new ArrayList(maxSubstitutions);

	public void load(Settings settings) {
		this.smallNumbers = settings.getInt("cleansmnumb", 0);
		this.smallWords = settings.getInt("cleansmword", 0);
		this.caseMode = settings.getInt("cleancase", 0);
		this.noDates = settings.getBoolean("cleannodates", false);
		this.noCurrency = settings.getBoolean("cleannocurrency", false);
		this.noPhone = settings.getBoolean("cleannophone", false);
		this.noPunctuation = settings.getBoolean("cleannopunc", false);
		this.noSpecial = settings.getBoolean("cleannospec", false);
		this.compress = settings.getBoolean("cleancompress", false);
		this.noNumbers = settings.getBoolean("cleannonumbers", false);
		this.noPrefixNumbers = settings.getBoolean("cleannoprefixnumbers", false);
		this.noRepeat = settings.getBoolean("cleannorepeat", false);
		this.noState = settings.getBoolean("cleannostate", false);
		// The list is replaced first, so repeated loads do not add duplicate rules.
		resetSubstitutions();
		for (int i = 0; i < 100; i++) {
			try {
				String rm = settings.getString("cleanremove" + (i + 1), "");
				String rep = settings.getString("cleanreplace" + (i + 1), "");
				// An empty remove text skips that index without ending the scan, so keys 1, 3 and
				// 7 all load even if key 2 is empty.
				if (rm.length() > 0) {
					this.substitutions.add(new Substitute(this, rm, rep));
				}
			} catch ( Exception e) {
				// Any exception from Settings stops the load at that index; flags and rules read
				// earlier are kept.
				e.printStackTrace();
				return;
			}
		}
	}

	public void save(Settings settings) {
		settings.getIntOrDefault("cleansmnumb", this.smallNumbers);
		settings.getIntOrDefault("cleansmword", this.smallWords);
		settings.getIntOrDefault("cleancase", this.caseMode);
		settings.getBooleanOrDefault("cleannodates", this.noDates);
		settings.getBooleanOrDefault("cleannocurrency", this.noCurrency);
		settings.getBooleanOrDefault("cleannophone", this.noPhone);
		settings.getBooleanOrDefault("cleannopunc", this.noPunctuation);
		settings.getBooleanOrDefault("cleannospec", this.noSpecial);
		settings.getBooleanOrDefault("cleancompress", this.compress);
		settings.getBooleanOrDefault("cleannonumbers", this.noNumbers);
		settings.getBooleanOrDefault("cleannoprefixnumbers", this.noPrefixNumbers);
		settings.getBooleanOrDefault("cleannorepeat", this.noRepeat);
		settings.getBooleanOrDefault("cleannostate", this.noState);
		// Only rules whose remove text has at least two characters are passed, numbered
		// consecutively, so rules at list positions 1 and 3 become keys 1 and 2.
		int i = 0;
		for (Iterator iterator = substitutions.iterator(); iterator.hasNext();) {
			Substitute x = (Substitute) iterator.next();
			if (x.removeText != null && x. removeText.length() > 1) {
				settings.getStringOrDefault("cleanremove" + (++i), x.removeText);
				settings.getStringOrDefault("cleanreplace" + i, x.replaceText == null ? "" : x.replaceText);
			}
		}
		// Keys above the last written one are emptied, so rules deleted since the last save do not
		// come back on load.
		while (i < maxSubstitutions)
			settings.getStringOrDefault("cleanremove" + (++i), "");
	}

	public void resetSubstitutions() {
		this.substitutions = new ArrayList(maxSubstitutions);
	}

	/**
	 * One remove/replace pair; the constructor ignores the OptionsClean argument and leaves
	 * pattern null.
	 */
	public static class Substitute implements Serializable {

		public String removeText, replaceText;
		Pattern pattern;

		public Substitute(OptionsClean optionsClean, String rm, String rep) {
			this.removeText = rm;
			this.replaceText = rep;
		}

	}

}
