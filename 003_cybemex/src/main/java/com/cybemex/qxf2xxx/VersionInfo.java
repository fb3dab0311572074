/*
 * Holds the version text the launcher hands to the converter frame.
 */
package com.cybemex.qxf2xxx;

public final class VersionInfo {
    public static  String VERSION = "8.1.02 08/24/16";
}
