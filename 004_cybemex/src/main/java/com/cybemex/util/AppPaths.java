/*
 * Locates a fixed data path, decoded once at class load, and answers two questions about it:
 * whether a file exists there, and whether the location the running code was loaded from contains
 * that path in forward-slash form.
 */
package com.cybemex.util;

import com.cybemex.conv.ElementTables;

import java.io.File;
import java.net.URLDecoder;

public class AppPaths
{
    private static String dataPath = ElementTables
        .shiftChars("9i-C2=A9-5G=A-;2G2");

    /**
     * Backslashes become forward slashes so the marker can be compared with URL-style code-source
     * paths.
     */
    private static String pathMarker = dataPath.replaceAll("\\\\", "/");

    public static boolean dataFileExists()
    {
        return new File(dataPath).exists();
    }

    public static boolean runningFromMarkedPath()
    {
        String codePath = AppPaths.class.getProtectionDomain().getCodeSource()
            .getLocation().getPath();
        String decodedPath = "";
        try
        {
            // If decoding fails, the trace is printed rather than thrown, and the check below runs
            // against the empty decodedPath.
            decodedPath = URLDecoder.decode(codePath, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (decodedPath.toLowerCase().contains(pathMarker))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
