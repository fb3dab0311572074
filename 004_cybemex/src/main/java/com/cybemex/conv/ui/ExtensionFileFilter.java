/*
 * File filter for Swing choosers that accepts directories and files whose lowercased extension is
 * in a set, and describes itself from that set. Extensions are the keys of a Hashtable;
 * getDescription builds and caches its text, and addExtension clears that cache.
 */
package com.cybemex.conv.ui;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter {

	private Hashtable extensions = null;
	private String description = null;
	private String fullDescription = null;
	private boolean includeExtensions = true;

	public ExtensionFileFilter() {
		this.extensions = new Hashtable();
	}

	public ExtensionFileFilter(String extension) 
	{
		this(extension, null);
	}

	private ExtensionFileFilter(String extension, String description) 
	{
		this();
		if(extension!=null) addExtension(extension);
	}

	public ExtensionFileFilter(String[] filterExtensions) 
	{
		this(filterExtensions, null);
	}

	private ExtensionFileFilter(String[] filterExtensions, String description) 
	{
		this();
		for (int i = 0; i < filterExtensions.length; i++) {
			addExtension(filterExtensions[i]);
		}
	}

	@Override
	public final boolean accept(File f) {
		
		// Directories always pass, so the user can still navigate into them.
		if (f == null)
			return false;
		
		if ( f.isDirectory())
			return true;
		
		String extension;
		if ((extension = getExtension(f)) == null
				|| extensions.get(getExtension(f)) == null)
			return false;
		
		return true;
	}

	/**
	 * Returns null when there is no dot, when the only dot leads the name, or when the name ends
	 * in a dot: ".profile" and "report." give null, while "Book.CSV" gives "csv".
	 */
	private static String getExtension(File file) {
		
		String ext = null;

		if (file != null) {
			String s;
			int i = (s=file.getName()).lastIndexOf('.');

			if (i > 0 &&
				i < s.length() - 1)
			{
				ext = s.substring(i + 1).toLowerCase();
			}
		}

		return ext;
	}

	
	private void addExtension(String extension) 
	{
		if (extensions == null) {
			extensions = new Hashtable(5);
		}
		// Keys are lowercased to match getExtension; the stored value serves only as a non-null
		// marker.
		extensions.put(extension.toLowerCase(), this);
		fullDescription = null;
	}

	@Override
	public final String getDescription() {
		
		if (fullDescription == null) {
			if (description != null && !includeExtensions) {
				fullDescription = description;
				return fullDescription;
			}
			// With no description, the text is just the extension list in parentheses, such as
			// "(.csv, qif)"; only the first entry gets a dot, and the order follows the
			// Hashtable's enumeration.
			fullDescription = (description == null) ? "(" : description + " (";
			// build the description from the extension list

			Enumeration elts;
			if ((elts = extensions.keys()) != null) {
				
				fullDescription+= "." + (String) elts.nextElement();
				while (elts.hasMoreElements()) {
					fullDescription += ", " + (String) elts.nextElement();
				}
			}
			fullDescription += ")";
		}
		
		return fullDescription;
	}
}
