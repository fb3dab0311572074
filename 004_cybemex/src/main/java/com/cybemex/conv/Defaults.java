/*
 * Holds a single mutable static int that starts at 1.
 */
package com.cybemex.conv;

public final class Defaults {
    public static int initialValue = 1;
}
