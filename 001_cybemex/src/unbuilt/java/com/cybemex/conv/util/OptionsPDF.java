/*
 * Holds settings for parsing PDF statements: line-start phrases for each kind of row, number
 * format, OCR tuning, a column range and flags. load and save copy them to and from a PrefStore.
 * toPatterns builds a new object whose phrase fields are anchored, lower-cased regular expressions
 * and whose column numbers are zero-based. duplicate and clone make a shallow copy.
 */
package com.cybemex.conv.util;

import com.cybemex.util.PrefStore;
import com.cybemex.util.QDate;

import java.io.Serializable;

public class OptionsPDF implements Serializable, Cloneable {
	public String checks;
	public String credits;
	public String debits;
	public String charges;
	public String trans;
	public String balances;
	public String positions;
	public String checkPattern;
	public String total;
	public String other;
	public String start;
	public String end;
	private String separator;
	private String symbol;
	public Float checkScore = (float) 0;
	public Float pageWidth = (float) 0;
	public Float ocrAspect = (float) 0;
	/**
	 * Ten slots, matching the loops in load, save and toPatterns that run i from 0 to 9 over the
	 * keys pdfremove1 to pdfremove10.
	 */
	public String[] removePatterns = new String[10];

	public String accountType = "";
	public boolean needAlphas = true;
	public boolean noSepDates = false;
	public boolean oneCurrencyColumn = false;
	public boolean doOcr = false;
	public boolean debugMode = false;
	public boolean readUsDates = true;

	public int firstColumn;
	public int lastColumn;
	public QDate startDate;
	private int digits;
	public int year;
	public int ocrBlur;
	public boolean enabled;
	public int docType;

	public OptionsPDF(boolean debugmode) {
		this();
		debugMode = debugmode;
	}
	public OptionsPDF() {
	}

	/**
	 * Object.clone copies field values, so the copy shares the removePatterns array and the
	 * startDate object with this one.
	 */
	public final OptionsPDF duplicate() { try { Object o = super.clone(); return (OptionsPDF)o; } catch (CloneNotSupportedException cnse) { cnse.printStackTrace(); return null; } }

	public final OptionsPDF toPatterns() {
		// Fields not copied below, such as enabled, keep their defaults in the result.
		OptionsPDF x = new OptionsPDF();
		x.readUsDates = readUsDates;
		x.accountType = accountType;

		// A null phrase, or one shorter than five characters, becomes the literal z_y_x. Any other
		// phrase becomes ^ plus toRegex, e.g. "Deposits (ACH)" gives ^deposits \(ach\).*
		x.checks = (checks == null || checks.length() < 5) ? "z_y_x" : "^" + toRegex(checks);
		x.credits = (credits == null || credits.length() < 5) ? "z_y_x" : "^" + toRegex(credits);
		x.debits = (debits == null || debits.length() < 5) ? "z_y_x" : "^" + toRegex(debits);
		x.charges = (charges == null || charges.length() < 5) ? "z_y_x" : "^" + toRegex(charges);
		x.trans = (trans == null || trans.length() < 5) ? "z_y_x" : "^" + toRegex(trans);
		x.balances = (balances == null || balances.length() < 5) ? "z_y_x" : "^" + toRegex(balances);
		x.positions = (positions == null || positions.length() < 5) ? "z_y_x" : "^" + toRegex(positions);
		x.checkPattern = (checkPattern == null || checkPattern.length() < 5) ? "z_y_x" : "^" + toRegex(checkPattern);
		x.total = (total == null || total.length() < 5) ? "z_y_x" : "^" + toRegex(total);
		x.other = (other == null || other.length() < 5) ? "z_y_x" : "^" + toRegex(other);
		x.start = (start == null || start.length() < 5) ? "z_y_x" : "^" + toRegex(start);
		x.end = (end == null || end.length() < 5) ? "z_y_x" : "^" + toRegex(end);

		x.digits = digits;
		x.separator = separator;
		x.symbol = symbol;
		x.checkScore = checkScore;
		x.ocrAspect = ocrAspect;
		x.ocrBlur = ocrBlur;
		x.needAlphas = needAlphas;
		// Settings count columns from 1 and the pattern copy counts from 0, so firstColumn 3
		// becomes 2 and an unset 0 becomes -1.
		x.firstColumn = firstColumn - 1;
		x.lastColumn = lastColumn - 1;
		x.year = year;
		x.pageWidth = pageWidth;
		x.noSepDates = noSepDates;
		x.oneCurrencyColumn = oneCurrencyColumn;
		x.doOcr = doOcr;
		x.debugMode = debugMode;
		x.startDate = startDate;
		x.docType = docType;
		// Remove patterns need only one character. They are lower-cased and each pair of spaces
		// becomes one, but they are not escaped and get no trailing .*. So "Page   1" with three
		// spaces gives ^page  1 with two.
		for (int i = 0; i < 10; i++)
			x.removePatterns[i] = (removePatterns[i] == null || removePatterns[i].length() <= 0) ? "z_y_x" : "^" + removePatterns[i].toLowerCase().replaceAll("  ", " ");
		return x;
	}

