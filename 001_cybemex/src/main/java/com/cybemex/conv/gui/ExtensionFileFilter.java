package com.cybemex.conv.gui;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/** JFileFilter to support selecting specific extensions in JFileDialog. */
public final class ExtensionFileFilter extends FileFilter {
	private Hashtable extensionMap = null;
	private String description = null;
	private String cachedDescription = null;
	/** whether the extension list is shown in the description */
	private boolean showExtensions = true;

	/** Creates a file filter without any extension. */
	public ExtensionFileFilter() {
		// The stored value is the filter itself; only the presence of a key matters.
		this.extensionMap = new Hashtable();
	}
	
	/** Creates a file filter that accepts files with the given extension.
	  * @param extension the extension to accept
	  */
	public ExtensionFileFilter (String extension) {
		this(extension,null);
	}
	
	/**
     * Creates a file filter from the given string extension.
     * 
     * @param extension the extension to accept
     * @param description the description of the filter
     */
    private ExtensionFileFilter (String extension, String description) {
        // The description argument is not stored, so description stays null.
        this();
        if (extension != null) addExtension (extension);
    }
    
    /**
     * Creates a file filter that accepts the given extensions.
     * 
     * @param converter the extensions to accept
     */
    public ExtensionFileFilter (String[] converter) {
        this(converter, null);
    }
    
    /**
     * Creates a file filter that accepts the given extensions.
     * 
     * Note that the "." before the extensions is not needed
     * 
     * @param converter the extensions to accept
     * @param description the description of the filter
     */
    private ExtensionFileFilter (String[] converter, String description) {
        this();
        for (int i = 0; i < converter.length; i++) {
            addExtension (converter[i]);
        }
    }
    
    /* (non-Javadoc)
     * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
     */
    @Override
    public final boolean accept (File f) {
        if (f != null) {
        	String extension;
            // Directories are always accepted so the user can browse into them.
            if (f.isDirectory()) {
               return true; 
            }
            if ((extension = getExtension (f)) != null && ((extensionMap.get(getExtension(f))) != null)) {
            	return true;
            }
        }
        return false;
    }
    
    /**
     * Return the extension portion of the file's name .
     * 
     * @param f file to analyze
     * @return String extension or null if not found
     */
    private static String getExtension (File f) {
        if (f != null) {
        	String name;
        	int lastDot;
            // A leading dot, as in ".profile", and a trailing dot both yield no extension. For
            // example "data.CSV" gives "csv".
            if ((lastDot = (name = f.getName()).lastIndexOf('.')) > 0 && lastDot < name.length() - 1) {
                return name.substring(lastDot+1).toLowerCase();
            }
        }
        return null;
    }
    
    /**
     * Adds a file extension to filter against.
     * The "." before the extension is not needed.
     */
    private void addExtension(String extension) {
        if (extensionMap == null) {
            extensionMap = new Hashtable (5);
        }
        // Keys are lower case, matching getExtension, so matching is case-insensitive.
        extensionMap.put(extension.toLowerCase(), this);
        // Clearing the cache makes getDescription rebuild its text to include the new extension.
        cachedDescription = null;
    }

    /* (non-Javadoc)
     * @see javax.swing.filechooser.FileFilter#getDescription()
     */
    @Override
    public final String getDescription() {
       if(cachedDescription == null) {
           if (description == null || showExtensions) {
               // Example: with extensions csv and qif the result is "(.csv, .qif)", in Hashtable
               // key order.
               cachedDescription = (description==null ? "(" : description+" (");
               // build the description from the extension list
               Enumeration extensions = extensionMap.keys();
               if(extensions != null) {
                   // An empty map throws NoSuchElementException here, since keys() is never null.
                   cachedDescription += ("." + (String) extensions.nextElement());
                   while(extensions.hasMoreElements()) {
                       cachedDescription += (", " + (String) extensions.nextElement());
                   }
               }
               cachedDescription += ")";
           } else {
               cachedDescription = description;
           }
       }
       return(cachedDescription);
    }
}
