/*
 * Holds string constants produced at class load by TextCipher and PathCipher, plus helpers that
 * capitalize a word or wrap one in the separator constant.
 */
package com.cybemex.util;

import com.cybemex.conv.PathCipher;
import com.cybemex.conv.TextCipher;

public final class TextUtil {
    public static final String textOne = TextCipher.decode("gb");

    public static final String textFour;

    public static final String textTwo = TextCipher.decode("yvprafrq");

    public static final String textTen;

    public static final String separator;

    public static final String pairSeparator;

    public static final String prefix;

    public static final String textThree = TextCipher.decode("hagvy");

    public static final String textFive;

    public static final String textSix;

    public static final String textNine;

    public static final String textSeven;

    public static final String textEight;

    static {
        TextCipher.decode("hc");
        TextCipher.decode("pbcvrf");
        textFour = TextCipher.decode("hfre");
        textFive = TextCipher.decode("inyvq");
        TextCipher.decode("sbe");
        textSix = TextCipher.decode("gevny");
        textSeven = TextCipher.decode("rkcverq");
        textEight = TextCipher.decode("rkcerff");
        textNine = TextCipher.decode("jvgu");
        textTen = PathCipher.decode("!suZ");
        separator = TextCipher.decode(" ");
        // Uses separator, assigned a line earlier in this block, so the order of these assignments
        // matters.
        pairSeparator = TextCipher.decode(",") + TextUtil.separator;
        // Reads textTwo, whose field initializer runs before this block by textual order; textTwo
        // must be at least seven characters long.
        prefix = TextUtil.textTwo.substring(0, 7);
    }

    public static String capitalize(String word) {
        // An empty or null word throws, since the first character is taken without a length check.
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    public static String surround(String word) {
        return TextUtil.separator + word + TextUtil.separator;
    }
}
