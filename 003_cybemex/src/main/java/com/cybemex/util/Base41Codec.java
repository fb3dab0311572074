/*
 * Converts bytes to text and back with a 41-symbol alphabet: each pair of bytes becomes a 16-bit
 * value written as three base-41 digits, which fits because 41³ = 68921 exceeds 65535. Odd-length
 * input gets a zero byte appended, so decoding returns it padded to even length.
 */
package com.cybemex.util;

/** Encodes bytes as text in a 41-character alphabet, three characters for every two bytes. */
public final class Base41Codec {

    /** Excludes the characters | & { } * and ^ */
    private static char[] ALPHABET = {
            36,'1','2','3','4','5','6','7','8','9',
            'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
            'a','b','h','m','r'};

    /** Decodes a Base41 string into a byte array */
    public static byte[] decode(String data)
    {
        char[] digits = data.toCharArray();
        int dataLength = digits.length;

        // Two bytes per whole group of three characters; a trailing group of one or two characters
        // writes no bytes because of the j bounds checks below.
        byte[] bytes = new byte[(((int)Math.ceil(dataLength / 3)) << 1)];
        for (int i = 0, j = 0; i < dataLength; i += 3, j += 2)
        {
            int[] digitVals = new int[3];
            for (int k=0; k<3 && i+k<dataLength; k++) {
                for (digitVals[k]=0; digitVals[k]<41; digitVals[k]++) {
                    // linear search of the alphabet
                    if (digits[i+k]==ALPHABET[digitVals[k]]) {
                        break;
                    }
                }
                // A character not found in the alphabet counts as digit 0 rather than failing.
                if (digitVals[k]>=41){
                    digitVals[k]=0;
                }
            }

            // E.g. "2Hb": 2·1681 + 17·41 + 37 = 4096, which splits into bytes 16 and 0.
            int val = ((((digitVals[0]) * 41) + digitVals[1]) * 41) + digitVals[2];
            if (j < bytes.length) {
                bytes[j] = (byte)(val/256);
            }
            if (j < bytes.length - 1) {
                bytes[j + 1] = (byte)(val % 256);
            }
        }
        return bytes;
    }

    /** Encodes byte array into Base41 string */
    public static String encode(byte[] data)
    {
        int dataLength = data.length;

        // Odd?
        if (dataLength%2!=0) {
            dataLength++;
        }
        byte[] bytes = new byte[dataLength];
        System.arraycopy(data, 0, bytes, 0, data.length);

        char[] characters = new char[(((int)Math.ceil(dataLength/2))*3)];
        for (int i = 0, j = 0 ; i < bytes.length; i += 2, j += 3)
        {

            // Worked example: bytes 0x10, 0x00 give 4096; 4096 % 41 = 37 ('b'), 99 % 41 = 17
            // ('H'), and 99 / 41 = 2 ('2'), so the pair encodes as "2Hb".
            long val = ((bytes[i]&0xFF)<<8) + (bytes[i+1]&0xFF);
            characters[j + 2] = ALPHABET[(int)(val%41)]  ;
            val /= 41;
            characters[j + 1] = ALPHABET[(int)(val%41)];
            val /= 41;
            characters[j] = ALPHABET[(int)(val)];
        }
        return new String(characters);
    }


}
