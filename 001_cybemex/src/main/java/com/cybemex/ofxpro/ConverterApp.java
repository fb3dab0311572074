/*
 * Picks the output format, builds the converter window, and routes each conversion to the
 * converter class for its input type. The constructor sets the static output format, opens the
 * preferences for that format, and loads the saved options. If the arguments name a conversion and
 * a file, it runs that conversion once, saves the log and exits the JVM. Otherwise the window
 * stays open, and its Convert action reaches actionPerformed. There each chosen file is converted
 * by its extension, and same-type outputs are merged when more than one exists.
 */
package com.cybemex.ofxpro;

import com.cybemex.conv.ColumnDef;
import com.cybemex.conv.gui.ConvertFileChooser;
import com.cybemex.conv.gui.ConverterWindow;
import com.cybemex.conv.gui.LogPanel;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.SessionPrefs;
import com.cybemex.csv2ofx.CSV2OFXConverter;
import com.cybemex.ofx2csv.OFX2CSVConverter;
import com.cybemex.pdf2csv.PdfConverter;
import com.cybemex.pdf2ofx.StatementConverter;
import com.cybemex.pdf2qif.PDF2QIFConverter;
import com.cybemex.qif2csv.QIF2CSVConverter;
import com.cybemex.qif2ofx.QIF2OFXConverter;
import com.cybemex.util.PrefStore;
import com.cybemex.util.gui.BaseFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

public final class ConverterApp implements ActionListener {
    private ConverterWindow session;
    private LogPanel logger;
    private BaseFrame settings;
    private PrefStore options;
    private String title;
    private String appCode;
    private boolean readUsDates = true;
    private boolean switchSign = false;
    private boolean writeUsDates = false;
    private boolean decomposeSplits = false;
    private boolean csvStruct = false;
    private boolean qifOutput = false;
    private String template = null;
    /**
     * Static, so every instance shares the format chosen by the last constructor; it defaults to
     * "ofx" when no product class or environment value is found.
     */
    private static String outputFormat = "ofx";

