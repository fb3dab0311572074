/*
 * Recognizes a date string by trying a list of anchored regular expressions. For the first one
 * that matches, it rewrites the string into hyphen-separated form and hands it to DateConverter.
 * The constructor chooses month-first or day-first pattern lists, optionally adds compact numeric
 * forms, and may swap in localized month abbreviations. Those abbreviation strings and the
 * patterns built from them are static, so each construction overwrites them for later readers of
 * the static fields, while a parser keeps the pattern objects it was built with in its own arrays.
 * parseDate returns a ParsedDate with the matched pattern and, when conversion succeeds, a QDate;
 * stripNoise removes date-like tokens from free text.
 */
package com.cybemex.conv.util;

import com.cybemex.util.DateConverter;
import com.cybemex.util.QDate;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;

/** Recognizes dates in numeric and month-name formats, with localized
  month abbreviations for some system languages. */
public final class DateParser {

  /** Year appended to formats that carry no year */
  private static int fallbackYear = 1200;

  /** Abbreviated month names; replaced by localized names for some
    system languages. */
  public static String
    monthAbbrev = "(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)",
    monthAbbrevLower = "(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)\\.?",
    monthAbbrevUpper = "(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)";

  /** Full names of months in English, stored lower case */
  private static String monthFullNames =
    "(january|february|march|april|may|june|july|august|september|"+
    "october|november|december)";

  /** Ordinal suffix following a one- or two-digit day number. */
  private static String ordinalSuffix =
    "(?:(?<= \\d)|(?<= \\d\\d)|(?<=^\\d)|(?<=^\\d\\d))(st|nd|rd|th)(?=[, ])";

  // Date regex constants
  private static String usDateRegex =
      "([0]?[1-9]|[1][0-2])([- \\/\\.]|- )(([0-2]?\\d{1})|([3][0,1]{1}))"+
      "([- \\/\\.]|- )((19|20)?\\d{2})";
  /**
   * Day, then month number, then a two- or four-digit year, e.g. "15.03.2024" or "5-3-24".
   * Separators are space, hyphen, slash, dot or "- ".
   */
  private static String dayFirstDateRegex =
      "(([0-2]?\\d{1})|([3][0,1]{1}))([- \\/\\.]|- )([0]?[1-9]|[1][0-2])"+
      "([- \\/\\.]|- )((19|20)?\\d{2})";
    private static String isoDateRegex =
      "((19|20)\\d{2})([- \\/\\.]|- )([0]?[1-9]|[1][0-2])([- \\/\\.]|- )"+
      "(([0-2]?\\d{1})|([3][0,1]{1}))";
    /**
     * Unlike dayMonthRegex, allows " - " as a separator but not a dot, e.g. "3/15" or "03 - 15".
     */
    private static String monthDayRegex =
      "([0]?[1-9]|[1][0-2])([- \\/]| - |- )(([0-2]?\\d{1})|([3][0,1]{1}))";
    private static String dayMonthRegex =
      "(([0-2]?\\d{1})|([3][0,1]{1}))([- \\/\\.]|- )([0]?[1-9]|[1][0-2])";
    /**
     * Matches forms such as "5th march", "05-march" or "5march"; the ordinal and the separator are
     * optional.
     */
    private static String dayMonthNameRegex =
      "(([0-2]?\\d{1})|([3][0,1]{1}))(th|st|nd|rd)?([ \\-]| \\-)?"+
      monthFullNames;
    private static String monthNameDayRegex =
      monthFullNames+
      "([ \\-]| \\-)?(([0-2]?\\d{1})|([3][0,1]{1}))(th|st|nd|rd)?";
    private static String monthNameDayYearRegex =
      monthFullNames+
      "([ \\-]| \\-)?(([0-2]?\\d{1})|([3][0,1]{1}))(th|st|nd|rd)?"+
      "(,?[- \\/])((19|20)?\\d{2})";

