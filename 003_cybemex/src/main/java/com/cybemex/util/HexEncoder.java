/*
 * Turns each byte into two upper-case hex digits, high nibble first.
 */
package com.cybemex.util;

/**
 * Converts a byte array to an upper-case hex string.
 */
public final class  HexEncoder {

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte []data) {
        char chars[] = new char[data.length << 1];
        int i, j;
        for(i=0; i<data.length; i++) {
            // Masking makes negative bytes unsigned, so -1 becomes 255 and prints as FF.
            j = data[i] & 0xFF;
            chars[i << 1 ] = HEX_DIGITS[j >>> 4];
            chars[ (i << 1) + 1] = HEX_DIGITS[j & 0x0F];
        }
        return new String(chars);
    }

}
