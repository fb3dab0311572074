package com.cybemex.conv.util;

import java.io.Serializable;

/**
 * Plain holder for multi-field conversion options. It has no load or save logic of its own.
 */
public class OptionsMT implements Serializable {

	public boolean autoDetect;
	public boolean skipHeader;
	public boolean trimFields;
	public boolean quoteFields;
	public boolean ignoreCase;
	public boolean keepEmpty;
	public String prefix = "";
	public String suffix = "";
	/**
	 * The delimiter defaults to a comma. The prefix and suffix default to empty.
	 */
	public String delimiter = ",";
	public AccountSettings profile;
	public OptionsPDF pdfOptions;
	public OptionsClean cleanOptions;
	/** Set by the settings dialog whenever its values are taken over. */
	public boolean edited;

}
