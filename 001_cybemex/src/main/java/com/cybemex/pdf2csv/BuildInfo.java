package com.cybemex.pdf2csv;

/** This class stores build specific information such as the build's version and date.
 */
public final class BuildInfo {
  /**
   * Holds the version string that is shown in the window and given to the converter.
   */
  public static String version = "10.1.01 04/22/17";

}
