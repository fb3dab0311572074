/*
 * Serializable bag of conversion flags and text defaults (comma delimiter, empty prefix and
 * suffix), plus account, PDF and cleanup settings that stay null until assigned.
 */
package com.cybemex.conv.util;

import java.io.Serializable;

public final class ConversionOptions implements Serializable {
	public boolean skipHeader, mergeSplits, autoDetect, strictMode, useCurrency, ignoreErrors;
	public String prefix = "";
	public String suffix = "";
	public String delimiter = ",";
	public AccountInfo accountInfo;
	public PdfSettings pdfSettings;
	public CleanupOptions cleanupOptions;
}
