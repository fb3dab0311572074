package com.cybemex.conv;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * HexNumberFormat is a NumberFormat for hexadecimal string conversion,
 * padded with leading zeros to a fixed number of digits
 */
final public class HexNumberFormat extends NumberFormat {
  private int digits = 8; // number of hex digits to extract

  /**
   * Create hexadecimal number formatter with required number of digits
   */
  public HexNumberFormat(Config dated, int hexlength)
  {
    super();
    // This replaces the default of 8. Any width can be given.
    digits = hexlength;
  }

  /**
   * Format double number as hexadecimal
   * 
   * @param bi
   *          Binary value
   */
  @Override
  public StringBuffer format(double bi, StringBuffer sb, FieldPosition fp)
  {
    // The fraction is dropped. For example, 255.9 formats as 255, shown as "FF" with zero padding.
    return format((long) bi, sb, fp);
  }

  /**
   * Format as hexadecimal; returns a new buffer rather than appending to sb
   * 
   * @param bi
   *          Binary value
   */
  @Override
  public StringBuffer format(long bi, StringBuffer sb, FieldPosition fp)
  {
    String longhex = (Long.toHexString(bi)).toUpperCase(); // get hex string
                                                           // in upper case
    int delta = digits - longhex.length(); // number of extra digits required
    // Longer values are never cut short. A negative long gives 16 hex digits.
    if (delta < 0) delta = 0; // copes with very long hex values, which will
                              // not fit
    String extra = "";
    for (int f = 0; f < delta; f++)
      extra += "0"; // add leading zeros
    extra += longhex; // add remainder of number
    // The text is not appended to sb; callers must use the returned buffer.
    sb = new StringBuffer(extra); // create StringBuffer containing this
                                  // string
    return sb;
  }

  /**
   * Parse from string to integer (Just a dummy)
   */
  @Override
  public Number parse(String text, ParsePosition pos)
  {
    // Parsing is not supported and always gives null.
    return null;
  }
}
