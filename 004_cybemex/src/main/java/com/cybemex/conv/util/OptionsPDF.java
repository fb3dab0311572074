/*
 * Options mapped to mostly pdf-prefixed Settings keys: twelve named text patterns, ten remove
 * patterns, numeric OCR and layout values, and boolean flags. load and save map fields to keys.
 * copyWithPatterns builds a separate instance whose patterns are anchored lowercase regular
 * expressions, while duplicate and clone give a shallow copy.
 */
package com.cybemex.conv.util;

import com.cybemex.util.QDate;
import com.cybemex.util.Settings;

import java.io.Serializable;

public class OptionsPDF implements Serializable, Cloneable {
	public boolean readUsDates = true;
	public boolean enabled = false;
	public String accountType = "";
	public String checksPattern, creditsPattern, chargesPattern, debitsPattern, transactionsPattern, balancesPattern, 
	positionsPattern, checksOther, totalPattern, otherPattern, startPattern, endPattern;
	/**
	 * Fixed at ten slots; load, save and copyWithPatterns all loop over indexes 0 to 9, under keys
	 * pdfremove1 to pdfremove10.
	 */
	public String[] removePatterns = new String[10];
	/**
	 * These three are private, so other classes reach them only through load, save and the copy
	 * methods.
	 */
	private int digitCount;
	private String separator;
	private String symbol;
	/**
	 * Boxed Floats; save unboxes each with floatValue.
	 */
	public Float checksRatio = (float) 0, pageWidth = (float)0, ocrAspect = (float)0;
	public int year;
	public int ocrBlur;
	public boolean needAlphas = true;
	public boolean noSpaceDates = false;
	public boolean oneCurrencyColumn = false;
	public boolean doOcr = false;
	public int firstRow, firstColumn;
	public QDate statementDate;

	public OptionsPDF() {
		super();
	}

	public OptionsPDF(boolean enabled) {
		this();
		this.enabled = enabled;
	}

