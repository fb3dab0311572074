package com.cybemex.ofx2ofx;

/** Version of the conversion. */
public final class Version {
    /**
     * Shown to the converter UI as the program's version text.
     */
    public static String VERSION = "8.1.03 08/24/16";

}
