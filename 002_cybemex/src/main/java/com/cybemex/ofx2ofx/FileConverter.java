/*
 * Runs one file conversion into the configured output format, starting from either a file picked
 * in the window or a command-line path. Both entry points reach convertFile. It may first warn
 * about a missing FID, then opens the input with QTInput and builds the output name and stream
 * with OutputFile. It then hands an OFXReader, wrapped in a ConvertWorker, and an OfxWriter to a
 * ReadProgressPanel that drives the work. A null return means the conversion stopped before it
 * started.
 */
package com.cybemex.ofx2ofx;

import com.cybemex.conv.OFXReader;
import com.cybemex.conv.OfxWriter;
import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.ReadProgressPanel;
import com.cybemex.conv.ui.TrialNotice;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.Settings;
import com.cybemex.util.OutputFile;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class FileConverter {
    private String title;
    private final String formatName;
    private Container parent;
    private Settings accountInfo;
    private LogTextPane log;

    public FileConverter(String t, Container f, String format,
            Settings acctinfo, LogTextPane output) {
        title = t;
        log = output;
        parent = f;
        // Lowercased once because OutputFile appends it as is as the output file's extension.
        formatName = format.toLowerCase();
        accountInfo = acctinfo;
    }

    public final void convertSelected(ConverterWindow control, String inputType,
            File file) {
        // The current options are saved into the preferences before converting, so a window run
        // keeps whatever the user last set.
        if (accountInfo != null)
            control.getOptions().save(accountInfo);

        // Passing false for override means OutputFile asks before replacing an existing file, and
        // the worker is not awaited.
        convertFile(file, false, control.getOptions(), inputType);
        control.setLastFile(file);
    }

    public final String convertPath(String path, AccountSettings acctinfo, String inputType) {
        // Allow use from command line arguments
        File f;
        f = new File(path);
        if (f.exists()) {
            // Override is true here, so an existing output file is replaced without a prompt and
            // the call blocks until the worker finishes.
            return convertFile(f, true, acctinfo, inputType);
        } else {
            log.append("Input file " + path + " not found\n");
            return null;
        }
    }

    private String convertFile(File file, boolean override, AccountSettings acctinfo,
            String inputType) {
        // Ask before converting when the destination account has no valid FID
        boolean ok = true;
        String fid = acctinfo.getFid();
        if (formatName.equalsIgnoreCase("QBO")
                || formatName.equalsIgnoreCase("QFX")) {
            String destName = formatName.equalsIgnoreCase("QBO") ? "QuickBooks"
                    : "Quicken";
            // An FID shorter than four characters counts as missing: "123" triggers the prompt,
            // while "1234" does not.
            if (fid == null || fid.length() < 4) {
                JDialog.setDefaultLookAndFeelDecorated(true);
                int response = JOptionPane
                        .showConfirmDialog(
                                parent,
                                destName
                                        + " will not process the file without a valid FID.\n"
                                        + "(Use the Set "
                                        + destName
                                        + " Account Info menu to select an FID)\n\n"
                                        + "Do you wish to continue?",
                                "Warning", JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                if (response != JOptionPane.YES_OPTION) {
                    ok = false;
                }
            }
        }

        if (!ok)
            return null;

        QTInput input = new QTInput(file, log);
        // A null stream means there is no input to read, so the conversion stops here.
        if (input.is == null)
            return null;

        // Create the name for the output
        String infullname = file.getName();
        // The last ".<inputType>" in any case is removed; a name without it is used whole.
        // For example, "Bank.OFX" with type "ofx" gives base "Bank".
        String extension = "." + inputType.toLowerCase();
        int extIndex = infullname.toLowerCase().lastIndexOf(extension);
        String baseName = extIndex >= 0 ? infullname.substring(0, extIndex) : infullname;

        OutputFile output = new OutputFile(input, baseName, formatName,
                parent, log, override, false);
        // OutputFile leaves the stream null when the user declines to overwrite or the file can't
        // be created, and it closes the input itself in those cases.
        if (output.stream == null)
            return null;

        OfxWriter exporter = new OfxWriter(title, output.stream,
                acctinfo, baseName, formatName, new ArrayList<>(),
                false, 0.0, true, true);

        // Process the input
        OFXReader reader = new OFXReader(input, title, true);
        ConvertWorker src = new ConvertWorker(reader);
        ReadProgressPanel runner = new ReadProgressPanel(parent, src, exporter, log, new TrialNotice(src, log,
                input, title, formatName, false, parent));
        // The command line waits for the worker, as its caller exits next.
        if (override)
            runner.awaitResult();

        // Returns the input's directory plus the base name, without extension; the command-line
        // caller appends ".log" to it to name its log file.
        return file.getAbsoluteFile().getParent() + File.separator + baseName;
    }

}
