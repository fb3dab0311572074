package com.cybemex.pdf2ofx;

import com.cybemex.conv.gui.Theme;

/**
  * PDF to OFX application class. This class does the system
  * setup of the application and then launches the main program window.
  */

public class PDF2OFXMain {

    static {
        // Setting the property can throw a SecurityException under a security manager; it is
        // ignored so startup continues with the default sort.
        try {
            // This must run before any Arrays or Collections sort, because the choice of merge
            // sort is read once when the sorting classes are first used.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        } catch (Exception e) {
        }
    }


    /**
     * The theme is applied before the launcher so that every window it creates uses it.
     */
    public static void main(String[] args) {
        Theme.applyTheme();
        new Pdf2ofxLauncher(args);
    }

}