    public ConverterApp(String[] args) {
        // The bundled product class or the environment decides the output format
        Class<?> conv = null;
        try {
            // Class.forName either returns the class or throws, so QTQBO on the classpath gives
            // "qbo".
            conv = Class.forName("com.cybemex.include.QTQBO");
            if (conv != null) {
                outputFormat = "qbo";
            }
        } catch (ClassNotFoundException ignored) {
        }
        try {
            // QTQFX only counts when QTQBO was not found, so QBO wins if both are present.
            if ((conv == null) && (Class.forName("com.cybemex.include.QTQFX") != null)) {
                outputFormat = "qfx";
            }
        } catch (ClassNotFoundException ignored) {
        }
        try {
            // The environment value overrides both class checks and is lowercased. For example,
            // QTPRODUCTDEST=QFX gives "qfx", the title "2qfx Convert Pro" and the code "2qfxpro".
            if (System.getenv("QTPRODUCTDEST") != null) {
                outputFormat = System.getenv("QTPRODUCTDEST").toLowerCase();
            }
        } catch (Exception e) {
        }
        this.title = ("2" + outputFormat + " Convert Pro");
        this.appCode = ("2" + outputFormat + "pro");
        // Preferences are keyed by the format-specific app code, so each format keeps its own
        // settings; the result may be null, which the block below checks.
        this.options = SessionPrefs.openPrefs(this.appCode);
        String dest = "Destination";
        if (outputFormat.equals("qfx")) {
            dest = "Quicken";
        } else if (outputFormat.equals("qbo")) {
            dest = "QuickBooks";
        }
        // Passing this as the listener is what sends the window's Convert command to
        // actionPerformed.
        this.session = new ConverterWindow(args, this.title, this.appCode, AppInfo.version, "xxx", outputFormat, true, true, true, dest + " Account Info", this.options, this);
        this.logger = this.session.getLogPanel();
        this.settings = this.session.getFrame();

        OptionsPDF pdf = new OptionsPDF();
        OptionsClean clean = new OptionsClean();
        // Without a preference store the field defaults stay, and the PDF options keep their
        // constructor values.
        if (this.options != null) {
            this.readUsDates = this.options.getBoolean("readusdates", true);
            this.writeUsDates = this.options.getBoolean("writeusdates", true);
            this.decomposeSplits = this.options.getBoolean("decomposesplits", false);
            this.switchSign = this.options.getBoolean("switchsign", false);
            this.session.getConvertOptions().load(this.options);
            this.template = this.options.getString("Template", null);
            pdf.load(this.options);
            // This must follow the load on the line above so the PDF options take the account type
            // just read from preferences.
            pdf.accountType = this.session.getConvertOptions().getAccountType();
            this.csvStruct = this.options.getBoolean("csvstruct", false);
        }
        // The PDF and clean options are handed to the window whether or not preferences were
        // loaded.
        this.session.setPdfOptions(pdf, clean);
        File saveConv = null;
        // Command-line mode: args[0] names the conversion, args[1] the input file or URL
        if ((args.length > 1) && (!args[0].equals("-console"))) {
            // Command names are built from the current format. For "qbo" they are PDF2QBO,
            // CSV2QBO, QIF2QBO, QBO2CSV and XLS2QBO, plus the fixed QIF2CSV, PDF2CSV and PDF2QIF.
            String outputFormatUC = outputFormat.toUpperCase();
            // PDF2CSV goes through the statement converter only when the csvstruct preference is
            // set; otherwise it falls through to the PdfConverter branch further down.
            if ((args[0].equalsIgnoreCase("PDF2" + outputFormatUC)) || ((args[0].equalsIgnoreCase("PDF2CSV")) && (this.csvStruct))) {
                pdf.readUsDates = this.readUsDates;
                String fmt = outputFormat;
                if (args[0].equalsIgnoreCase("PDF2CSV")) {
                    fmt = "csv";
                }
                StatementConverter pf = new StatementConverter(this.settings.getTitle(), this.settings, fmt, this.title, this.appCode, this.options, this.logger.status);
                if (args[1].matches("https?://.*")) {
                    pf.convertUrl(args[1], this.logger.area, this.session.getConvertOptions());
                } else {
                    saveConv = pf.convertFilePath(args[1], pdf, this.session.getAccountName(), this.switchSign, this.session.getConvertOptions(), this.template);
                }
            } else if (args[0].equalsIgnoreCase("CSV2" + outputFormatUC)) {
                CSV2OFXConverter converter4 = new CSV2OFXConverter(this.settings.getTitle(), this.settings, outputFormat, this.title, this.appCode, this.options, this.logger.status);
                if (args[1].matches("https?://.*")) {
                    converter4.convertUrl(args[1], this.session.getConvertOptions(), null, this.logger.area);
                } else {
                    // The comma is passed as the CSV delimiter, and the template comes from
                    // preferences.
                    saveConv = converter4.convertPath(args[1], ',', this.readUsDates, this.switchSign, this.decomposeSplits, this.session.getConvertOptions(), null, this.template, true);
                }
            } else if (args[0].equalsIgnoreCase("QIF2" + outputFormatUC)) {
                QIF2OFXConverter converter3 = new QIF2OFXConverter(this.settings.getTitle(), this.settings, outputFormat, this.options, this.logger.status);
                if (args[1].matches("https?://.*")) {
                    converter3.convertUrl(args[1], this.session.getConvertOptions(), null);
                } else {
                    saveConv = converter3.convertPath(args[1], this.readUsDates, this.session.getConvertOptions());
                }
            } else if (args[0].equalsIgnoreCase("QIF2CSV")) {
                QIF2CSVConverter converter2 = new QIF2CSVConverter(this.settings.getTitle(), this.settings, this.options, this.logger.status);
                if (args[1].matches("https?://.*")) {
                    converter2.convertUrl(args[1], null);
                } else {
                    saveConv = converter2.convertPath(args[1], this.readUsDates, this.decomposeSplits, this.writeUsDates, true);
                }
            } else if (args[0].equalsIgnoreCase(outputFormatUC + "2CSV")) {
                OFX2CSVConverter converter1 = new OFX2CSVConverter(this.settings.getTitle(), this.settings, outputFormat, this.options, this.logger.status);
                if (args[1].matches("https?://.*")) {
                    converter1.convertUrl(args[1], null);
                } else {
                    saveConv = converter1.convertPath(args[1], this.writeUsDates, true);
                }
            } else if (args[0].equalsIgnoreCase("XLS2" + outputFormatUC)) {
                ExcelConverter eConv = new ExcelConverter(this.settings.getTitle(), this.settings, outputFormat, this.options, this.logger.status);
                if (args[1].matches("https?://.*")) {
                    eConv.convertUrl(args[1], this.session.getConvertOptions(), this.logger.area);
                } else if (args.length < 3) {
                    // With no sheet index the branch only logs an error; the log is still saved
                    // and the process exits below.
                    this.logger.status.append("ERROR: A sheet index must be given after the file name.\n");
                } else {
                    // XLS2 needs a sheet index in args[2]; a non-numeric value throws here before
                    // the log is saved.
                    saveConv = eConv.convertFile(new File(args[1]), true, Integer.parseInt(args[2]), this.readUsDates, this.switchSign, this.decomposeSplits, this.session.getConvertOptions(), this.template);
                }
            } else if (args[0].equalsIgnoreCase("PDF2CSV")) {
                PdfConverter pf2 = new PdfConverter(this.settings.getTitle(), this.settings, this.options, this.logger.status);
                if (args[1].matches("https?://.*")) {
                    pf2.convertUrl(args[1], this.logger.area);
                } else {
                    saveConv = pf2.convertPath(args[1], pdf, this.writeUsDates, this.session.getAccountName(), true);
                }
            } else if (args[0].equalsIgnoreCase("PDF2QIF")) {
                pdf.readUsDates = this.readUsDates;
                PDF2QIFConverter pf3 = new PDF2QIFConverter(this.settings.getTitle(), this.settings, this.title, this.appCode, this.options, this.logger.status);
                if (args[1].matches("https?://.*")) {
                    pf3.convertUrl(args[1], this.logger.area, this.session.getConvertOptions());
                } else {
                    saveConv = pf3.convertPath(args[1], pdf, this.session.getAccountName(), true, true, this.switchSign, this.session.getConvertOptions(), this.template);
                }
            }
            // XLS2 uses a third argument as its sheet index, yet any third argument still triggers
            // this warning.
            if (args.length > 2) {
                this.logger.status.append("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
            }
            // Reached even when args[0] matches no command, so an unknown command saves the log
            // with a null file and exits.
            this.session.saveLog(saveConv, true);
            // Exiting here keeps the window built above from staying open in command-line mode.
            System.exit(0);
        }
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // Only the "Convert" command is handled; any other action command does nothing.
        if (cmd.equals("Convert")) {
            ConvertFileChooser fileChooser = this.session.getFileChooser();
            int returnVal = fileChooser.showOpenDialog(this.settings);
            // Only the return values 0, 2 and 3 start conversions. Value 2 is passed on as the
            // boolean first argument of several converters, and value 3 selects CSV output for QIF
            // and PDF input.
            if ((returnVal == 0) || (returnVal == 2) || (returnVal == 3)) {
                File[] files = fileChooser.getSelectedFiles();
                // Collects each usable output so same-type results can be merged after the loop.
                ArrayList<File> bundle = new ArrayList();
                for (File file : files) {
                    String filename = file.getName();
                    File conv = null;
                    String extUC;
                    // A name without a dot gives lastIndexOf -1, so substring(1) ends up as the
                    // whole lowercased name, which matches no extension.
                    if ((extUC = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase()).equals("csv")) {
                        CSV2OFXConverter csvconv = new CSV2OFXConverter(this.settings.getTitle(), this.settings, outputFormat.toUpperCase(), this.title, this.appCode, this.options, this.logger.status);
                        // files.length > 1 tells each converter that it is part of a batch.
                        conv = csvconv.convertFile(returnVal == 2, this.settings, this.session, file, new ArrayList(), true, files.length > 1);
                    }
                    if (extUC.equals("qif")) {
                        if (returnVal == 3) {
                            QIF2CSVConverter qcv = new QIF2CSVConverter(this.settings.getTitle(), this.settings, this.options, this.logger.status);
                            conv = qcv.convertFile(this.session, file, files.length > 1);
                        } else {
                            QIF2OFXConverter qofc = new QIF2OFXConverter(this.settings.getTitle(), this.settings, outputFormat.toUpperCase(), this.options, this.logger.status);
                            conv = qofc.convertFile(this.session, file, files.length > 1);
                        }
                    }
                    // Input already in the output format is converted to CSV only for return
                    // values 2 or 3; with 0 it produces nothing.
                    if (extUC.equals(outputFormat)) {
                        if ((returnVal == 2) || (returnVal == 3)) {
                            OFX2CSVConverter ofcc = new OFX2CSVConverter(this.settings.getTitle(), this.settings, outputFormat.toUpperCase(), this.options, this.logger.status);
                            conv = ofcc.convertFile(this.session, file, files.length > 1);
                        }
                    } else if (extUC.equals("pdf")) {
                        // Re-read on every file so preference changes made while the window is
                        // open take effect on the next conversion.
                        if (this.options != null) {
                            this.csvStruct = this.options.getBoolean("csvstruct", false);
                            this.qifOutput = this.options.getBoolean("qifoutput", false);
                        }
                        // Return value 3 sends PDF to the plain CSV converter unless csvstruct is
                        // set; otherwise qifoutput picks QIF, and the statement converter handles
                        // the rest.
                        if ((returnVal == 3) && (!this.csvStruct)) {
                            PdfConverter pdfc = new PdfConverter(this.settings.getTitle(), this.settings, this.options, this.logger.status);
                            conv = pdfc.convertAndSave(this.session, file, files.length > 1);
                        } else if (this.qifOutput) {
                            PDF2QIFConverter pdfc = new PDF2QIFConverter(this.settings.getTitle(), this.settings, this.title, this.appCode, this.options, this.logger.status);
                            conv = pdfc.convertFile(returnVal == 2, this.settings, this.session, file);
                        } else {
                            String fmt = outputFormat;
                            // Under the statement converter, return value 3 switches its output to
                            // CSV instead of the product format.
                            if (returnVal == 3) {
                                fmt = "csv";
                            }
                            StatementConverter pf = new StatementConverter(this.settings.getTitle(), this.settings, fmt, this.title, this.appCode, this.options, this.logger.status);
                            conv = pf.convert(returnVal == 2, this.settings, this.session, file, files.length > 1);
                        }
                    } else if ((extUC.equals("xls")) || (extUC.equals("xlsx"))) {
                        ExcelConverter eConv = new ExcelConverter(this.settings.getTitle(), this.settings, outputFormat.toUpperCase(), this.options, this.logger.status);
                        conv = eConv.convert(this.settings, this.session, file);
                    }

                    // Outputs of 100 bytes or less, and null results from failed or cancelled
                    // conversions, are left out of the bundle.
                    if ((conv != null) && (conv.length() > 100L)) {
                        bundle.add(conv);
                    }
                }
                int csvct = 0;
                int otct = 0;
                for (File file : bundle) {
                    // The count goes by the output file's extension. For example, two .csv and one
                    // .qbo output give csvct 2 and otct 1, so only the CSV files are combined.
                    if (file.getAbsolutePath().toLowerCase().endsWith(".csv")) {
                        csvct++;
                    } else if (file.getAbsolutePath().toLowerCase().endsWith("." + outputFormat.toLowerCase())) {
                        otct++;
                    }
                }
                // Several outputs of the same type are handed on together
                if (csvct > 1) {
                    ColumnDef.combineFiles(this.logger.status, ".csv", bundle);
                }
                if (otct > 1) {
                    ColumnDef.combineFiles(this.logger.status, "." + outputFormat.toLowerCase(), bundle);
                }
            }
        }
    }
}
