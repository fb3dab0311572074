/*
 * Reports whether a fixed install directory exists and whether the running code was loaded from a
 * path containing it.
 */
package com.cybemex.util;

import com.cybemex.conv.ElementTables;

import java.io.File;
import java.net.URLDecoder;

public class InstallCheck {
    private static String installPath = ElementTables.shiftChars("9i-C2=A9-5G=A-;2G2");

    /**
     * Backslashes become forward slashes so the marker can match the URL-style path given by the
     * code source.
     */
    private static String installMarker = installPath.replaceAll("\\\\", "/");

    public static boolean isInstalled() {
        boolean isDir = new File(installPath).exists(); // Check if path exists
        return isDir;
    }

    public static boolean isRunningFromInstall() {
        String jarPath = InstallCheck.class.getProtectionDomain()
                .getCodeSource().getLocation().getPath();
        String decodedPath = "";
        try {
            // Decoding turns escapes such as %20 back into characters before the substring test.
            decodedPath = URLDecoder.decode(jarPath, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (decodedPath.toLowerCase().contains(installMarker)) {
            return true;
        } else
            return false;
    }
}
