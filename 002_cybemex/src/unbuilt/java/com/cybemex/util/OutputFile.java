/*
 * Parses amount text and opens the output file for a conversion. The constructor places the file
 * beside the input, named filename plus "." plus the format. It asks before replacing an existing
 * file and exposes the open stream in a public field. Callers must treat a null stream as no
 * output, since each path that gives up leaves it null.
 */
package com.cybemex.util;

import com.cybemex.conv.util.QTInput;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class OutputFile {
    public File file;

    public OutputStream stream;

    public static int parseAmount(String s) {
        return parseNumber(s, 0);
    }

    private static int parseNumber(String s, int pr) {
        // strip currency signs, commas and asterisks, then surrounding whitespace
        if (s == null || s.length() < 0)
            s = "";
        else
            s = s.replaceAll("[$,\\*]", "").trim();

        // For text matching Multiplier.pattern, the last character is taken as a suffix whose
        // factor scales the rest, which Numbers.parse reads; the product is truncated to an int.
        if (s.matches(Multiplier.pattern)) {
            int mul = (int) Multiplier
                    .forSuffix(s.charAt(s.length() - 1)); // get the multiplier
            int number = (int) (Numbers.parse(s
                    .substring(0, s.length() - 1).trim() ) * mul); // get
                                                                          // the
                                                                          // number
            return number;
        }
        else {
            try {
                // Text that Integer.parseInt rejects gives 0 instead of an exception.
                return Integer.parseInt(s.replaceAll("[$,\\*]", ""));
            } catch (NumberFormatException _ex) {
                return 0;
            }
        }
    }

    public boolean testMode = false;

    public OutputFile(QTInput input, String filename, String formatName,
            Container parent, QTStatusText status, boolean override, boolean warning) {       
        File f = input.ifile;
        if(f == null)
            return;
        filename = filename.concat("." + formatName);
        file = new File(f.getParentFile(), filename);
        // Test mode, set when the install directory exists and the input path contains
        // "testfiles", skips the overwrite prompt.
        testMode = InstallCheck.isInstalled() && f.toString().contains("testfiles");
        // Ask to override already existing file
        if (override || testMode || !file.exists()) {

        } else {
            JDialog.setDefaultLookAndFeelDecorated(true);
            int response = JOptionPane.showConfirmDialog(parent,
                    "Are you sure you want to override " + filename + "?",
                    "Confirm", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (response != JOptionPane.YES_OPTION) {
                // Declining closes the input and leaves stream null, which the caller checks.
                input.close();
                return;
            }
        }

        status.appendlnImpt("Writing " + file.getPath());
        try {
            file.createNewFile();
            stream = new FileOutputStream(file);
            file.setLastModified(new Date().getTime());
        } catch (IOException e) {
            // On failure the input is closed and stream stays null, so the conversion stops.
            status.append("ERROR - file could not be created: "
                    + file.getPath() + "\n");
            System.out.println("IOException: " + e.getMessage());
            input.close();
        }

    }

}
