package com.cybemex.pdf2ofx;

/**
 * Application version and build date.
 */
public final class AppVersion {
    /**
     * This string is passed to ConverterWindow as the version shown to the user.
     */
    public static String version = "10.1.01 04/22/17";
}
