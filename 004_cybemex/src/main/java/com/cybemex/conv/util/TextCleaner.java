/*
 * Cleans a description string by running the enabled options in a fixed order: dates, currency
 * amounts, phones, state codes, prefixed numbers, punctuation, special characters, digits,
 * spacing, short words, case and repeats. The user's substitution rules run last. The option
 * fields and rule list come from OptionsClean. load fills them from "clean" settings keys,
 * compilePatterns gives each rule a case-insensitive Pattern, and clean applies those patterns.
 * The Settings constructor runs load and then compilePatterns; any other caller of load must do
 * the same before clean can apply new rules.
 */
package com.cybemex.conv.util;

import com.cybemex.conv.BaseConverter;

import com.cybemex.util.Settings;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Cleans text using the enabled options and the text substitution rules.
 * The text substitution rules are stored in multiple settings.
 * <code><pre>
 * Rule contains text to remove.
 * Rule text is case insensitive.
 * Use a leading/trailing / for regular expressions.
 * Rule can contain * wildcard characters.
 * Rule * will match zero or more word characters.
 * Rule ? will match an optional single character.
 * Rule words match from the beginning of a word.
 * Secondary text is the replacement text.
 *
 * [Rule]     [Secondary]
 *
 * Lunch      Downtown Deli
 * /lun|din/  Downtown Deli
 * Deli*      Downtown Deli
 * </pre></code>
 */

public final class TextCleaner extends OptionsClean {

	public static String punctuation = ".,:;?!-";
    /**
     * Matches one punctuation character; clean turns each into a space so neighbouring words stay
     * apart, e.g. "A,B" becomes "A B".
     */
    private static String punctuationRegex = "[\\.,:;\\?!\\-]";

	public static String specialChars = "'\"()[]/\\*+=#";
    /**
     * Matches one special character; clean deletes these outright, e.g. "O'Brien" becomes
     * "OBrien".
     */
    private static String specialCharsRegex = "['\"\\(\\)\\[\\]\\\\/\\*\\+=#]";
    private static String digitRegex = "[0-9]";
    private static String numberRegex = "[0-9]+";
    /**
     * Consumes the whitespace before a match, while wordEndRegex only looks ahead, so removing a
     * token mid-text leaves one space instead of two.
     */
    private static String wordStartRegex = "(?:^|\\s)";
    private static String wordEndRegex = "(?=\\s|$)";
    /**
     * Used without a case flag, so "CA" as a whole word is removed, but "ca" and "CAL" are not.
     */
    private static String stateRegex = "\\b(AL|AK|AZ|AR|CA|CO|CT|DE|FL|GA|HI|ID|IL|IN|IA|KS|KY|LA|ME|MD|MA|MI|MN|MS|MO|MT|NE|NV|NH|NJ|NM|NY|NC|ND|OH|OK|OR|PA|RI|SC|SD|TN|TX|UT|VT|VA|WA|WV|WI|WY|GU|PR|VI)\\b";

    // North American phone number
    private static String phoneRegex = "(?:(?:\\+?1\\s*(?:[.-]\\s*)?)?(?:(\\s*([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9])\\s*)|([2-9]1[02-9]|[2-9][02-8]1|[2-9][02-8][02-9]))\\s*(?:[.-]\\s*)?)([2-9]1[02-9]|[2-9][02-9]1|[2-9][02-9]{2})\\s*(?:[.-]\\s*)?([0-9]{4})";
    /**
     * A "#" followed by any run of "#" and digits; prefixedWordRegex lets letters come first, so
     * "Store#123" matches.
     */
    private static String prefixRegex = "#[#0-9]*";
    private static String prefixedWordRegex = "[a-zA-Z]*" + prefixRegex;

    public TextCleaner(Settings settings) {
        if (settings !=  null) {
            load(settings);
        }
        compilePatterns();
    }

    /**
     * Neither loads nor compiles; clean applies no rule until load and then compilePatterns have
     * run.
     */
    public TextCleaner() {
    }