  // Date match patterns
  private static Pattern usDatePattern = Pattern.compile(
    "^"+usDateRegex+"\\*?$");
  private static Pattern dayFirstDatePattern = Pattern.compile(
    "^"+dayFirstDateRegex+"\\*?$");
  private static Pattern isoDatePattern = Pattern.compile(
    "^"+isoDateRegex+"\\*?$");
  /**
   * A trailing "r" is allowed here; parseDate strips it when it follows two digits.
   */
  private static Pattern monthDayPattern = Pattern.compile(
    "^"+monthDayRegex+"[\\*r]?$");
  /**
   * Allows a trailing dot as in "15.03.", which parseDate strips as a trailing non-word character.
   */
  private static Pattern dayMonthPattern = Pattern.compile(
    "^"+dayMonthRegex+"[\\*.]?$");
  private static Pattern dayMonthNamePattern = Pattern.compile(
    "^"+dayMonthNameRegex+"\\*?$");
  private static Pattern monthNameDayPattern = Pattern.compile(
    "^"+monthNameDayRegex+"\\*?$");
  /**
   * Accepts any one trailing non-word character, such as a period after the year.
   */
  private static Pattern monthNameDayYearPattern = Pattern.compile(
    "^"+monthNameDayYearRegex+"\\W?$");
  private static Pattern shortUsDatePattern = Pattern.compile(
    "^([0][1-9]|[1][0-2])"+
    "(([0-2]\\d{1})|([3][0,1]{1}))\\*?$");
  /**
   * Digits only, MMDDYY or MMDDYYYY, e.g. "031524". Here the month and day each need two digits.
   */
  private static Pattern compactDatePattern = Pattern.compile(
    "^([0][1-9]|[1][0-2])(([0-2]\\d{1})|([3][0,1]{1}))((19|20)?\\d{2})\\*?$");
  public static Pattern dayMonthYearPattern = Pattern.compile(
    "^(([0-2]?\\d{1})|([3][0,1]{1}))([- \\/\\.]|- )((19|20)?\\d{2})$");
  /**
   * Not anchored, so it can find a full month-name date inside longer text.
   */
  public static Pattern monthNameDayYearWordPattern = Pattern.compile(
    "\\b"+monthNameDayYearRegex+"\\b");
  public static Pattern yearWordPattern = Pattern.compile(
    "\\b((19|20)\\d{2})\\b\\)?");
  public static Pattern yearOnlyPattern = Pattern.compile(
    "^((19|20)?\\d{2})\\W?$");
  /**
   * Two month-first dates joined by a hyphen, with an optional leading colon, e.g.
   * "1/5/2024-1/31/2024".
   */
  public static Pattern dateRangePattern = Pattern.compile(
    "^\\:?([0]?[1-9]|[1][0-2])([- \\/\\.]|- )(([0-2]?\\d{1})|"+
    "([3][0,1]{1}))([- \\/\\.]|- )((19|20)?\\d{2})"+
    "-([0]?[1-9]|[1][0-2])([- \\/\\.]|- )(([0-2]?\\d{1})|"+
    "([3][0,1]{1}))([- \\/\\.]|- )((19|20)?\\d{2})$");

  // Month abbreviation patterns, built in the constructor
  private static Pattern monthAbbrevDayYearPattern;
  private static Pattern dayMonthAbbrevYearPattern;
  private static Pattern monthAbbrevDayPattern;
  public static Pattern monthAbbrevDaySlashPattern;
  private static Pattern dayMonthAbbrevPattern;
  public static Pattern dayMonthAbbrevSlashPattern;
  private static Pattern dayMonthAbbrevNoYearPattern;

  /** Patterns tried in order to recognize a date */
  private Pattern candidatePatterns[];

  /** Patterns of formats without a year; the fallback year is appended */
  private Pattern ambiguousPatterns[];

  /** Regular expressions for removing date-like elements */
  private String noiseRegexes[];

