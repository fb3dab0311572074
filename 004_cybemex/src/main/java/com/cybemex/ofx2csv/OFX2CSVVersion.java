package com.cybemex.ofx2csv;

/**
 *  Product version and release date.
 */
public final class OFX2CSVVersion
{
  /**
   * The version string holds both the release number and the release date.
   */
  public static String version = "7.1.01 6/15/15";
}