	/**
	 * Shallow copy through Object.clone: the copy shares the removePatterns array and
	 * statementDate object with this one, so changing a remove slot in either shows in both.
	 */
	public final OptionsPDF duplicate() {
		try {
			return (OptionsPDF) super.clone();
		} catch ( CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a fresh instance for matching. Each of the twelve named patterns that is null or
	 * shorter than five characters becomes the literal "z_y_x"; any other goes through toRegex
	 * with "^" prepended. "Checks Paid (Cont)" becomes "^checks paid \(cont\).*", while "Tax"
	 * becomes "z_y_x".
	 */
	public final OptionsPDF copyWithPatterns() {
		OptionsPDF result = new OptionsPDF();
		result.readUsDates = this.readUsDates;
		result.accountType = this.accountType;
		result.checksPattern = this.checksPattern == null || this.checksPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.checksPattern);
		result.creditsPattern = this.creditsPattern == null || this.creditsPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.creditsPattern);
		result.debitsPattern = this.debitsPattern == null || this.debitsPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.debitsPattern);
		result.chargesPattern = this.chargesPattern == null || this.chargesPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.chargesPattern);
		result.transactionsPattern = this.transactionsPattern == null || this.transactionsPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.transactionsPattern);
		result.balancesPattern = this.balancesPattern == null || this.balancesPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.balancesPattern);
		result.positionsPattern = this.positionsPattern == null || this.positionsPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.positionsPattern);
		result.checksOther = this.checksOther == null || this.checksOther.length() < 5 ? "z_y_x" : "^" + toRegex(this.checksOther);
		result.totalPattern = this.totalPattern == null || this.totalPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.totalPattern);
		result.otherPattern = this.otherPattern == null || this.otherPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.otherPattern);
		result.startPattern = this.startPattern == null || this.startPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.startPattern);
		result.endPattern = this.endPattern == null || this.endPattern.length() < 5 ? "z_y_x" : "^" + toRegex(this.endPattern);
		result.digitCount = this.digitCount;
		result.separator = this.separator;
		result.symbol = this.symbol;
		result.checksRatio = this.checksRatio;
		result.ocrAspect = this.ocrAspect;
		result.ocrBlur = this.ocrBlur;
		result.needAlphas = this.needAlphas;
		// Row and column are shifted down by one, so firstRow 1 becomes 0; copying a copy shifts
		// them again.
		result.firstRow = this.firstRow - 1;
		result.firstColumn = this.firstColumn - 1;
		result.year = this.year;
		result.pageWidth = this.pageWidth;
		result.noSpaceDates = this.noSpaceDates;
		result.oneCurrencyColumn = this.oneCurrencyColumn;
		result.doOcr = this.doOcr;
		result.enabled = this.enabled;
		result.statementDate = this.statementDate;
		// Remove patterns follow a looser rule: only null or empty slots become "z_y_x", and the
		// rest are lowercased and prefixed with "^" but neither escaped nor given ".*". The
		// double-space replacement runs once, so four spaces shrink to two, not one.
		for (int i = 0; i < 10; i++) {
			result.removePatterns[i] = this.removePatterns[i] == null || this.removePatterns[i].length() <= 0 ? "z_y_x" : "^" + this.removePatterns[i].toLowerCase().replaceAll("  ", " ");
		}
		return result;
	}

	/**
	 * Lowercases, collapses each run of spaces to one, escapes only parentheses, then appends
	 * ".*"; other characters such as "." or "+" keep their regex meaning. "A  (B)" becomes "a
	 * \(b\).*".
	 */
	private static String toRegex(String input) {
		input = input.toLowerCase();
		input = input.replaceAll("( )+", " ");
		input = input.replaceAll("\\(", "\\\\(");
		input = input.replaceAll("\\)", "\\\\)");
		return input + ".*";
	}

	/**
	 * Reads each field from its key with the given fallback, for example digitCount 2 and
	 * accountType "CCard" when the key is absent. enabled, firstRow, firstColumn and statementDate
	 * are not read and keep their current values.
	 */
	public final void load(Settings settings) {
		this.checksPattern = settings.getString("pdfchecks", "");
		this.creditsPattern = settings.getString("pdfcredits", "");
		this.debitsPattern = settings.getString("pdfdebits", "");
		this.chargesPattern = settings.getString("pdfcharges", "");
		this.transactionsPattern = settings.getString("pdftrans", "");
		this.balancesPattern = settings.getString("pdfbalances", "");
		this.positionsPattern = settings.getString("pdfpositions", "");
		this.checksOther = settings.getString("pdfchecksother", "");
		this.totalPattern = settings.getString("pdftotal", "");
		this.otherPattern = settings.getString("pdfother", "");
		this.startPattern = settings.getString("pdfstart", "");
		this.endPattern = settings.getString("pdfend", "");
		this.separator = settings.getString("pdfseparator", "");
		this.symbol = settings.getString("pdfsymbol", "");
		this.checksRatio = settings.getFloat("pdfchecksratio", (float)0);
		this.ocrAspect = settings.getFloat("ocraspect", (float)0);
		this.ocrBlur = settings.getInt("ocrblur", 0);

		this.digitCount = settings.getInt("pdfdigits", 2);
		this.year = settings.getInt("pdfyear", 0);
		for (int i = 0; i < 10; i++) {
			this.removePatterns[i] = settings.getString("pdfremove" + (i + 1), "");
		}
		this.readUsDates = settings.getBoolean("readusdates", true);
		this.needAlphas = settings.getBoolean("pdfneedalphas", true);
		this.noSpaceDates = settings.getBoolean("nosepdates", false);
		this.oneCurrencyColumn = settings.getBoolean("onecurrencycol", false);
		this.doOcr = settings.getBoolean("doocr", false);
		this.pageWidth = settings.getFloat("pagewidth", (float) 0);
		this.accountType = settings.getString("AccountType", "CCard");
	}

	/**
	 * Passes each field to Settings under the key load reads; enabled, firstRow, firstColumn and
	 * statementDate are not included.
	 */
	public final void save(Settings settings) {
		settings.getStringOrDefault("pdfchecks", this.checksPattern);
		settings.getStringOrDefault("pdfcredits", this.creditsPattern);
		settings.getStringOrDefault("pdfdebits", this.debitsPattern);
		settings.getStringOrDefault("pdfcharges", this.chargesPattern);
		settings.getStringOrDefault("pdftrans", this.transactionsPattern);
		settings.getStringOrDefault("pdfbalances", this.balancesPattern);
		settings.getStringOrDefault("pdfpositions", this.positionsPattern);
		settings.getStringOrDefault("pdfchecksother", this.checksOther);
		settings.getStringOrDefault("pdftotal", this.totalPattern);
		settings.getStringOrDefault("pdfother", this.otherPattern);
		settings.getStringOrDefault("pdfstart", this.startPattern);
		settings.getStringOrDefault("pdfend", this.endPattern);
		settings.getStringOrDefault("pdfseparator", this.separator);
		settings.getStringOrDefault("pdfsymbol", symbol);
		settings.getFloatOrDefault("pdfchecksratio", this.checksRatio.floatValue());
		settings.getFloatOrDefault("ocraspect", this.ocrAspect.floatValue());
		settings.getIntOrDefault("ocrblur", this.ocrBlur);
		settings.getIntOrDefault("pdfdigits", this.digitCount);
		settings.getIntOrDefault("pdfyear", this.year);
		settings.getBooleanOrDefault("nosepdates", this.noSpaceDates);
		settings.getBooleanOrDefault("onecurrencycol", this.oneCurrencyColumn);
		settings.getBooleanOrDefault("doocr", this.doOcr);
		settings.getFloatOrDefault("pagewidth", this.pageWidth.floatValue());
		for (int i = 0; i < 10; i++) {
			settings.getStringOrDefault("pdfremove" + (i + 1), this.removePatterns[i]);
		}
		settings.getBooleanOrDefault("pdfneedalphas", this.needAlphas);
		settings.getBooleanOrDefault("readusdates", this.readUsDates);
		// accountType is passed only when it has at least two characters, so an empty or
		// one-letter type is not passed.
		if (this.accountType != null && this.accountType.length() > 1) {
			settings.getStringOrDefault("AccountType", accountType);
		}
	}

	/**
	 * Delegates to duplicate, which calls Object.clone through super, so there is no recursion
	 * back into this method.
	 */
	@Override
	public Object clone() {
		return this.duplicate();
	}
}
