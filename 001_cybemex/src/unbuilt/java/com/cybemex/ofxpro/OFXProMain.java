/*
 * Entry point: its static block turns on legacy merge sort before main applies the theme and
 * starts ConverterApp.
 */
package com.cybemex.ofxpro;

import com.cybemex.conv.gui.Theme;

public class OFXProMain {
    static {
        try {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        } catch (Exception ignored) {
        }
    }

    public static void main(String[] args) {
        Theme.applyTheme();
        new ConverterApp(args);
    }
}
