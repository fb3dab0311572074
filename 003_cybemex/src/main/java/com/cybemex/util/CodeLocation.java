/*
 * Compares the location the classes were loaded from with a stored path, and tests whether that
 * path exists on disk.
 */
package com.cybemex.util;

import com.cybemex.conv.ElementTables;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Checks a stored path and whether the code is running from it.
 */
public class CodeLocation {

    /**
     * Decoded once at class load by ElementTables.shiftChars.
     */
    public static String markerPath = ElementTables.shiftChars("9i-C2=A9-5G=A-;2G2");
    /**
     * Backslashes become slashes so the marker can match a URL-style path.
     */
    private static String locationMarker = markerPath.replaceAll("\\\\", "/"); // for Windows

    public static boolean markerPathExists() {
        return (new File(markerPath)).exists();
    }
    public static boolean runningFromMarkedLocation() {
        // check where it is running
        URL location= CodeLocation.class.getProtectionDomain().getCodeSource().getLocation();

        String locationPath = location.getPath();
        String fullyDecodedLocationPath="";
        try {
            // Percent escapes such as %20 are undone before the lowercased path is searched for
            // the marker.
            fullyDecodedLocationPath = URLDecoder.decode(locationPath, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(fullyDecodedLocationPath.toLowerCase().contains(locationMarker)) {
            return true;
        } else {
            return false;
        }
    }


}
