package com.cybemex.conv.util;

import com.cybemex.util.QDate;

import java.util.regex.Pattern;

/** Compund data type containing date-pattern matcher and QDate fields */
public final class ParsedDate {

  /** Extracted date */
  public QDate date;

  /** Matching date pattern */
  public Pattern pattern;

  /**
   * The parser argument is not stored, and both fields start null.
   */
  public ParsedDate(DateParser parser) {
  }

}
