package com.cybemex.qif2csv;

/**
 * Captures the version data for Cybemex.
 * 
 * @see com.cybemex.qif2csv.Qif2csvApp
 */
public final class Qif2csvVersion {
  /**
   * String containing the version and the formatted product distribution
   * date of CybeMex.
   */
  public static String version = "8.1.05 10/18/16";
  
}
