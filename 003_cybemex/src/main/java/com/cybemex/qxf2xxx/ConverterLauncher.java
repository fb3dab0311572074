package com.cybemex.qxf2xxx;

import com.cybemex.conv.ui.ConverterFrame;
import com.cybemex.conv.ui.LogPanel;
import com.cybemex.conv.util.SessionPrefs;
import com.cybemex.util.PreferenceStore;
import com.cybemex.util.ui.BoundsFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/** A class for converting from QXF to other formats.  If a class named "com.cybemex.include.QTQIF"
 * is present, QIF is the target format.
 */
public final class ConverterLauncher implements ActionListener {

    private BoundsFrame window;
    private LogPanel converterPanel;
    private ConverterFrame converter;
    private JFileChooser fileChooser;
    private File selectedFile;
    private PreferenceStore settings;

    /** Whether dates are written in US format. */
    private boolean writeUsDates = true;
    /** Whether the QIF account name is written. */
    private boolean includeAccountName = true;

    /** The target format: "qif" if com.cybemex.include.QTQIF is present, otherwise "csv",
     * unless the QTPRODUCTDEST environment variable names another one.
     */
    private String format = "csv";
    public ConverterLauncher(String[] args) {
        // see if it was built to handle QIF output file format
        try {
            // Loading the marker class by name lets the build decide the format; forName never
            // returns null, so a missing class lands in the catch.
            Class qifClass = Class.forName("com.cybemex.include.QTQIF");
            if(qifClass != null) {
                // success.
                format="qif";
            }
        }
        catch(ClassNotFoundException e) {
            // default
            format = "csv";
        }

        // However if there is an env var that explicitly specifies the format, it overrides the detection
        try {
            // A set QTPRODUCTDEST overrides the detected format and is lower-cased, so any casing
            // works.
            if (System.getenv("QTPRODUCTDEST") != null) {
                format = System.getenv("QTPRODUCTDEST").toLowerCase();
            }
        } catch(Exception e) {
            // keep the detected format
        }

        // The app name, e.g. "qxf2qif", keys the stored settings, the window title and the
        // converter name.
        String appName = "qxf2" + format;
        settings = SessionPrefs.openPrefs(appName);

        // set up the converter and window
        converter = new ConverterFrame(args, appName + " Convert", appName, VersionInfo.VERSION, "qxf", format, false, false, true, null, settings, this);
        converterPanel = converter.getLogPanel();
        window = converter.getFrame();
        fileChooser = converter.getInputChooser();

        // Without a settings store the fields keep their defaults of US dates and account name
        // written.
        if (settings != null) {
            // read the date and account name preferences
            writeUsDates = settings.loadBoolean("writeusdates", true);
            includeAccountName = settings.loadBoolean("doQIFaccountname", true);
        }

        // Any argument other than -console runs one conversion without the dialog and then exits
        // the process.
        if (args.length > 0 && !args[0].equals("-console")) {

            String convertedName = null;
            FileConverter fileConverter = new FileConverter(window.getTitle(), window, format, converterPanel.logPane);
            if (args[0].indexOf("http://") == 0) {
                fileConverter.convertUrl(args[0], converterPanel.resultsArea);
            } else {
                // A null result means the conversion failed, and the log is then written to a file
                // named "ERROR".
                convertedName = fileConverter.convertFileByPath(args[0], writeUsDates, includeAccountName);

            }
            // Warn in case they don't realize we ignored the rest
            if (args.length > 1)
                converterPanel.logPane.append("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
            // Make a .log file
            converter.saveLog(new File(convertedName == null ? "ERROR" : convertedName + ".log"), true);
            // All done.
            System.exit(0);

        }

    }

    /** Converts a file picked via the open dialog. */
    @Override
    public final void actionPerformed(ActionEvent e) {

        // Preferences are reloaded on each pick so that changes made since startup take effect.
        if (fileChooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {

            selectedFile = fileChooser.getSelectedFile();
            File currentDirectory = selectedFile.getParentFile();

            if (settings != null) {
                writeUsDates = settings.loadBoolean("writeusdates", true);
                includeAccountName = settings.loadBoolean("doQIFaccountname", true);
            }

            FileConverter fileConverter = new FileConverter(window.getTitle(), window, format, converterPanel.logPane);
            // The dialog path passes false for closeWhenDone, which the command-line path passes
            // as true.
            fileConverter.convertFile(selectedFile, false, writeUsDates, includeAccountName);
            converter.setLastFile(selectedFile);

        }

    }
}
