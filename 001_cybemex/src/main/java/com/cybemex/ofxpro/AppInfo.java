/*
 * Holds the version label that ConverterApp passes to its window.
 */
package com.cybemex.ofxpro;

public final class AppInfo {
    public static String version = "10.1.01 04/22/17";
}
