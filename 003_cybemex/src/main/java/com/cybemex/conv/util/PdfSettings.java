/*
 * Serializable, cloneable holder of settings for reading PDF statements, written field by field to
 * a PreferenceStore by save and copied by clone.
 */
package com.cybemex.conv.util;

import com.cybemex.util.PreferenceStore;
import java.io.Serializable;

/**
 Settings for reading PDF statements.
 */

public final class PdfSettings implements Serializable, Cloneable {
	public String checks, credits, debits;
	public String charges, trans, balances, positions, checkCount, total;
	public String other;
	public String start, end;
	/**
	 * Ten fixed slots; save writes every slot, null ones included, as pdfremove1 to pdfremove10.
	 */
	private String[] removePatterns = new String[10];
	public boolean readUsDates = true;
	public boolean skipBlank = false;
	public Float checkScale = 0.0f;
	public Float pageWidth = 0.0f;
	private Float ocrAspect = 0.0f;
	public int counterA;
	public int counterB;
	public int year;
	public boolean needAlphas = true;
	public boolean noSepDates = false;
	public boolean oneCurrencyCol = false;
	private String accountType = "";
	public boolean doOcr = false;

	/**
	 * Save PDF settings
	 *
	 * @param a save into this store
	 */
	public final void save(PreferenceStore a) {
		a.storeString("pdfchecks", checks);
		a.storeString("pdfcredits", credits);
		a.storeString("pdfdebits", debits);
		a.storeString("pdfcharges", charges);
		a.storeString("pdftrans", trans);
		a.storeString("pdfbalances", balances);
		a.storeString("pdfpositions", positions);
		a.storeString("pdfchecksother", checkCount);
		a.storeString("pdftotal", total);
		a.storeString("pdfother", other);
		a.storeString("pdfstart", start);
		a.storeString("pdfend", end);
		// pdfseparator and pdfsymbol are always written as null, and ocrblur and pdfdigits below
		// as 0, whatever the object holds.
		a.storeString("pdfseparator", null);
		a.storeString("pdfsymbol", null);
		a.storeFloat("pdfchecksratio", checkScale);
		a.storeFloat("ocraspect", ocrAspect);
		a.storeInt("ocrblur", 0);
		a.storeInt("pdfdigits", 0);
		a.storeInt("pdfyear", year);
		a.storeBoolean("nosepdates", noSepDates);
		a.storeBoolean("onecurrencycol", oneCurrencyCol);
		a.storeBoolean("doocr", doOcr);
		a.storeFloat("pagewidth", pageWidth);
		for (int i = 0; i < removePatterns.length; i++)
			a.storeString("pdfremove" + (i + 1), removePatterns[i]);
		a.storeBoolean("pdfneedalphas", needAlphas);
		a.storeBoolean("readusdates", readUsDates);
		// The account type is written only when longer than one character, so the empty default
		// writes no AccountType key.
		if (accountType != null && accountType.length() > 1)
			a.storeString("AccountType", accountType);
	}

	/**
	 * Make a copy of object. This is exposed through clone method.
	 *
	 * @return created object or nothing, if error occurred
	 */
	private PdfSettings copy() {
		try {
			// Object.clone gives a shallow copy: the removePatterns array and the Float objects
			// are shared with the original.
			return (PdfSettings) super.clone();
		}
		catch (CloneNotSupportedException impossible) {
			impossible.printStackTrace();
		}
		// Reached only if cloning were refused, which does not happen while the class implements
		// Cloneable.
		return null;		//never happens
	}

	@Override
	public final Object clone() {return copy();}

}
