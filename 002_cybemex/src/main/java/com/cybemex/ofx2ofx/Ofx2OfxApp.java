/*
 * Sets up the converter window for one pair of formats and, when given a file argument, converts
 * that file and exits. The constructor picks the output format from which include classes can be
 * loaded and derives the input format and conversion name from it. An environment variable can
 * replace all three. Saved preferences are then loaded into the window's options. Later
 * conversions come through actionPerformed; targetFormat is passed to FileConverter as the input
 * type, and format as the output format.
 */
package com.cybemex.ofx2ofx;

import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogPanel;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

public final class Ofx2OfxApp implements ActionListener {
    private String format = "ofx";
    private String targetFormat = "ofx";
    private String conversionName;
    private Settings accountInfo;
    private JFileChooser fileChooser;
    private WindowFrame frame;
    private LogPanel output;
    private ConverterWindow converter;

    public Ofx2OfxApp(String args[]) {
        Class qbo = null;
        try {
            // The output format follows class presence: QTQBO gives "qbo", otherwise QTQFX gives
            // "qfx", otherwise it stays "ofx".
            qbo = Class.forName("com.cybemex.include.QTQBO");
            if (qbo != null)
                format = "qbo";
        } catch (ClassNotFoundException cex) {
        }
        ;
        try {
            Class qfx = null;
            if (qbo == null) {
                qfx = Class.forName("com.cybemex.include.QTQFX");
                if (qfx != null)
                    format = "qfx";
            }
        } catch (ClassNotFoundException cex) {
        }
        ;
        String bitsName = "Destination";
        if (format.equals("qfx")) {
            bitsName = "Quicken";
            // The input format defaults to the opposite of the output, so a qfx build reads qbo
            // and a qbo build reads qfx.
            targetFormat = "qbo";
        } else if (format.equals("qbo")) {
            bitsName = "QuickBooks";
            targetFormat = "qfx";
        }
        try {
            Class ofx = Class.forName("com.cybemex.include.QTOFX");
            // When QTOFX is present, the input format becomes ofx regardless; for example, QTQFX
            // plus QTOFX yields conversionName "ofx2qfx".
            if (ofx != null)
                targetFormat = "ofx";
        } catch (ClassNotFoundException cex) {
        }
        ;
        conversionName = targetFormat + "2" + format;

        // Allow the product to be overridden by the QTPRODUCTSOURCEDEST
        // environment variable
        try {
            String product = System.getenv("QTPRODUCTSOURCEDEST");
            if (product != null) {
                conversionName = System.getenv("QTPRODUCTSOURCEDEST")
                        .toLowerCase();
                // The value is read as three letters, one separator character, then the output
                // format: "qfx2qbo" gives input "qfx" and output "qbo".
                targetFormat = conversionName.substring(0, 3);
                format = conversionName.substring(4);
                bitsName = "Destination";
                if (format.equals("qfx"))
                    bitsName = "Quicken";
                if (format.equals("qbo"))
                    bitsName = "QuickBooks";
            }
        } catch (Exception e) {
        }

        accountInfo = UiSettings.openPreferences(conversionName);
        converter = new ConverterWindow(args, conversionName + " Convert", conversionName,
                Version.VERSION, targetFormat, format, false, false, false,
                bitsName + " Account Info", accountInfo, this);
        output = converter.getLogPanel();
        frame = converter.getFrame();
        fileChooser = converter.getInputChooser();

        // Restores the saved options into the window before any conversion uses them.
        if (accountInfo != null)
            converter.getOptions().load(accountInfo);

        // If given a command-line argument, attempt to convert as if the user
        // selected it
        if (args.length > 0 && !args[0].equals("-console")) {
            FileConverter fc = new FileConverter(frame.getTitle(), frame,
                    format, accountInfo, output.logPane);
            String result = fc.convertPath(args[0], converter.getOptions(),
                    targetFormat);

            if (args.length > 1)
                output.logPane
                        .append("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
            // The log is named from the base path that convertPath returns, or "ERROR" when it
            // returned null; the process then exits instead of leaving the window open.
            converter.saveLog(new File(result == null ? "ERROR" : result + ".log"),
                    true);
            System.exit(0);
        }
    }

    @Override
    public final void actionPerformed(ActionEvent actionevent) {
        FileConverter fc = new FileConverter(frame.getTitle(), frame, format,
                accountInfo, output.logPane);
        // A new FileConverter is made for each action so it picks up the frame's current title,
        // and conversion happens only if the user approves a file.
        if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            fc.convertSelected(converter, targetFormat, fileChooser
                    .getSelectedFile());
        }
    }

}