  /** System language */
  private static final String language = Locale.getDefault().getLanguage();

  /** Replace Dutch "maa" with "mrt" */
  private boolean replaceMaaFlag;

  /** Parse compact numeric dates (MMDD/MMDDYY) */
  private boolean compactNumericDatesFlag;

  /** Replace " I" with " J" before parsing */
  private boolean swapIToJFlag;

  /**
   * Same as the three-argument form with the I-to-J swap off.
   */
  public DateParser(boolean usePreferredFormat, boolean parseCompactDates) {
    this(usePreferredFormat, parseCompactDates, false);
  }

  /** Parse entries using selected date format */
  public DateParser(boolean usePreferredFormat, boolean parseCompactDates,
    boolean swapIToJ) {
    // Localized abbreviations apply only in day-first mode on a non-English system. The language
    // is read once, from the default locale, when the class loads. The lower- and upper-case forms
    // are then derived from whatever monthAbbrev holds.
    if (!(usePreferredFormat || language.equals("en"))) {
      System.out.println("Language is "+language);
      if (language.equals(new Locale("es").getLanguage())) {
        monthAbbrev = "(Ene|Feb|Mar|Abr|May|Jun|Jul|Ago|Sep|Oct|Nov|Dic)\\.?";
      }
      if (language.equals(new Locale("fr").getLanguage())) {
        monthAbbrev = "(Jan|Fev|Mar|Avr|Mai|Jun|Jul|Aou|Sep|Oct|Nov|Dec)\\.?";
      }
      if (language.equals(new Locale("de").getLanguage())) {
        monthAbbrev = "(Jan|Feb|Mrz|Apr|Mai|Jun|Jul|Aug|Sep|Okt|Nov|Dez)\\.?";
      }
      if (language.equals(new Locale("nl").getLanguage())) {
        monthAbbrev = "(Jan|Feb|Mrt|Apr|Mei|Jun|Jul|Aug|Sep|Okt|Nov|Dec|Maa)\\.?";
        // Both "Mrt" and "Maa" match, and parseDate maps "maa" to "mrt" before conversion.
        replaceMaaFlag = true;
      }
      if (language.equals(new Locale("pt").getLanguage())) {
        monthAbbrev = "(Jan|Fev|Mar|Abr|Mai|Jun|Jul|Ago|Set|Out|Nov|Dez)\\.?";
      }
      if (language.equals(new Locale("sv").getLanguage())) {
        monthAbbrev = "(Jan|Feb|Mar|Apr|Maj|Jun|Jul|Aug|Sep|Okt|Nov|Dec)\\.?";
      }
      monthAbbrevLower = monthAbbrev.toLowerCase();
      monthAbbrevUpper = monthAbbrev.toUpperCase();
    }
    // Example match: "mar 5, 2024" gives month "mar", separator " ", day "5", then ", " before the
    // year.
    monthAbbrevDayYearPattern = Pattern.compile(
      "^"+monthAbbrevLower+
      "([ \\-]| \\-)?(([0-2]?\\d{1})|([3][0,1]{1}))"+
      "(,?[- \\/])((19|20)?\\d{2})"+"\\*?$");
    dayMonthAbbrevYearPattern = Pattern.compile(
      "^(([0-2]?\\d{1})|([3][0,1]{1}))([ \\-]| \\-)?"+monthAbbrevLower+
      "([ \\-]| \\-)?((19|20)?\\d{2})"+"\\*?$");
    monthAbbrevDayPattern = Pattern.compile(
      "^"+monthAbbrevLower+"([ \\-]| \\-)?"+
      "(([0-2]?\\d{1})|([3][0,1]{1}))"+"\\*?$");
    monthAbbrevDaySlashPattern = Pattern.compile(
      "^"+monthAbbrevLower+"([- \\/]| - |- )(([0-2]?\\d{1})|([3][0,1]{1}))"+
      "\\*?$");
    dayMonthAbbrevPattern = Pattern.compile(
      "^(([0-2]?\\d{1})|([3][0,1]{1}))([- \\/]| - |- )"+monthAbbrevLower+
      "\\*?$");
    dayMonthAbbrevSlashPattern = Pattern.compile(
      "^(([0-2]?\\d{1})|([3][0,1]{1}))([- \\/\\.]|- )"+monthAbbrevLower+
      "/(([0-2]?\\d{1})|([3][0,1]{1}))"+"\\*?$");
    dayMonthAbbrevNoYearPattern = Pattern.compile(
      "^(([0-2]?\\d{1})|([3][0,1]{1}))([ \\-]| \\-)?"+monthAbbrevLower+
      "\\*?$");
    // Preferred format means month-first numbers. "03/04/2024" is March 4 here, and April 3
    // through dayFirstDatePattern otherwise.
    if (usePreferredFormat) {
      noiseRegexes = new String[] {
        "(?:^|\\s)"+usDateRegex+"(?:\\s|$)",
        "(?:^|\\s)"+isoDateRegex+"(?:\\s|$)",
        "(?:^|\\s)"+monthDayRegex+"(?:\\s|$)"
      };
      // Compact numeric patterns go last because patterns are
      // evaluated in first-found order.
      compactNumericDatesFlag = parseCompactDates;
      if (parseCompactDates) {
        candidatePatterns = new Pattern[] {
          usDatePattern,
          monthDayPattern,
          monthAbbrevDayYearPattern,
          monthAbbrevDayPattern,
          dayMonthAbbrevYearPattern,
          dayMonthAbbrevPattern,
          dayMonthNamePattern,
          monthNameDayPattern,
          monthNameDayYearPattern,
          isoDatePattern,
          shortUsDatePattern,
          compactDatePattern
        };
      } else {
        candidatePatterns = new Pattern[] {
          usDatePattern,
          monthDayPattern,
          monthAbbrevDayYearPattern,
          monthAbbrevDayPattern,
          dayMonthAbbrevYearPattern,
          dayMonthAbbrevPattern,
          dayMonthNamePattern,
          monthNameDayPattern,
          monthNameDayYearPattern,
          isoDatePattern
        };
      }
      // These must be the same objects as in candidatePatterns, because parseDate compares them by
      // identity (Pattern does not override equals).
      ambiguousPatterns = new Pattern[] {
        monthDayPattern,
        monthAbbrevDayPattern,
        dayMonthAbbrevPattern,
        dayMonthNamePattern,
        monthNameDayPattern,
        shortUsDatePattern
      };
    } else {
      candidatePatterns = new Pattern[] {
        dayFirstDatePattern,
        dayMonthPattern,
        monthAbbrevDayYearPattern,
        monthAbbrevDayPattern,
        dayMonthAbbrevYearPattern,
        dayMonthAbbrevPattern,
        dayMonthAbbrevNoYearPattern,
        dayMonthNamePattern,
        monthNameDayPattern,
        monthNameDayYearPattern,
        isoDatePattern
      };
      ambiguousPatterns = new Pattern[] {
        dayMonthPattern,
        monthAbbrevDayPattern,
        dayMonthAbbrevPattern,
        dayMonthAbbrevNoYearPattern,
        dayMonthNamePattern,
        monthNameDayPattern
      };
      noiseRegexes = new String[] {
        "(?:^|\\s)"+dayFirstDateRegex+"(?:\\s|$)",
        "(?:^|\\s)"+isoDateRegex+"(?:\\s|$)",
        "(?:^|\\s)"+dayMonthRegex+"(?:\\s|$)"
      };
    }
    swapIToJFlag = swapIToJ;
  }

