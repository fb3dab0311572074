/*
 * Wraps a Joda LocalDate for the converters, printing it in several fixed layouts and converting
 * to and from java.util.Date and java.sql.Date. minusDays and plusDays return new objects instead
 * of changing the wrapped date. The static helpers convert between the date types without needing
 * an instance.
 */
package com.cybemex.util;

import java.sql.Date;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class QDate {
    LocalDate date;

    /**
     * At least two digits, so month 3 prints as "03"; int4 pads the year to four, e.g. 987 as
     * "0987".
     */
    static DecimalFormat int2 = new DecimalFormat("##00");
    static DecimalFormat int4 = new DecimalFormat("0000");

    /**
     * Per-instance pattern used only by printw, giving day, abbreviated month name and four-digit
     * year joined by dashes.
     */
    DateTimeFormatter formatw = DateTimeFormat.forPattern("dd-MMM-yyyy");
    public static final String UNIVERSALDATESTRING="MMM d, yyyy";
    /**
     * An impossible combination such as month 2, day 30 makes LocalDate throw, and the date
     * quietly becomes today instead.
     */
    public QDate(int month, int day, int year) {
        try {
            date = new LocalDate(year, month, day);
        }catch(Exception e) {

            date = new LocalDate() ;
        }
    }
    public QDate() {
        date = new LocalDate() ;
    }
    public QDate(LocalDate date) {
        this.date = date;
    }

    public QDate(java.sql.Date time) {
        date = toLocalDate(time);
    }

    public String printw() {
        return formatw.print(date) ;
    }

    /**
     * true delegates to toString for month/day/year; false gives day/month/year. Neither pads, so
     * month 3, day 5 of 1999 prints as "3/5/1999" or "5/3/1999".
     */
    public String print(boolean fullFormat) {
        if (fullFormat) {
            return toString();
        }
        return date.getDayOfMonth()+"/"+date.getMonthOfYear()+"/"+date.getYear();
    }
    /** Returns yyyyMMdd format, e.g. 19990102 */
    public String toOFX() {
        return new StringBuilder().
                append(int4.format(date.getYear())).
                append(int2.format(date.getMonthOfYear())).
                append(int2.format(date.getDayOfMonth())).toString();

    }
    @Override
    public String toString() {
        return new StringBuilder().
                append(date.getMonthOfYear()).
                append("/").
                append(date.getDayOfMonth()).
                append("/").
                append(date.getYear()).toString();

    }
    /** Returns yyyyMMddHHmmss format with a zero time, e.g. 19990102000000 */
    public String toTimeStamp() {
        return new StringBuilder().
                append(int4.format(date.getYear())).
                append(int2.format(date.getMonthOfYear())).
                append(int2.format(date.getDayOfMonth())).
                append("000000").toString();
    }

    /**
     * Midnight at the start of the day in the JVM's default time zone.
     */
    public java.sql.Date toSQLDate() {
        return new java.sql.Date(toLocalDate().toDateMidnight().getMillis());
    }

    public java.sql.Date toSQLStringDate() {

        // valueOf parses the yyyy-MM-dd text from toJulian, so the result carries the same year,
        // month and day.
        java.sql.Date sqlDate= java.sql.Date.valueOf(toJulian());
        return sqlDate;
    }
    /**
     * Zero-padded yyyy-MM-dd, e.g. the toOFX value 19990102 appears here as 1999-01-02.
     */
    public String toJulian() {

        StringBuilder sb=new StringBuilder();
        sb.append(int4.format(date.getYear())).
                append("-").
                append(int2.format(date.getMonthOfYear())).
                append("-").
                append(int2.format(date.getDayOfMonth()));
        return sb.toString();

    }

    public LocalDate toLocalDate() {
        return date;
    }

    public int getYear() {
        return date.getYear();
    }
    public int getMonth() {
        return date.getMonthOfYear();
    }
    public int getDay() {
        return date.getDayOfMonth();
    }
    public int getDayOfWeek() {
        return date.getDayOfWeek();
    }

    /** substract days from this one, returning a new date */
    public QDate minusDays(int d) {
        return new QDate(date.minusDays(d));
    }

    /** add days to this one, returning a new date */
    public QDate plusDays(int d) {
        return new QDate(date.plusDays(d));
    }

    /** The number of days from this date to the one passed in. */
    public int daysBetween(QDate other) {
        // Counts whole days; positive when other is later, negative when it is earlier.
        return Days.daysBetween(this.date, other.toLocalDate()).getDays();
    }

    /** True if this date
     * occurs before the date supplied.
     **/
    public  boolean isBefore(QDate QDate) {
        // The parameter shadows the class name; it is a QDate instance.
        return date.isBefore(QDate.toLocalDate());
    }

    /** True if this date
     * occurs after the date supplied.
     **/
    public  boolean isAfter(QDate QDate) {
        return date.isAfter(QDate.toLocalDate());
    }

    /**
     * Keeps the current time of day in its milliseconds, unlike toSQLDate, which uses midnight.
     */
    public static java.sql.Date todaySQL() {
        Calendar cal=Calendar.getInstance();
        java.sql.Date date= new java.sql.Date(cal.getTimeInMillis());
        return date;
    }
    public static java.util.Date toUtilDate(java.sql.Date date) {
        return new java.util.Date(date.getTime());
    }
    public static java.util.Date toUtilDate(LocalDate date) {
                // toDate gives midnight of that day in the default time zone.
                return new java.util.Date(date.toDate().getTime());
    }

    public static java.sql.Date toSQLDate(java.util.Date date) {
        return new java.sql.Date(date.getTime()) ;
    }
    public static java.sql.Date toSQLDate(LocalDate date) {
        // Midnight of that day in the default time zone, as in the instance toSQLDate.
        return new java.sql.Date(date.toDateMidnight().getMillis()) ;
    }
    public static LocalDate toLocalDate(java.util.Date date) {
        // Takes the year, month and day fields as the Date shows them in the default zone,
        // dropping the time.
        return LocalDate.fromDateFields(date) ;
    }
    public static LocalDate toLocalDate(java.sql.Date date) {
        // LocalDate's constructor reads the instant in the default time zone.
        return new LocalDate(date) ;
    }

}
