package com.cybemex.qxf2xxx;

import com.cybemex.conv.ui.ColorTheme;

/** This class launches the appropriate converter based on the arguments it is called with.
 *
 */
public class QXF2xxxMain {

    /**
     * @param args Either -console, a URL or the name of a .qxf file
     */
    public static void main(String[] args) {
        // The palette is initialized before the launcher builds any window.
        ColorTheme.applyTheme();
        new ConverterLauncher(args);
    }
}
