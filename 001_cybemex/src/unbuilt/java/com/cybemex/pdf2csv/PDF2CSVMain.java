package com.cybemex.pdf2csv;

import com.cybemex.conv.gui.Theme;

/**
 * Main method for pdf2csv conversion utility.  
 * Note:  This class is only a wrapper -- the main logic is in the Pdf2csvApp class.
 */
public class PDF2CSVMain {
  static {
    try {
      // Sorting falls back to the legacy merge sort, which accepts comparators that break the
      // general contract instead of throwing.
      String mySortFix = "java.util.Arrays.useLegacyMergeSort";
      System.setProperty(mySortFix, "true");
    }
    catch (Exception e) {
    }
  }
  public PDF2CSVMain() {}

  public static void main(String[] args) {
    Theme.applyTheme();
    // The constructor does all the work; in batch mode it calls System.exit itself.
    new Pdf2csvApp(args);
  }
}
