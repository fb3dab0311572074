/*
 * Parses free-form date text into a Joda LocalDate by trying fixed patterns in order and keeping
 * the first that fits. Month-name patterns run only when the text has three or more letters;
 * afterwards slashes or dots between digits become dashes and the text is tried as month-day-year,
 * then year-month-day. Null input, or text no pattern accepts, yields null.
 */
package com.cybemex.util;

import java.text.SimpleDateFormat;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses a date out of the passed in string.
 */
public final class DateParser {

    static {
        new SimpleDateFormat("MMM d, yy");
        new SimpleDateFormat("d-MMM-yy");
        new SimpleDateFormat("MM-dd-yy");
        new SimpleDateFormat("dd-MM-yy");
        new SimpleDateFormat("yyyy-MM-dd");
        new SimpleDateFormat("MMM-d-yy");
        new SimpleDateFormat("MMMd-yy");
    }

    /**
     * Joda formatters are immutable, so these static instances are shared by every call.
     */
    private static DateTimeFormatter formatMmmDYy = DateTimeFormat.forPattern("MMM d, yy");
    private static DateTimeFormatter formatDMmmYy = DateTimeFormat.forPattern("d-MMM-yy");
    private static DateTimeFormatter formatDMmmYyCompact = DateTimeFormat.forPattern("dMMM-yy");
    private static DateTimeFormatter formatDMmmmYyCompact = DateTimeFormat.forPattern("dMMMyy");
    private static DateTimeFormatter formatMmDdYy = DateTimeFormat.forPattern("MM-dd-yy");
    private static DateTimeFormatter formatDdMmYy = DateTimeFormat.forPattern("dd-MM-yy");
    private static DateTimeFormatter formatIsoDate = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static DateTimeFormatter formatMmmDashDYy = DateTimeFormat.forPattern("MMM-d-yy");
    private static DateTimeFormatter formatMmmdYyCompact = DateTimeFormat.forPattern("MMMd-yy");

    /**
     * Public entry point; callers get null instead of an exception when nothing matches.
     */
    public static LocalDate parse(String invalueTmp) {
        return parseDate(invalueTmp, true);
    }

    private static LocalDate parseDate(String incomingDateString, boolean suppressExceptions) {

        if(incomingDateString == null) {
            return null;
        }
        // Stays null until a pattern parses; each later attempt runs only while it is still null,
        // so pattern order decides text that more than one pattern could read.
        LocalDate date = null;
        // collapse double spaces
        incomingDateString = incomingDateString.replaceAll("  ", " ");
        // The collapse above is a single pass, so a run of three spaces becomes two, not one.
        String dateString = incomingDateString;
        // Holds the text with slashes or dots between digits replaced by dashes, e.g. "1.2.03"
        // becomes "1-2-03", so one dash pattern serves all three separators.
        String isoDateString;

        // formats with month names, tried when there are at least three letters
        if (dateString.length() - dateString.replaceAll("[a-zA-Z]", "").length()>=3) {
            // parseLocalDate throws IllegalArgumentException when the text does not fit the
            // pattern; either exception just leaves date null so the next pattern is tried.
            try {
                date = formatMmmDYy.parseLocalDate(dateString);
            } catch (UnsupportedOperationException ex) {
                // intentionally ignored
            } catch (IllegalArgumentException ex) {
                // intentionally ignored
            }

            if(date == null) {
                try {
                    // Day before the month name, with dashes, e.g. "5-Jan-12".
                    date = formatDMmmYy.parseLocalDate(dateString);
                } catch (UnsupportedOperationException ex) {
                    // intentionally ignored
                } catch (IllegalArgumentException ex) {
                    // intentionally ignored
                }

            }

            if(date == null) {
                try {
                    // Compact forms with no separator between day and month name, first with a
                    // dash before the year and then without one.
                    date = formatDMmmYyCompact.parseLocalDate(dateString);
                } catch (UnsupportedOperationException ex) {
                    // intentionally ignored
                } catch (IllegalArgumentException ex) {
                    // intentionally ignored
                }
            }

            if(date == null) {
                try {
                    date = formatDMmmmYyCompact.parseLocalDate(dateString);
                } catch (UnsupportedOperationException ex) {
                    // intentionally ignored
                } catch (IllegalArgumentException ex) {
                    // intentionally ignored
                }

            }
            if(date == null) {
                try {
                    // Month name first, joined by dashes or with the day written straight after
                    // the name.
                    date = formatMmmDashDYy.parseLocalDate(dateString);
                } catch (UnsupportedOperationException ex) {
                    // intentionally ignored
                } catch (IllegalArgumentException ex) {
                    // intentionally ignored
                }
            }
            if(date == null) {
                try {
                    date = formatMmmdYyCompact.parseLocalDate(dateString);
                } catch (UnsupportedOperationException ex) {
                    // intentionally ignored
                } catch (IllegalArgumentException ex) {
                    // intentionally ignored
                }
            }
        }

        // numeric formats: use dashes between digits
        isoDateString = dateString.replaceAll("(?<=\\d)[/\\.](?=\\d)", "-");

        // Month first: "01-02-12" parses as month 1, day 2 of a two-digit year, so numeric text is
        // read this way before the year-first form is tried.
        if(date == null) {
            try {
                date = formatMmDdYy.parseLocalDate(isoDateString);
            } catch (UnsupportedOperationException ex) {
                // intentionally ignored
            } catch (IllegalArgumentException ex) {
                // intentionally ignored
            }
        }
        // Last attempt, for year-first text such as "1999-01-02"; if it fails date stays null.
        if(date == null) {
            try {
                date = formatIsoDate.parseLocalDate(isoDateString);
            } catch (UnsupportedOperationException ex) {
                // intentionally ignored
            } catch (IllegalArgumentException ex) {
                // intentionally ignored
            }
        }

        // give up
        return date;
    }
}
