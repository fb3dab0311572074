/*
 * A file chooser filter that accepts directories and any file whose lowercased extension is
 * registered, and describes itself by listing those extensions. Extensions are the keys of a
 * Hashtable whose values are just the filter itself. The description is built on first request and
 * cached until another extension is added.
 */
package com.cybemex.conv.ui;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter {
	private String description;
	private String fullDescription;
	private Hashtable extensions;
	private boolean useExtensionsInDescription;

	public ExtensionFileFilter() {
		description = null;
		fullDescription = null;
		extensions = null;
		this.useExtensionsInDescription = true;
		this.extensions = new Hashtable();
	}

	public ExtensionFileFilter(String extension) {
		this(extension, null);
	}

	private ExtensionFileFilter(String extension, String description) {
		this();
		if (extension != null) {
			this.addExtension(extension);
		}
	}

	public ExtensionFileFilter(String[] filters) {
		this(filters, null);
	}

	private ExtensionFileFilter(String[] filters, String description) {
		this();
		for (int i = 0; i < filters.length; ++i) {
			this.addExtension(filters[i]);
		}
	}

	@Override
	public final boolean accept(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				return true;
			}

			String extension;

			if ((extension = getExtension(f)) != null && this.extensions.get(getExtension(f)) != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the lowercased text after the last dot, or null when the dot is missing, first (as
	 * in .profile) or last (as in name.). Such files are rejected unless they are directories.
	 */
	private static String getExtension(File f) {
		String extension = null;
		String s;
		int i;

		if (f != null && (i = (s = f.getName()).lastIndexOf('.')) > 0 && i < s.length() - 1) {
			extension = s.substring(i + 1).toLowerCase();
		}

		return extension;
	}

	private void addExtension(String extension) {
		if (this.extensions == null) {
			this.extensions = new Hashtable(5);
		}

		// Clearing fullDescription makes getDescription rebuild the text with the new extension.
		this.extensions.put(extension.toLowerCase(), this);
		this.fullDescription = null;
	}

	@Override
	public final String getDescription() {
		// With no description and keys qif and csv, this builds (.qif, csv): only the first
		// extension gets a dot, and the order follows Hashtable enumeration rather than insertion.
		// At least one extension must be registered, because the first key is read without
		// hasMoreElements.
		if (this.fullDescription == null) {
			if (this.description != null) {
				ExtensionFileFilter me = this;
				if (!this.useExtensionsInDescription) {
					this.fullDescription = this.description;

					return this.fullDescription;
				}
			}

			this.fullDescription = this.description == null ? "(" : String.valueOf(new StringBuilder(String.valueOf(this.description))
					.append(" (").toString());

			Enumeration enumeration;

			if ((enumeration = this.extensions.keys()) != null) {
				this.fullDescription = String.valueOf(new StringBuilder(String.valueOf(this.fullDescription))
						.append(".").append((String) enumeration.nextElement()).toString());

				while (enumeration.hasMoreElements()) {
					this.fullDescription = String.valueOf(new StringBuilder(String.valueOf(this.fullDescription))
							.append(", ").append((String) enumeration.nextElement()).toString());
				}
			}

			this.fullDescription = String.valueOf(new StringBuilder(String.valueOf(this.fullDescription)).append(")").toString());
		}

		return this.fullDescription;
	}
}
