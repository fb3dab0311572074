/*
 * Builds, for one output type, the list of column names a user can assign and a parallel list of
 * their descriptions. buildColumnTable starts from the row of columnsByType picked by targetIdx.
 * It removes names according to substrings of the lower-cased import format and the split flag. It
 * then looks each remaining name up in columnDescriptions. The two rows of the result have equal
 * length, so index i of the description row describes index i of the column row.
 */
package com.cybemex.conv.util;

import org.apache.commons.lang3.ArrayUtils;

public final class ColumnTemplates {

  /** Selectable columns per output type */
  private static String columnsByType[][] =
    {{
      "",
      "Date",
      "Number",
      "Payee",
      "Payee & Memo",
      "Type",
      "Amount",
      "Credits",
      "Debits",
      "Category",
      "Account",
      "Tag",
      "Memo",
      "Memo Add-on",
      "Cleared",
      "Transaction ID",
      "Gross Amount",
      "Transaction Fee",
      "Refund Amount",
      "Split<>"
    },
    {
      "",
      "Date",
      "Payee",
      "Payee & Memo",
      "Type",
      "Amount",
      "Credits",
      "Debits",
      "Category",
      "Account",
      "Memo",
      "Memo Add-on",
      "Cleared",
      "Transaction ID",
      "Split<>"
   },
    {
      "",
      "Date",
      "Action",
      "Security Name",
      "Symbol",
      "CUSIP",
      "Quantity",
      "Price",
      "Commission",
      "Total",
      "Transfer Accnt",
      "Memo",
      "Memo Add-on",
      "Transaction ID",
    },
    {
      "",
      "Date",
      "Payee",
      "Payee & Memo",
      "Type",
      "Amount",
      "Credits",
      "Debits",
      "Category",
      "Account",
      "Memo",
      "Memo Add-on",
      "Transaction ID",
      "Split<>"
    }};

  /** Descriptions of column types */
  public static String columnDescriptions[][] = {
    {"Credits", "Column contains only credits. Otherwise use 'Amount'"},
    {"Debits", "Column contains only debits. Otherwise use 'Amount'"},
    {"Amount", "Transaction amount (Column contains both credits and debits)"},
    {"Cleared", "Transaction cleared flag"},
    {"Number", "Check number"},
    {"Type", "<html>Transaction type (i.e. Credit or Debit)<br>"+
      "Important if you have an amount column with all positive numbers</html>"},
    {"Memo", "Memo or comment"},
    {"Memo Add-on", "Additional text to be appended to Memo"},
    {"Payee & Memo", "Payee, also inserted at begining of Memo field"},
    {"Gross Amount", "(Advanced) Gross amount of transaction, for splitting transaction"},
    {"Transaction Fee", "(Advanced) Transaction fee, for splitting transactions"},
    {"Refund Amount", "(Advanced) Transaction refund, for splitting transaction"},
    {"Account", "Account assignment"},
    {"Transaction ID", "Unique transaction reference number"}
  };

  /**
   * Returns {names, descriptions}. Example: "CSV2QIF", targetIdx 1, splitFlag false gives
   * "csv2qif". It has no 2qbo/2qfx/2ofx, so Transaction ID goes. It has no "connect", so Account
   * goes, and Payee & Memo goes too. Split<> stays because the text ends in "qif". The 12 names
   * left are "", Date, Payee, Type, Amount, Credits, Debits, Category, Memo, Memo Add-on, Cleared
   * and Split<>.
   */
  public static String[][] buildColumnTable(
    String importFormat, int targetIdx, boolean splitFlag
  ) {
    final String columns[][] = new String[2][];
    // targetIdx must be 0 to 3, or ArrayIndexOutOfBoundsException is thrown. The row is not
    // altered, because removeElement returns a new array.
    final String varOutputColumns[] = columnsByType[targetIdx];
    String outputColumns[];
    // A null importFormat throws here. Lower-casing makes every substring test below
    // case-insensitive.
    importFormat = importFormat.toLowerCase();
    String selectedImportFormat = importFormat;
    if (
      selectedImportFormat.contains("2qbo") ||
      selectedImportFormat.contains("2qfx") ||
      selectedImportFormat.contains("2ofx")
    ) {
      // Remove columns not used by these output formats
      outputColumns = ((String[])ArrayUtils.removeElement(varOutputColumns, "Tag"));
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Cleared"));
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Transfer Accnt"));
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Category"));
    } else {
      // Transaction ID survives only for the QBO/QFX/OFX targets. Removing a name the row lacks,
      // such as Tag from row 1, just yields an equal copy.
      outputColumns = ((String[])ArrayUtils.removeElement(varOutputColumns, "Transaction ID"));
    }
    // Formats containing "connect" lose Tag, Category and Cleared but keep Account; all others
    // lose Account.
    if (selectedImportFormat.contains("connect")) {
      outputColumns  = ((String[])ArrayUtils.removeElement(outputColumns, "Tag"));
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Category"));
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Cleared"));
    } else {
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Account"));
    }
    if (
      !selectedImportFormat.contains("2qbo") &&
      !selectedImportFormat.contains("2qfx") &&
      !selectedImportFormat.contains("2ofx")
    ) {
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Payee & Memo"));
    }
    // Split fee columns are kept only for "2..." or "csv" formats
    // when splitting is enabled.
    if (
      (selectedImportFormat.startsWith("2") || selectedImportFormat.startsWith("csv")) &&
      splitFlag
    ) {
      // Do nothing - Leave split fee columns in place
    } else {
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Gross Amount"));
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Transaction Fee"));
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Refund Amount"));
    }
    if (
      (
        (selectedImportFormat.startsWith("2") || selectedImportFormat.startsWith("csv")) &&
          splitFlag
      )||
      selectedImportFormat.endsWith("qif") ||
      selectedImportFormat.startsWith("slick")
    ) {
      // Do nothing - Leave Split columns in place
    } else {
      // Split<> stays when split fees stay, or for formats ending in "qif" or starting with
      // "slick".
      outputColumns = ((String[])ArrayUtils.removeElement(outputColumns, "Split<>"));
    }
    columns[0] = outputColumns;
    String desc[] = new String[outputColumns.length];
    for (int outout=0; outout<outputColumns.length; outout++) {
      for (int def=0; def<columnDescriptions.length; def++) {
        // Reset on each inner pass, so a name with no entry in columnDescriptions, like "Date" or
        // "", ends with an empty description rather than null.
        desc[outout] = "";
        if (columnDescriptions[def][0].equals(outputColumns[outout])) {
          desc[outout] = columnDescriptions[def][1];
          break;
        }
      }
    }
    columns[1] = desc;
    return columns;
  }

}
