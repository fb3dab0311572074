package com.cybemex.conv;

/**
 * Defines configuration parameters for the application using static fields.
 */
public final class Config {

  /**
   * This is a plain static field, so a change to it is seen everywhere in the program.
   */
  public static int radix = 1;

} // end of class
