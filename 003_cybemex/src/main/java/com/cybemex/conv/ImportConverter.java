/*
 * Provides the shared base for converters that read an input stream and write through a QTWriter.
 * The constructors copy the stream, length and status out of a QTInput. The helpers parse numbers
 * leniently and forward log calls to that same QTInput. The static regex strings describe money
 * amounts in US and European layouts and are compiled into anchored whole-string patterns. The
 * static title is shared by every instance, so each construction overwrites it for all converters.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.NumberParser;
import com.cybemex.util.QTStatusText;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class ImportConverter
	{
    static String title;
    long filelength;
    InputStream istream;
    QTStatusText status;
    ArrayList stockSymbols;
    public final static int ADDRFIELDS = 7;
    public static int MAX_SYMBOL_LENGTH = 8;
	protected boolean usDates = true;
	int idcount;
	QTInput qtinput;
    
    // currency symbols and patterns for amounts appearing in text
    
    public static String EUCURRENCYSYMBOLS = "\u0080\u00a3\u00a4\u00a5";
    public static String CURRENCYSYMBOLS = "$" + EUCURRENCYSYMBOLS;
    
    public Pattern TO_UNTIL = Pattern.compile("\\b[i-u]{2,5} ");
    public static Pattern TO_COPIES = Pattern.compile("\\b([o-u]{2} ){2}\\d{1,3} ");
    
    /**
     * Accepts up to three leading currency, sign, question-mark, parenthesis or space characters,
     * then a whole part that is either one to three digits followed by three-digit groups split by
     * dot, comma, apostrophe or space, or any run of digits, then a dot or comma and exactly two
     * decimals with an optional trailing -, + or ); "$1,234.56" matches as "$", "1", ",234",
     * ".56".
     */
    public static String CURRENCYREGEX = 
    		"[" + CURRENCYSYMBOLS + "\\-+?( ]{0,3} ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))([\\.,]\\d{2}[-+)]?)";
    
    /**
     * The US form allows only a dot before the two decimals, so "12,50" does not match while
     * "12.50" does.
     */
    public static String CURRENCYREGEXUS = 
    		"[$\u00a3\\-+?( ]{0,3} ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))(\\.\\d{2}[-+)]?)";
    
    /**
     * The European form needs a comma before the decimals, groups by dot, apostrophe or space, and
     * allows a trailing symbol or the letter E; "1.234,56" matches as "1", ".234", ",56".
     */
    public static String CURRENCYREGEXEU = 
    		"[" + EUCURRENCYSYMBOLS + "\\-+?( ]{0,3} ?(\\d{1,3}([\\.' ]\\d{3})*|(\\d*))(\\,\\d{2}[-+)]?"
    		+"[\u0080\u00a4\u00a5E]?)";
    
    public static Pattern PCURRENCY = Pattern.compile("^"+CURRENCYREGEXUS+"$");
    public static Pattern PCURRENCYUS = Pattern.compile("^"+CURRENCYREGEXUS+"$");    
    public static Pattern PCURRENCYEU = Pattern.compile("^"+CURRENCYREGEXEU+"$");
    
    
    Pattern pcurrency;
    
    public ImportConverter(QTInput qtinput, String title) {
        this(qtinput, title,null);
    }  
    
    public ImportConverter(QTInput qtinput, String title, ArrayList symbols) {
        istream = qtinput.is;
        filelength = qtinput.length;
        status = qtinput.status;
        ImportConverter.title = title;
        this.qtinput = qtinput;
        stockSymbols = symbols;
        }
    
    /**
     * Takes the stream and length as arguments instead of from qtinput; stockSymbols is not
     * assigned here.
     */
    public ImportConverter(QTInput qtinput, InputStream is, long length, String trn) {
        this.qtinput = qtinput;
        status = qtinput.status;
        istream = is;
        filelength = length;
        ImportConverter.title = trn;
     }  

    /**
     * The base version writes nothing and returns a one-element array holding 0.
     */
    public Integer[] Convert(QTWriter writer, BKProgressUpdate progupdt)
        {
        Integer[] ret = { 0 };
        return ret;
        }
    
    /**
     * Surrounding whitespace is trimmed and non-numeric text yields 0, so " 42 " gives 42 and "4x"
     * gives 0; a null argument throws NullPointerException from trim.
     */
    public int getInt(String num) {
    	try  {
    		int ret = Integer.parseInt(num.trim());
    		return ret;
    	} catch (NumberFormatException e) {
    		return 0;
    	}
    }
    
    public double getDouble(String num) {
    	return NumberParser.parseNumber(num);
    }
    
    /**
     * Same as getDouble except that a NaN result becomes 0.0.
     */
    public double getDouble0(String num) {
    	double d = NumberParser.parseNumber(num);
    	if (Double.isNaN(d)) d=0.0;
    	return d;
    }
    
    public String log(String logentry) {
    	return qtinput.log(logentry);
    }    
    
    public String loga(String logentry) {
    	return qtinput.loga(logentry);
    }    
    
    public boolean isLog() {
    	return this.qtinput.isLog();
    }

    }
