/*
 * Groups export settings as public fields with no behavior: account, tag, affixes, input flags, a
 * comma delimiter by default, and nested PDF and cleanup options.
 */
package com.cybemex.conv.util;

import java.io.Serializable;

/**
 * Export options.
 */

public class OptionsMT implements Serializable {
	public AccountInfo statement;
	public String tag;
	public String prefix = "";
	public String suffix = "";

	public boolean useOcr;
	public boolean skipHeader;
	public boolean splitOnComma;
	public String delimiter = ",";

	// PDF and cleanup options

	public OptionsPDF pdfOptions;
	public OptionsClean cleanOptions;
	public boolean trimSpaces;
	public boolean ignoreCase;
	public boolean keepEmpty;
	public boolean compact;
}
