package com.cybemex.conv.util;

import com.cybemex.conv.Converter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Removes noise from memo text, substitutes tokens
 */

public final class TextCleaner extends OptionsClean {

    /**
     * This must list the same characters as punctuationRegex below; the same applies to
     * specialChars and specialCharsRegex.
     */
    public static String punctuation = ".,:;?!-";
    private static String punctuationRegex = "[\\.,:;\\?!\\-]";

    public static String specialChars = "'\"()[]/\\*+=#";
    private static String specialCharsRegex = "['\"\\(\\)\\[\\]\\\\/\\*\\+=#]";

    private static String digitRegex = "[0-9]";
    private static String digitsRegex = digitRegex + "+";
    /**
     * The boundaries consume the surrounding whitespace. After a match eats the space, the next
     * word cannot match in the same pass. With noState, "CA NY" becomes "NY".
     */
    private static String startBoundary = "(?:^|\\s)";
    private static String endBoundary = "(?:\\s|$)";

    /**
     * Used without a case flag, so only upper-case codes are removed; "ca" stays.
     */
    private static String stateAbbreviationRegex =
            "\\b(AL|AK|AZ|AR|CA|CO|CT|DE|FL|GA|HI|ID|IL|IN|IA|KS|KY|LA|ME|MD|MA" +
                    "|MI|MN|MS|MO|MT|NE|NV|NH|NJ|NM|NY|NC|ND|OH|OK|OR|PA|RI|SC|SD|TN|TX|UT|VT|VA|WA|WV|WI|WY" +
                    "|GU|PR|VI)\\b";

    private static String phoneRegex = "(?:(?:\\+?1\\s*(?:[.-]\\s*)?)?" +
            "(?:(\\s*([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]\u200c\u200b)\\s*)|([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]))" +
            "\\s*(?:[.-]\\s*)?)([2-9]1[02-9]\u200c\u200b|[2-9][02-9]1|[2-9][02-9]{2})\\s*(?:[.-]\\s*)?([0-9]{4})";

    private static String hashNumberRegex = "#[#0-9]*";
    private static String alphaThenHashRegex = "[a-zA-Z]*" + hashNumberRegex;


    /**
     *  Constructor loading options from preferences
     *
     */

    public TextCleaner(com.cybemex.util.PrefStore store) {

        // A null store keeps the field defaults, including compress = true.
        if (store != null) load(store);

        // Runs after load so that the rules just read get their patterns.
        compilePatterns();

    } // end TextCleaner


    public TextCleaner() {
    }


    // compile the substitution patterns

    public final void compilePatterns() {

        // compile each Regex pattern before use

        for (Substitute s : substitutions) {

            String squiggle;

            try {
                // Like save, a search text shorter than two characters is skipped.
                if (null == s || null == s.search || s.search.length() < 2) continue;

                squiggle = s.search.trim();

                // text between slashes is used as a regex as is

                if (squiggle.startsWith("/") && squiggle.endsWith("/"))
                    squiggle = squiggle.substring(1, squiggle.length() - 1);

                else {
                    // always look for words instead of word pieces // add  \b in front to lock it down
                    squiggle = "\\b" + squiggle.toLowerCase().replaceAll("\\.", "\\\\.")
                            .replaceAll("\\(", "\\\\(")
                            .replaceAll("\\)", "\\\\)")
                            .replaceAll("\\?", ".?")
                            .replaceAll("(?<!^)\\*", "\\\\w*\\\\b")
                            .replaceAll("^\\*", "\\\\b\\\\w*");
                }

                s.pattern = Pattern.compile(squiggle, Pattern.CASE_INSENSITIVE);
            }
            catch (PatternSyntaxException pse) {
                // A rule whose regex does not compile gets no pattern, and clean skips it.
                s.pattern = null;
            }
        }
    } // end compilePatterns


    /**
     *    Clean option is true, so process the payee text
     *
     * @return - cleaned payee text
     */

