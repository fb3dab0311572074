package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.MemoFormatter;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.TransactionSummary;
import com.cybemex.util.QTStatusText;
import com.cybemex.util.ValueParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Base class for file converters
 */
public abstract class Converter {

  // Subclasses initialise with an input stream, then Convert() is called
  // with a writer interface.

  // constants

  public static final int ADDRFIELDS = 7; // number of mapped address fields
  /**
   * This is not final, so SymbolRecord.findBySymbol follows any change made at run time.
   */
  public static int MAX_SYMBOL_LENGTH = 8; // symbol should not be longer than this

  // fields

  protected boolean usDates = true; // use US dates by default
  // file conversion parameters - kept here for subclasses
  InputStream istream; // input stream
  long filelength; // length of input file
  QTStatusText status; // status window to write to
  ArrayList stockSymbols; // list of stock symbols for translation to/from

  int idcount; // last transaction/asset id number used
  /**
   * This is static, so every constructor call replaces the title for all converters.
   */
  public static String title; // data file title, used by subclasses to comment
                              // what they are
  QTInput qtinput; // We want to use QTInput for logging dialogs

  public Converter(QTInput qtinput, String title)
  {
    // No stock symbol list is given, so symbol lookups through SymbolRecord.findBySymbol return
    // null.
    this(qtinput, title, null);
  }

  public Converter(QTInput qtinput, String dateformat, String number, String decseparator)
  {
    // The title is built from the date format together with the number and separator suffix.
    this(qtinput, new MemoFormatter(dateformat).formatWithSuffix(number, decseparator), null);
  }

  public Converter(QTInput qtinput, String dateformat, String number, String decseparator, ArrayList stockSymbols)
  {
    this(qtinput, new MemoFormatter(dateformat).formatWithSuffix(number, decseparator), stockSymbols);
  }

  public Converter(QTInput qtinput, String title, ArrayList stockSymbols)
  {
    istream = qtinput.is; // get input stream
    filelength = qtinput.length; // and stream length
    status = qtinput.status; // get access to status window
    this.title = title; // import data/account name
    this.qtinput = qtinput;
    this.stockSymbols = stockSymbols;
  }

  public Converter(QTInput qtinput, InputStream istream, long filelength, String dateformat, String number, String decseparator)
  {
    this(qtinput, istream, filelength, new MemoFormatter(dateformat).formatWithSuffix(number, decseparator));
  }

  /**
   * This constructor does not set stockSymbols, so it stays null.
   */
  public Converter(QTInput qtinput, InputStream istream, long filelength, String title)
  {
    this.qtinput = qtinput;
    this.status = qtinput.status;
    this.istream = istream;
    this.filelength = filelength;
    this.title = title;
  }

  // Main conversion routine
  public TransactionSummary Convert(QTWriter writer, BKProgressUpdate updater)
  {
    // Subclasses override this method; the default reports zero transactions.
    return new TransactionSummary(0);
  } // default is a no op

  /**
   * Return integer from string Handles parsing errors
   * 
   * @param s
   *          String containing representation of integer
   * @return Integer value of s, or 0 if it cannot be parsed
   */
  public int getInt(String s)
  {
    try
    {
      // s must not be null. Any text that is not an integer, including empty text, gives 0.
      return Integer.parseInt(s.trim());
    }
    catch (NumberFormatException ex)
    {
      // ignore error
    }
    return 0;
  }

  public double getDouble(String s)
  {
    return ValueParser.parseDouble(s);
  }

  public double getDouble0(String s)
  {
    return ValueParser.parseDouble0(s);
  }

  public String log(String messageText)
  {
    return qtinput.log(messageText);
  }

  public String loga(String messageText)
  {
    return qtinput.loga(messageText);
  }

  public boolean isLog()
  {
    return qtinput.isLog();
  }

  String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

  /**
   * Gives spreadsheet-style column names. For example, 0 is "A", 25 is "Z", 26 is "AA" and 27 is
   * "AB". Negative numbers give "". Columns from 702 onward run past the table.
   */
  public String colName(int col)
  {
    String result = "";
    if (col >= 0)
    {
      if (col >= 26)
      {
        result += letters[col / 26 - 1];
      }
      result = result + letters[col % 26];
    }
    return result;
  }

  /**
   * Only single letters are matched, so "AA" gives -1, and so does any other unmatched text.
   */
  public int colNumber(String letter)
  {
    int colno = -1;
    for (int i = 0; i < letters.length; i++)
    {
      if (letters[i].equals(letter.toUpperCase()))
      {
        return i;
      }
    }
    return colno;
  }

  public static String EUCURRENCYSYMBOLS = "\u0080\u00a3\u00a4\u00a5";
  public static String CURRENCYSYMBOLS = "$"+EUCURRENCYSYMBOLS;
  /**
   * Matches a word of two to five letters from i to u, followed by a space.
   */
  public Pattern TO_UNTIL=Pattern.compile("\\b[i-u]{2,5} ");
  public static Pattern TO_COPIES=Pattern.compile("\\b([o-u]{2} ){2}\\d{1,3} ");
  /**
   * Allows up to three leading sign, currency, parenthesis or space characters, grouped thousands,
   * and exactly two decimals with an optional trailing sign or parenthesis.
   */
  public static String CURRENCYREGEX=
        "["+CURRENCYSYMBOLS+"\\-+?( ]{0,3}"
        + " ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))([\\.,]\\d{2}[-+)]?)";
  public static String CURRENCYREGEXUS=
    "[$\u00a3\\-+?( ]{0,3}"+
    " ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))(\\.\\d{2}[-+)]?)"; // no group for decimal sep in US regex
  public static String CURRENCYREGEXUSNC=
    "[$"+"\\-?( ]{0,3}"+
    " ?(\\d{1,3}([\\.,' ]\\d{3})*|(\\d*))(\\.)(\\d{0,2})\\)?"; // "?" means zero or 1 occ
  /**
   * The EU form uses a comma as the decimal separator and does not accept a comma as the thousands
   * separator.
   */
  public static String CURRENCYREGEXEU=
        "["+EUCURRENCYSYMBOLS+"\\-+?( ]{0,3}"+
        " ?(\\d{1,3}([\\.' ]\\d{3})*|(\\d*))(\\,\\d{2}[-+)]?[\u0080\u00a4\u00a5E]?)"; // group for decimal sep in EU regex
  public static String CURRENCYSYMBOLSREGEX =
      ".*["+CURRENCYSYMBOLS+"] *$";

  /**
   * PCURRENCY is the same as PCURRENCYUS.
   */
  public static Pattern PCURRENCY     = Pattern.compile("^" + CURRENCYREGEXUS + "$");
  public static Pattern PCURRENCYUS   = Pattern.compile("^" + CURRENCYREGEXUS + "$");
  public static Pattern PCURRENCYEU   = Pattern.compile("^" + CURRENCYREGEXEU + "$");
  public static Pattern PCURRENCYNC   = Pattern.compile("^" + CURRENCYREGEXUSNC + "$");
  Pattern pcurrency;
  

}