	private static String toRegex(String s) {
		// Lower-cases the text, collapses runs of spaces to one, and escapes round brackets so
		// they match literally. The appended .* lets the anchored phrase match any line that
		// starts with it.
		String s1 = s.toLowerCase().replaceAll("( )+", " ").replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
		return s1 + ".*";
	}

	public final void load(PrefStore ps) {
		checks = ps.getString("pdfchecks", "");
		credits = ps.getString("pdfcredits", "");
		debits = ps.getString("pdfdebits", "");
		charges = ps.getString("pdfcharges", "");
		trans = ps.getString("pdftrans", "");
		balances = ps.getString("pdfbalances", "");
		positions = ps.getString("pdfpositions", "");
		checkPattern = ps.getString("pdfchecks", "");
		total = ps.getString("pdftotal", "");
		other = ps.getString("pdfother", "");
		start = ps.getString("pdfstart", "");
		end = ps.getString("pdfend", "");
		separator = ps.getString("pdfseparator", "");
		symbol = ps.getString("pdfsymbol", "");
		checkScore = ps.getFloat("pdfchecks", (float) 0);
		ocrAspect = ps.getFloat("ocraspect", (float) 0);
		ocrBlur = ps.getInt("ocrblur", 0);
		// digits falls back to 2 and accountType to CCard when their keys are absent.
		digits = ps.getInt("pdfdigits", 2);
		year = ps.getInt("pdfyear", 0);
		for (int i = 0; i < 10; i++)
			removePatterns[i] = ps.getString("pdfremove" + (i + 1), "");
		readUsDates = ps.getBoolean("readusdates", true);
		needAlphas = ps.getBoolean("pdfneedalphas", true);
		noSepDates = ps.getBoolean("nosepdates", false);
		oneCurrencyColumn = ps.getBoolean("onecurrencycol", false);
		doOcr = ps.getBoolean("doocr", false);
		pageWidth = ps.getFloat("pagewidth", (float) 0);
		accountType = ps.getString("AccountType", "CCard");
		docType = ps.getInt("doctype", 0);
	}

	public final void save(PrefStore ps) {
		ps.putString("pdfchecks", checks);
		ps.putString("pdfcredits", credits);
		ps.putString("pdfdebits", debits);
		ps.putString("pdfcharges", charges);
		ps.putString("pdftrans", trans);
		ps.putString("pdfbalances", balances);
		ps.putString("pdfpositions", positions);
		ps.putString("pdfchecks", checkPattern);
		ps.putString("pdftotal", total);
		ps.putString("pdfother", other);
		ps.putString("pdfstart", start);
		ps.putString("pdfend", end);
		ps.putString("pdfseparator", separator);
		ps.putString("pdfsymbol", symbol);
		ps.putFloat("pdfchecks", (float) checkScore);
		ps.putFloat("ocraspect", (float) ocrAspect);
		ps.putInt("ocrblur", ocrBlur);
		ps.putInt("pdfdigits", digits);
		ps.putInt("pdfyear", year);
		ps.putBoolean("nosepdates", noSepDates);
		ps.putBoolean("onecurrencycol", oneCurrencyColumn);
		ps.putBoolean("doocr", doOcr);
		ps.putFloat("pagewidth", (float) pageWidth);
		for (int i = 0; i < 10; i++)
			ps.putString("pdfremove" + (i + 1), removePatterns[i]);
		ps.putBoolean("pdfneedalphas", needAlphas);
		ps.putBoolean("readusdates", readUsDates);
		// An empty or one-character accountType is not written, so the stored value stays in
		// place.
		if (accountType != null && accountType.length() > 1)
			ps.putString("AccountType", accountType);
		ps.putInt("doctype", docType);
	}

	/**
	 * Made public so callers outside the class can clone. It returns the same shallow copy as
	 * duplicate, typed as Object.
	 */
	public Object clone() {
		return duplicate();
	}
}
