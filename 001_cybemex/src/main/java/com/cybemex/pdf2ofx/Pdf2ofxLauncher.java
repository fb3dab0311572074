/*
 * Starts the PDF converter and picks its output format: qfx when a QTQFX class can be loaded, else
 * qbo when a QTQBO class can be loaded, else ofx, with the QTPRODUCTDEST environment variable
 * overriding all three. The format sets the product name, the window title and the preference
 * store, and the window is built from those. If the first argument is anything other than
 * "-console", one file or URL is converted without user interaction, the log is saved and the
 * process exits. Otherwise each action event from the window asks for a file and passes it to
 * StatementConverter.convert.
 */
package com.cybemex.pdf2ofx;

import com.cybemex.conv.gui.ConverterWindow;
import com.cybemex.conv.gui.LogPanel;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.SessionPrefs;
import com.cybemex.util.PrefStore;
import com.cybemex.util.gui.BaseFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * PDF to OFX application. This class can launch either from the command line or as a
 * GUI program.
 */
public final class Pdf2ofxLauncher implements ActionListener {

    private BaseFrame frame;
    private LogPanel input;
    private ConverterWindow setup;
    private PrefStore settings;
    private String destination = "ofx";
    private String title;
    private String productName;
    private boolean switchSign = false;
    private String template = null;

    /**
     * Create the application.
     *
     * @param args argument list from command line program invocation - used also for
     *             input fields of graphical application
     */
    public Pdf2ofxLauncher(String[] args) {
        // classObj stays null when QTQFX fails to load, so QTQBO is tried only then, and QTQFX
        // wins when both exist.
        Class classObj = null;

        try {
            if ((classObj = Class.forName("com.cybemex.include.QTQFX")) != null) {
                destination = "qfx";
            }
        } catch (ClassNotFoundException e) {
        }
        try {
            if (classObj == null) {
                if ((classObj = Class.forName("com.cybemex.include.QTQBO")) != null) {
                    destination = "qbo";
                }
            }
        } catch (ClassNotFoundException e) {
        }
        // An upper-case value is lowercased, so "QBO" gives destination "qbo" and product name
        // "pdf2qbo".
        try {
            if (System.getenv("QTPRODUCTDEST") != null) {
                destination = System.getenv("QTPRODUCTDEST").toLowerCase();
            }
        } catch (Exception ex) {
        }

        // For example, destination "qfx" gives product "pdf2qfx", title "pdf2qfx Convert", and
        // preferences opened under "pdf2qfx".
        productName = "pdf2" + destination;
        title = productName + " Convert";
        settings = SessionPrefs.openPrefs(productName);
        String categoryType = "Destination";
        // Any other destination, including one set from the environment, keeps the generic
        // "Destination" label.
        if (destination.equals("qfx")) {
            categoryType = "Quicken";
        } else if (destination.equals("qbo")) {
            categoryType = "QuickBooks";
        }

        setup = new ConverterWindow(args, title, productName, AppVersion.version,
                "pdf", destination, true, true, false, categoryType + " Account Info", settings, this);
        input = setup.getLogPanel();
        frame = setup.getFrame();
        setup.getFileChooser();

        OptionsPDF pdfOptions = new OptionsPDF();
        OptionsClean optionsClean = new OptionsClean();

        // With no preference store, switchSign stays false, template stays null and the PDF
        // options keep their defaults.
        if (settings != null) {
            switchSign = settings.getBoolean("switchsign", false);
            setup.getConvertOptions().load(settings);
            template = settings.getString("Template", null);
            pdfOptions.load(settings);
            // The account type is copied after loading so the PDF parse follows the saved account
            // options.
            pdfOptions.accountType = setup.getConvertOptions().getAccountType();
        }

        setup.setPdfOptions(pdfOptions, optionsClean);

        if (args.length > 0) {
            if (!args[0].equals("-console")) {
                File o = null;
                StatementConverter driver = new StatementConverter(frame.getTitle(),
                        frame, destination, title, productName, settings, input.status);

                if (args[0].matches("https?://.*")) {
                    driver.convertUrl(args[0], input.textArea, setup.getConvertOptions());
                } else {
                    o = driver.convertFilePath(args[0], pdfOptions, setup.getAccountName(),
                            switchSign, setup.getConvertOptions(), template);
                }

                if (args.length > 1) {
                    input.status.append("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
                }

                // The log is saved before exit even when o is null, as it is for a URL or a failed
                // conversion.
                setup.saveLog(o, true);
                System.exit(0);
            }
        }
    }

    /**
     * Process an action event
     *
     * @param e the event
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        StatementConverter driver = new StatementConverter(frame.getTitle(),
                frame, destination, title, productName, settings, input.status);

        JFileChooser chooser = setup.getFileChooser();
        final int returnVal;
        returnVal = chooser.showOpenDialog(frame);

        // Return value 0 (approve) or 2 goes on to a conversion; any other value does nothing.
        if (returnVal == 0 || returnVal == 2) {
            File file = chooser.getSelectedFile();

            // Preview mode is chosen by an action command starting with "Preview" or by return
            // value 2. forceOcrMode false makes the column parse report back through onSummary
            // rather than run immediately.
            driver.convert(e.getActionCommand().startsWith("Preview") || returnVal == 2, frame, setup,
                    file, false);
        }
    }
}
