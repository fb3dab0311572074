package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Ordering and equality use the first field that is non-null on both records: CUSIP, then symbol,
 * then name.
 */
public final class SymbolRecord implements Comparable, Comparator {
  public String name;
  public String symbol;
  public String cusip;
  public String extra;

  public SymbolRecord(String _name, String _symbol, String _cusip)
  {
    this(_name, _symbol, _cusip, null);
  }

  public SymbolRecord(String _name, String _symbol, String _cusip, String _extra)
  {
    name = _name;
    symbol = _symbol;
    cusip = _cusip;
    extra = _extra;
  }

  /**
   * Search symbols list for symbol
   */
  public static SymbolRecord findBySymbol(ArrayList symbols, String ssymbol)
  {
    // ssymbol must not be null. Symbols longer than MAX_SYMBOL_LENGTH are never matched.
    if (ssymbol.length() > Converter.MAX_SYMBOL_LENGTH || symbols == null)
      return null; // check for excess symbol length and missing symbols
    // file
    Iterator sq = symbols.iterator(); // get iterator for list of symbols
    while (sq.hasNext())
    { // whilst more symbols
      SymbolRecord answer = (SymbolRecord) sq.next(); // get next one
      // The match is exact and case-sensitive, unlike the sort order, which ignores case.
      if (ssymbol.equals(answer.symbol))
        return answer; // and return if it matches
    }
    return null; // not found
  }

  /**
   * Comparator method for sort, ascending Look at CUSIP, then symbol, then
   * security name
   */
  @Override
  public int compareTo(Object o)
  {
    if (cusip != null && ((SymbolRecord) o).cusip != null)
      return cusip.compareToIgnoreCase(((SymbolRecord) o).cusip);
    if (symbol != null && ((SymbolRecord) o).symbol != null)
      return symbol.compareToIgnoreCase(((SymbolRecord) o).symbol);
    if (name != null && ((SymbolRecord) o).name != null)
      return name.compareToIgnoreCase(((SymbolRecord) o).name);
    // When no field can be compared, the result is 0 in both directions, so the ordering is
    // symmetric.
    return 0;
  }

  /**
   * Comparator method for sort Look at CUSIP, then symbol, then security name
   */
  @Override
  public int compare(Object p1, Object p2)
  {
    if (((SymbolRecord) p1).cusip != null && ((SymbolRecord) p2).cusip != null)
      return ((SymbolRecord) p1).cusip.compareToIgnoreCase(((SymbolRecord) p2).cusip);
    if (((SymbolRecord) p1).symbol != null && ((SymbolRecord) p2).symbol != null)
      return ((SymbolRecord) p1).symbol.compareToIgnoreCase(((SymbolRecord) p2).symbol);
    if (((SymbolRecord) p1).name != null && ((SymbolRecord) p2).name != null)
      return ((SymbolRecord) p1).name.compareToIgnoreCase(((SymbolRecord) p2).name);
    return 0;
  }

  /**
   * Equality by CUSIP, then symbol, then security name
   */
  @Override
  public boolean equals(Object p2)
  {
    // The argument must be a SymbolRecord. hashCode is not overridden to match this equals.
    if (cusip != null && ((SymbolRecord) p2).cusip != null)
      return cusip.equals(((SymbolRecord) p2).cusip);
    if (symbol != null && ((SymbolRecord) p2).symbol != null)
      return symbol.equals(((SymbolRecord) p2).symbol);
    if (name != null && ((SymbolRecord) p2).name != null)
      return name.equals(((SymbolRecord) p2).name);
    return false;
  }

}
