package com.cybemex.conv;

/**
 * Define security identifier structure
 */
public final class SecurityId {

  private short prefixCode = 0; // object type
  public short exchangeCode = 0; // exchange code
  private int securityPart = 0; // most of security number
  private int issuePart = 0;

  // least significant part of security number
  public int suffixCode = 0;

  /**
   * Initializer for Security ID from string
   * 
   * @param dated
   *          Configuration object
   * @param tradetext
   *          40 character security reference
   */
  public SecurityId(Config dated, String tradetext)
  {
    // Only the 4-digit formatter is named for use; the other two are marked unused.
    HexNumberFormat hexone = new HexNumberFormat(dated, 4); // create hex number
                                                             // converters
    @SuppressWarnings("unused")
    HexNumberFormat hexeight = new HexNumberFormat(dated, 8); // and short and
                                                              // long numbers
    @SuppressWarnings("unused")
    HexNumberFormat hextw = new HexNumberFormat(dated, 16);
    // Only a text of exactly 40 characters is parsed; any other length leaves every field at 0.
    if (tradetext.length() == 40)
    { // ignore assets with incorrect security string
      try
      { // and handle errors here
        // The prefix is parsed as decimal, while the later parts are parsed as hexadecimal through
        // the "#" prefix.
        prefixCode = (short) Integer.parseInt(tradetext.substring(0, 4));
        exchangeCode = (short) (Integer.decode("#" + tradetext.substring(4, 8))).intValue(); // get
                                                                                             // the
                                                                                             // exchange
                                                                                             // code
        securityPart = (Long.decode("#" + tradetext.substring(8, 16))).intValue(); // most
                                                                                      // of
                                                                                      // the
                                                                                      // security
                                                                                      // number
        issuePart = (Long.decode("#" + tradetext.substring(16, 24))).intValue(); // rest
                                                                                    // of
                                                                                    // the
                                                                                    // security
                                                                                    // number
        suffixCode = (Long.decode("#" + tradetext.substring(24))).intValue(); // and
                                                                                 // suffix
      }
      catch (NumberFormatException ex)
      {
        // On a parse error, securityPart and issuePart keep any value already parsed before the
        // failure.
        System.out.println("SID Conversion error with " + tradetext);
        exchangeCode = 0;
        prefixCode = 0;
        suffixCode = 0;
      }
    }
    else
      System.out.println("SID is wrong length " + tradetext + " (" + tradetext.length() + ")");
  } // error if sid is wrong length

  /**
   * Return SecurityId information as string
   */
  @Override
  public String toString()
  {
    // The five parts are joined with ":", each as a decimal number.
    return prefixCode + ":" + exchangeCode + ":" + securityPart + ":" + issuePart + ":" + suffixCode;
  }

}
