/*
 * Holds the input stream, length, status and QTInput that converters share, plus helpers for
 * numbers and logging. It also holds currency patterns that the static block builds once. Each
 * constructor fills the fields from the QTInput or from explicit arguments. Each one also writes
 * the title into a static field, so the latest construction sets it for every instance.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.MultipartPost;
import com.cybemex.util.QTStatusText;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class BaseConverter {
    public static final int ADDRFIELDS = 7;
    /**
     * Not final; SymbolEntry.findBySymbol reads it as the longest symbol it will search for.
     */
    public static int MAX_SYMBOL_LENGTH = 8;
    public static String EUCURRENCYSYMBOLS;
    public static String CURRENCYSYMBOLS;
    public static String CURRENCYREGEX;
    public static String CURRENCYREGEXUS;
    public static String CURRENCYREGEXEU;
    public static Pattern PCURRENCY;
    public static Pattern PCURRENCYUS;
    public static Pattern PCURRENCYEU;
    public static Pattern TO_COPIES;
    protected boolean usDates = true;
    InputStream istream;
    long filelength;
    static String title;
    int idcount;
    public Pattern TO_UNTIL = Pattern.compile("\\b[i-u]{2,5} ");
    QTStatusText status;
    QTInput qtinput;
    Pattern pcurrency;
    ArrayList stockSymbols;

    public BaseConverter(QTInput qtinput, String title) {
        this(qtinput, title, null);
    }

    public BaseConverter(QTInput qtinput, String title, ArrayList stringList) {
        istream = qtinput.is;
        filelength = qtinput.length;
        status = qtinput.status;
        BaseConverter.title = title;
        this.qtinput = qtinput;
        stockSymbols = stringList;
    }

    /**
     * Takes the stream and length from the arguments rather than from qtinput, and leaves
     * stockSymbols null.
     */
    public BaseConverter(QTInput qtinput, InputStream inputStream, long n, String title) {
        this.qtinput = qtinput;
        status = qtinput.status;
        istream = inputStream;
        filelength = n;
        BaseConverter.title = title;
    }

    /**
     * The base version reads nothing and returns a one-element array holding 0.
     */
    public Integer[] Convert(QTWriter qtWriter, BKProgressUpdate bKProgressUpdate) {
        return new Integer[]{0};
    }

    public int getInt(String string) {
        int n;
        // Trims first, so " 42 " gives 42; text that is not an int, such as "4.2" or "", gives 0,
        // the same as a real 0, and a null string throws NullPointerException from trim.
        try {
            n = Integer.parseInt(string.trim());
        }
        catch (NumberFormatException e) {
            n = 0;
        }
        return n;
    }

    public double getDouble(String string) {
        return MultipartPost.parseMoney(string);
    }

    public double getDouble0(String string) {
        return MultipartPost.parseMoneyOrZero(string);
    }

    public String log(String string) {
        return qtinput.log(string);
    }

    public String loga(String string) {
        return qtinput.loga(string);
    }

    public boolean isLog() {
        return qtinput.isLog();
    }

    static  {
        EUCURRENCYSYMBOLS = "\u0080\u00a3\u00a4\u00a5";
        CURRENCYSYMBOLS = "$" + EUCURRENCYSYMBOLS;
        TO_COPIES = Pattern.compile("\\b([o-u]{2} ){2}\\d{1,3} ");
        // The pattern allows up to three leading symbol, sign, parenthesis or space characters and
        // an optional space. The integer part has one to three digits with grouped thousands, or
        // any number of digits. Exactly two decimals follow, with an optional trailing sign or
        // closing parenthesis.
        CURRENCYREGEX = "[" + CURRENCYSYMBOLS + "\\-+?( ]{0,3} ?" + "(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))" + "([\\.,]\\d{2}[-+)]?)";
        // Only "." may start the decimals, so "$1,234.56" matches with "," as thousands separator,
        // and "(12.00)" matches through the parenthesis.
        CURRENCYREGEXUS = "[$£\\-+?( ]{0,3} ?" + "(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))" + "(\\.\\d{2}[-+)]?)";
        // Decimals follow ",", thousands may use ".", "'" or space, and one trailing symbol or E
        // may follow, so "1.234,56" matches.
        CURRENCYREGEXEU = "[" + EUCURRENCYSYMBOLS + "\\-+?( ]{0,3} ?" + "(\\d{1,3}([\\.' ]\\d{3})*|(\\d*))" + "(\\,\\d{2}[-+)]?[\u0080\u00a4\u00a5E]?)";
        // The ^ and $ anchors make each pattern match a whole string, not a part of it.
        PCURRENCY = Pattern.compile("^" + CURRENCYREGEXUS + "$");
        PCURRENCYUS = Pattern.compile("^" + CURRENCYREGEXUS + "$");
        PCURRENCYEU = Pattern.compile("^" + CURRENCYREGEXEU + "$");
    }
}