    @Override
    public void load(Settings settings) {
        smallNumbers = settings.getInt("cleansmnumb", 0);
        smallWords = settings.getInt("cleansmword", 0);
        caseMode = settings.getInt("cleancase", 0);
        noDates = settings.getBoolean("cleannodates", false);
        noCurrency = settings.getBoolean("cleannocurrency", false);
        noPhone = settings.getBoolean("cleannophone", false);
        noPunctuation = settings.getBoolean("cleannopunc", false);
        noSpecial = settings.getBoolean("cleannospec", false);
        compress = settings.getBoolean("cleancompress", false);
        noNumbers = settings.getBoolean("cleannonumbers", false);
        noPrefixNumbers = settings.getBoolean("cleannoprefixnumbers", false);
        noRepeat = settings.getBoolean("cleannorepeat", false);
        noState = settings.getBoolean("cleannostate", false);

        // Earlier rules are discarded first, so loading replaces the list instead of appending to
        // it.
        resetSubstitutions();
        for (int i = 0; i < 100; i++) {
            try {
                // All 100 slots are read and blank ones skipped, so gaps in numbering are allowed;
                // an empty replacement deletes the matched text.
                String remove = settings.getString("cleanremove" + (i + 1), "");
                String replace = settings.getString("cleanreplace" + (i + 1), "");
                if (remove.length() > 0) {
                    substitutions.add(new Substitute(this, remove, replace));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure stops reading later slots; rules added before it are kept.
                return;
            }
        }
    }

	@Override
	public void save(Settings settings) {
        settings.getIntOrDefault("cleansmnumb", smallNumbers);
        settings.getIntOrDefault("cleansmword", smallWords);
        settings.getIntOrDefault("cleancase", caseMode);
        settings.getBooleanOrDefault("cleannodates", noDates);
        settings.getBooleanOrDefault("cleannocurrency", noCurrency);
        settings.getBooleanOrDefault("cleannophone", noPhone);
        settings.getBooleanOrDefault("cleannopunc", noPunctuation);
        settings.getBooleanOrDefault("cleannospec", noSpecial);
        settings.getBooleanOrDefault("cleancompress", compress);
        settings.getBooleanOrDefault("cleannonumbers", noNumbers);
        settings.getBooleanOrDefault("cleannoprefixnumbers", noPrefixNumbers);
        settings.getBooleanOrDefault("cleannorepeat", noRepeat);
        settings.getBooleanOrDefault("cleannostate", noState);

        int i = 0;
        for (Substitute sub : (ArrayList<Substitute>) substitutions) {
        	// Rules of one character or less are not passed on and use no number, so the rest are
        	// renumbered from 1: rules "x" and "Deli" save as cleanremove1 = "Deli".
        	if (sub.removeText == null || sub.removeText.length() <= 1) {
                continue;
            }
            i++;
            settings.getStringOrDefault("cleanremove" + i, sub.removeText);
            settings.getStringOrDefault("cleanreplace" + i, sub.replaceText == null ? "" : sub.replaceText);
        }
        // Keys above the last written rule are emptied, so deleted rules do not come back on load.
        while (i < maxSubstitutions)
            settings.getStringOrDefault("cleanremove" + (++i), "");
	}

    /** Compile regular expression patterns */
    public void compilePatterns() {
        for (Substitute sub : (ArrayList<Substitute>) substitutions) {
            try {
                if (sub == null || sub.removeText == null || sub.removeText.length() < 2) {
                    continue;
                }
                // Rules match case-insensitively against the lowercased text in clean. A regex
                // keeps its case, so escapes such as \S keep their meaning.
                String find = sub.removeText.trim();
                // Plain rules are lowercased and rewritten. "." and parentheses are escaped before
                // "?" becomes ".?", so the wildcard dot stays unescaped. An inner "*" becomes
                // "\w*\b" and a leading one "\b\w*". For example, "Deli*" gives "\bdeli\w*\b" and
                // "Lunch" gives "\blunch", which also matches "Lunchbox". Other metacharacters
                // such as "+" pass through as regex syntax.
                String regex;
                if (find.startsWith("/") && find.endsWith("/")) {
                    regex = find.substring(1, find.length() - 1);
                } else {
                    // Match from the beginning of a word - won't work if word has leading punctuation
                    regex = "\\b" + find.toLowerCase()
                            .replaceAll("\\.", "\\\\.")
                            .replaceAll("\\(", "\\\\(")
                            .replaceAll("\\)", "\\\\)")
                            .replaceAll("\\?", ".?")
                            .replaceAll("(?<!^)\\*", "\\\\w*\\\\b")
                            .replaceAll("^\\*", "\\\\b\\\\w*");
                }
                sub.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                sub.pattern = null; // Ignore items with bad syntax
            }
        }
    }

    /** Clean a text */
    public String clean(String text, DateParser dateParser) {
        String[] words;

        // Remove date strings
        if (noDates) {
            // dateParser is used only here, so it may be null when noDates is off.
            text = dateParser.stripNoise(text);
        }
        if (noCurrency) {
            text = text.replaceAll(wordStartRegex + BaseConverter.CURRENCYREGEX + wordEndRegex, "");
        }
        if (noPhone) {
            text = text.replaceAll(wordStartRegex + phoneRegex + wordEndRegex, "");
        }
        if (noState) {
            text = text.replaceAll(stateRegex, "");
        }
        if (noPrefixNumbers) {
            // Splitting on single spaces and dropping empty pieces also collapses space runs:
            // "Store#12 #34 Main" becomes "Store Main".
            words = text.split(" ");
            text = "";
            for (String word : words) {
                if (word.matches(prefixedWordRegex)) {
                    word = word.replaceAll(prefixRegex, "");
                }
                if (word.length() > 0) {
                    text += word + " ";
                }
            }
            text = text.trim();
        }
        if (noPunctuation) {
            text = text.replaceAll(punctuationRegex, " ");
        }
        if (noSpecial) {
            text = text.replaceAll(specialCharsRegex, "");
        }
        if (noNumbers) {
            words = text.split(" ");
            text = "";
            for (String word : words) {
                // A word made only of "#" and digits keeps just its "#", e.g. "#123" becomes "#";
                // empty pieces from double spaces survive this step.
                if (word.matches(prefixRegex) && !word.matches(numberRegex)) {
                    word = word.replaceAll(digitRegex, "");
                }
                text += word + " ";
            }
            text = text.trim();
        }
        if (compress) {
            text = text.replaceAll("\\s+", " ").trim();
        }
        if (smallNumbers > 0 || smallWords > 0) {
            words = text.split(" ");
            text = "";
            for (String word : words) {
                // With smallWords 2 and smallNumbers 3, "Pay to 42 Acme 123 1234" becomes "Pay
                // Acme 1234". "to" and "42" fail the word limit and "123" the number limit. A word
                // limit also drops empty pieces.
                if (smallWords != 0 && word.length() <= smallWords) {
                    continue;
                }
                if (word.matches(numberRegex) && word.length() <= smallNumbers) {
                    continue;
                }
                text += word + " ";
            }
            text = text.trim();
        }
        if (caseMode != 0) {
            words = text.split(" ");
            text = "";
            for (String word : words) {
                if (word.length() > 1) {
                    // One-character words keep their case. Negative modes lowercase, 1 capitalises
                    // and 2 uppercases; any other positive value leaves words unchanged.
                    if (caseMode < 0) {
                        word = word.toLowerCase();
                    }
                    if (caseMode == 1) {
                        word = word.substring(0, 1).toUpperCase() + (word.length() > 1 ? word.substring(1).toLowerCase() : "");
                    }
                    if (caseMode == 2) {
                        word = word.toUpperCase();
                    }
                }
                text += word + " ";
            }
            text = text.trim();
        }
        if (noRepeat) {
            /* Remove consecutive duplicate words */
            words = text.split(" ");
            text = "";
            String prev = "";
            for (String word : words) {
                // Case is ignored and prev advances with every word, so "Deli deli DELI Shop"
                // becomes "Deli Shop".
                if (!word.equalsIgnoreCase(prev)) {
                    text += word + " ";
                }
                prev = word;
            }
            text = text.trim();
        }

        // Apply substitutions in order
        for (Substitute sub : (ArrayList<Substitute>) substitutions) {
            if (sub == null || sub.pattern == null) {
                continue;
            }
            Pattern p = sub.pattern;
            String rText = sub.replaceText == null ? "" : sub.replaceText;
            // The match runs on a lowercased copy but the splice uses the original, so text
            // outside the match keeps its case: rule "Lunch" with "Downtown Deli" turns "LUNCH at
            // 5" into "Downtown Deli at 5". The replacement is concatenated literally, and each
            // rule sees the earlier rules' output.
            Matcher m = p.matcher(text.toLowerCase());
            // Only the first match of each rule is replaced; the text after it keeps its spacing
            // and only the ends of the result are trimmed.
            if (m.find()) {
                text = (text.substring(0, m.start()) + rText + text.substring(m.end())).trim();
            }
        }
        return text;
    }

    @Override
    public void resetSubstitutions() {
        // The capacity only presizes the list; it does not cap how many rules it holds.
        substitutions = new ArrayList(maxSubstitutions);
    }
}