  /** Normalizes \p date and parses it. Returns null if no known format
    matches; otherwise the matching pattern, with the date set if it
    could be converted. */
  public final ParsedDate parseDate(String date, boolean warnAmbiguousFlag) {
    // Runs before lower-casing because it matches only an upper-case "I" after a space.
    if (swapIToJFlag) date = date.replace(" I", " J");
    date = date.toLowerCase();
    // Matching runs on the lower-cased text, which is why every pattern uses lower-case month
    // names. The rewriting below happens only after a match.
    final Pattern pattern = findMatchingPattern(date);
    if (pattern == null) {
      return null;
    }
    ParsedDate dateInfo = new ParsedDate(this);
    dateInfo.pattern = pattern;
    if (replaceMaaFlag) {
      // Dutch "maa" is an alternate abbreviation for "mrt"
      date = date.replaceAll("maa", "mrt");
    }
    // Insert separators into compact numeric dates
    if (compactNumericDatesFlag) {
      // E.g. "0315" becomes "03-15", "031524" becomes "03-15-24" and "03152024" becomes
      // "03-15-2024".
      if (date.matches("\\d{4}")) {
        date = date.substring(0, 2)+"-"+ date.substring(2);
      } else if (date.matches("\\d{6}|\\d{8}")) {
        date = date.substring(0, 2)+"-"+ date.substring(2, 4)+"-"+ date.substring(4);
      }
    }
    // For "jan. 5, 2024" every dot is dropped. Otherwise " -" is collapsed, so the separator step
    // below does not turn "5 -mar" into "5--mar".
    if (date.matches("[a-z]{3}\\. .*")) {
      date = date.replace(".", "");
    } else {
      date = date.replaceAll(" -", "-");
    }
    // Drops one trailing character: any non-word character such as "*" or ".", or the "r" after
    // two digits.
    if (date.matches(".*\\W{1}$") || date.matches(".*\\d\\dr")) {
      // Remove trailing optional character
      date = date.substring(0, date.length() - 1);
    }
    // Strips st/nd/rd/th only after a one- or two-digit day at the start or after a space, and
    // only when a comma or space follows.
    date = date.replaceAll(ordinalSuffix, "");
    // Only the first ", ", " - " or "- " becomes a hyphen. E.g. "march 5th, 2024" is "march 5,
    // 2024" by now, becomes "march 5-2024", then "march-5-2024" after the next step.
    date = date.replaceFirst("(, | - |- )", "-");
    date = date.replaceAll("[ \\/\\.]", "-");
    // Formats without a year get the fallback year appended
    for (Pattern ptn : ambiguousPatterns) {
      // E.g. "Mar 5" matched monthAbbrevDayPattern and arrives here as "mar-5", so it becomes
      // "mar-5-1200".
      if (ptn.equals(pattern)) {
        date += "-"+ fallbackYear;
        break;
      }
    }
    LocalDate dateFmt;
    // warnAmbiguousFlag is only passed through to DateConverter.
    if ((dateFmt = DateConverter.toLocalDate(date, warnAmbiguousFlag)) != null) {
      dateInfo.date = new QDate(dateFmt);
    }
    return dateInfo;
  }

  /**
   * The flag has no effect. Unlike parseDate, the text is only lower-cased, with no I-to-J swap.
   */
  public final Pattern findPattern(String text, boolean unusedFlag) {
    return findMatchingPattern(text.toLowerCase());
  }

  private Pattern findMatchingPattern(String text) {
    for (Pattern pattern : candidatePatterns) {
      final Matcher matcher = pattern.matcher(text);
      // Every candidate pattern is anchored at both ends, so find succeeds only when the whole
      // text is a date. The first match in list order wins.
      if (matcher.find()) {
        return pattern;
      }
    }
    return null;
  }

  /** Remove substrings that match known date formats */
  public final String stripNoise(String text  ) {
    // Each regex also consumes the whitespace around a date; the match becomes one space and the
    // text is trimmed. E.g. "Paid 03/15/2024 rent" becomes "Paid rent" with the month-first
    // regexes.
    for (String regex : noiseRegexes) {
      text = (text.replaceAll(regex, " ").trim());
    }
    return text;
  }

}
