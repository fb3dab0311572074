package com.cybemex.csv2ofx;

/**
 *  Product version and release date
 */
public final class CSV2OFXVersion
{
  /**
   * The version string holds both the release number and the release date.
   */
  public static String version = "8.2.01 10/18/16";
}