    public final String clean(String pay, DateParser dateParse) {

        // The steps run in a fixed order that matters. Punctuation turns into spaces before
        // compress runs, and substitutions see the fully cleaned text.
        String balt;

        // search for and remove validated date strings

        if (noDates) {

            if (dateParse == null) dateParse = null;

            if (dateParse != null) pay = dateParse.stripDates(pay);
        }

        // use regex to remove X.XX, $X.XX, $X,XXX.XX, even $.XX (but not just X)

        if (noCurrency) {

            balt = pay.replaceAll(
                    startBoundary + Converter.CURRENCYREGEX + endBoundary, " ");
            pay = balt.trim();
        }

        // remove US phone number formats

        if (noPhone) {

            balt = pay.replaceAll(
                    startBoundary + phoneRegex + endBoundary, " ");
            pay = balt.trim();
        }

        // strip US state code

        if (noState) {

            balt = pay.replaceAll(
                    startBoundary + stateAbbreviationRegex + endBoundary, " ");
            pay = balt.trim();
        }

        // remove # numbers from words made of letters followed by a # number

        if (noPrefixNumbers) {

            // Empty pieces left by double spaces are dropped by the length check below.
            String[] words = pay.split(" ");
            String news = "";

            for (String word : words) {

                // A bare "#12" also matches, because letters are optional, and the word
                // disappears.
                if (word.matches(alphaThenHashRegex))
                    word = word.replaceAll(hashNumberRegex, "");

                if (word.length() > 0) {
                    news += word + " ";
                }
            }
            pay = news.trim();
        }

        // strip non-accented punctuation

        if (noPunc) {

            // Punctuation is replaced with a space, so "a,b" becomes "a b". Special characters
            // below are removed outright: "o'neil" becomes "oneil".
            pay = pay.replaceAll(punctuationRegex, " ");
        }

        // remove special chars

        if (noSpec) {

            pay = pay.replaceAll(specialCharsRegex, "");
        }

        // remove the digits from # numbers

        if (noNumbers) {

            String[] words = pay.split(" ");
            String news = "";

            for (String word : words) {

                // "#123" becomes "#".
                if (word.matches(hashNumberRegex) && !word.matches(digitsRegex))
                    word = word.replaceAll(digitRegex, "");

                // Unlike the prefix step, empty words are kept here. Double spaces survive unless
                // compress is on.
                news += word + " ";
            }
            pay = news.trim();
        }

        // remove double spaces or whitespace

        if (compress) {

            pay = pay.replaceAll("\\s+", " ").trim();
        }

        // strip numbers up to the number threshold, or words up to the word threshold

        if (smallNumberMode > 0 || smallWordMode > 0) {

            // always check digits separately
            String[] words = pay.split(" ");
            String keep = "";

            for (String word : words) {

                // smallWordMode also applies to numbers. With 2, both "of" and "12" are dropped,
                // whatever smallNumberMode is.
                if ((smallWordMode == 0 || word.length() > smallWordMode)
                        && (!word.matches(digitsRegex) || word.length() > smallNumberMode))

                    // word size threshold, plus check for size threshold if any

                    keep += word + " ";
            }
            pay = keep.trim();
        }

        // adjust case to title case, lower case, or upper case

        if (caseMode != 0) {

            String[] words = pay.split(" ");
            String newer = "";

            for (String word : words) {

                // Single-character words keep their case in every mode.
                if (word.length() > 1) {

                    // force all words lower case

                    if (caseMode < 0) word = word.toLowerCase();

                    if (caseMode == 1)

                        word = word.substring(0, 1).toUpperCase()
                                + (word.length() > 1 ? word.substring(1).toLowerCase() : "");

                    // force all words upper case

                    if (caseMode == 2) word = word.toUpperCase();
                }
                newer += word + " ";
            }
            pay = newer.trim();
        }

        // remove repeats

        if (noRepeat) {

            String[] words = pay.split(" ");
            String last = "";
            String newer = "";

            for (String word : words) {

                // Only the previous word is compared, ignoring case: "a A b a" becomes "a b a".
                if (!word.equalsIgnoreCase(last)) {

                    newer += word + " ";
                }

                last = word;
            }
            pay = newer.trim();
        }

        // use java to ignore case in replace string parsing
        // always compile the pattern before using

        for (Substitute s : substitutions) {

            Substitute p = s;
            Pattern s1;

            if (null == p || null == p.pattern) continue;

            if (pay == null) continue;

            s1 = p.pattern;

            // string replace

            String newer = p.replacement == null ? "" : p.replacement;

            // search is case insensitive by matching against lower case text
            // pattern is anchored at word beginning only

            Matcher m = s1.matcher(pay.toLowerCase());

            // Only the first match of each rule is replaced.
            if (m.find())

                pay = (pay.substring(0, m.start())
                        + newer
                        + pay.substring(m.end())).trim();
        }

        return pay;

    } // end clean


    @Override
    public final void clearSubstitutions() {

        substitutions = new ArrayList<Substitute>(maxRules);
    }

}
