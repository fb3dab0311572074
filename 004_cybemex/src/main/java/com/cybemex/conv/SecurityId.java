/*
 * Splits a 40-character identifier by position into five numbers. The first four characters are
 * read as decimal, then groups of 4, 8, 8 and 16 as hexadecimal. toString joins the five numbers
 * with colons. A wrong length or a bad group prints a message to standard output instead of
 * throwing.
 */
package com.cybemex.conv;

public final class SecurityId {
    private short prefix;
    public short middle;
    private int first;
    private int second;
    public int last;

    public SecurityId(Defaults defaults, String string) {
        this.prefix = (short)0;
        this.middle = (short)0;
        this.first = 0;
        this.second = 0;
        this.last = 0;
        PaddedHexFormat paddedHexFormat = new PaddedHexFormat(defaults, 4);
        PaddedHexFormat paddedHexFormat2 = new PaddedHexFormat(defaults, 8);
        PaddedHexFormat paddedHexFormat3 = new PaddedHexFormat(defaults, 16);
        if (string.length() == 40) {
            try {
                // Read as decimal, not hex, so "0012" gives 12.
                this.prefix = (short)Integer.parseInt(string.substring(0, 4));
                // The short cast wraps values above 7FFF, so "FFFF" gives -1.
                this.middle = (short)Integer.decode("#" + string.substring(4, 8)).intValue();
                // The int cast keeps only the low 32 bits, so "FFFFFFFF" gives -1.
                this.first = (int)Long.decode("#" + string.substring(8, 16)).longValue();
                this.second = (int)Long.decode("#" + string.substring(16, 24)).longValue();
                // The last field is 16 hex digits, read as a long like the two before it.
                this.last = (int)Long.decode("#" + string.substring(24)).longValue();
            }
            catch (NumberFormatException e) {
                System.out.println("SID Conversion error with " + string);
                this.middle = (short)0;
                this.prefix = (short)0;
                this.last = 0;
            }
        } else {
            // No exception is thrown, so every field stays 0.
            System.out.println("SID is wrong length " + string + " (" + string.length() + ")");
        }
    }

    @Override
    public final String toString() {
        // Prints every field in decimal, so a middle group of "00FF" shows as 255.
        return this.prefix + ":" + this.middle + ":" + this.first + ":" + this.second + ":" + this.last;
    }
}
