package com.cybemex.qif2ofx;

/**
 * Captures the version data for Cybemex.
 * 
 * @see com.cybemex.qif2ofx.Qif2ofxApp
 */
public final class Qif2ofxVersion {
  /**
   * String containing the version and the formatted product distribution
   * date of CybeMex.
   */
  public static String version = "8.1.05 10/18/16";
  
}
