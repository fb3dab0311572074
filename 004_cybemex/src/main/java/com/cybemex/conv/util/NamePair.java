/*
 * Pairs a short account type code with its long label; the one-argument form uses the code for
 * both.
 */
package com.cybemex.conv.util;

final public class NamePair {
    String shortName;
    String longName;

    public NamePair(String shortName, String longName) {
        this.shortName = shortName;
        this.longName = longName;
    }

    public NamePair(String shortName) {
        this.shortName = shortName;
        this.longName = shortName;
    }
}
