package com.cybemex.pdf2csv;

import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.PdfStatementConverter;
import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.OutputFileWriter;
import com.cybemex.conv.ui.ReadProgressPanel;
import com.cybemex.conv.ui.TextAreaOutputStream;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.TrialNotice;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.ImportUtil;
import com.cybemex.util.MultipartPost;
import com.cybemex.util.Settings;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextArea;

/**
 * Control file convertion, from choosing the input file, reading it, parsing it and cleaning any output. Objects are connected together by method calls from this class, which is responsible for
 * creating the appropriate objects for chaining and the outer level exception handling.
 */
public final class FileConverter {

    private LogTextPane output;
    private String title;
    private Container container;
    private Settings settings;

    /**
     * Constructor to store parameters for use during application.
     *
     * @param title String for window title
     * @param container component for window positioning
     * @param settings Settings object for save settings back to file
     * @param output LogTextPane (JTextArea) to log activity or results
     */
    public FileConverter(String title, Container container, Settings settings, LogTextPane output) {
        this.title = title;
        this.output = output;
        this.container = container;
        this.settings = settings;
    }

    /**
     * Convert the chosen input file with the options currently set in the window.
     * @param conv program parameters
     * @param inf PDF file to convert
     * @return csv file that was created (or null, if none)
     */
    public final File convertFile(ConverterWindow conv, File inf, boolean waitForResult) {
        OptionsPDF options = conv.getPdfOptions();
        // Without settings the write format follows the read format; with settings the stored
        // writeusdates wins.
        boolean writeUsDates = options.readUsDates;
        if (settings != null) {
            writeUsDates = settings.getBoolean("writeusdates", true);
            // The current window options are saved on every conversion, before it runs.
            options.save(settings);
        }
        File outf = convertFileWithOptions(inf, false, options, writeUsDates, conv.getTemplate(), waitForResult);
        conv.setLastFile(inf);
        return outf;
    }

    /**
     * Process the input in the same way as if it was chosen from a menu.
     *
     * @param input PDF file to convert
     * @param options program settings for the parser
     * @param writeUsDates true to write dates in US format, false for EU format
     * @param waitForResult ignored; the conversion is always waited for
     * @return result csv file or null if error occurred
     */
    public final File convertPath(String input, OptionsPDF options, boolean writeUsDates, String template, boolean waitForResult) {
        File inf;
        // A missing file is only reported in the log pane and gives null, not an exception.
        if ((inf = new File(input)).exists()) {
            return convertFileWithOptions(inf, true, options, writeUsDates, template, true);
        } else {
            output.append(new StringBuilder("Input file ").append(input).append(" not found\n").toString());
        }
        return null;
    }

    /**
     * Parse the input file and display output
     * @param inf (File) the input file to convert
     * @param showResults (boolean) If true, then show the resulting file in the window
     * @param options (OptionsPDF) program options set by user
     * @param writeUsDates  (boolean) true to write US (Quicken) dates, false to write EU (dd/mm/ccyy) dates
     * @param password (String) password handed to the converter
     * @param waitForResult flag to decide if the conversion should be waited for
     * @return (File) the file output
     */
    public File convertFileWithOptions(File inf, boolean showResults, OptionsPDF options, boolean writeUsDates, String password, boolean waitForResult) {

        QTInput input = new QTInput(inf, output);
        // QTInput leaves is null when the file cannot be read; nothing is written then.
        if (input.is == null) {
            return null;
        }
        String infNm;
        int ip;
        {
            infNm = inf.getName();
            // Matched in lowercase so .PDF works; a .pdf inside the name, not only at its end, is
            // also found.
            ip = infNm.toLowerCase().lastIndexOf(".pdf");
            // A name with neither .pdf nor .xml leaves ip at -1; that is reported and nothing is
            // written.
            if (ip < 0) {
                ip = infNm.toLowerCase().lastIndexOf(".xml");
            }
        }
        if (ip < 0) {
            output.append(new StringBuilder("Input file ").append(infNm).append(" is not a pdf or xml file\n").toString());
            return null;
        }
        String base = infNm.substring(0, ip);
        OutputFileWriter outputFw = new OutputFileWriter(input, base, "csv", container, output, showResults, true);
        if (outputFw.outputStream == null) {
            return null;
        }
        // Options are copied before the file-name switches, so the caller's options and saved
        // settings stay unchanged.
        if (outputFw.testFile) {
            options = options.duplicate();
            options.doOcr = false;
            if (inf.getParent().toLowerCase().endsWith("ocr")) {
                options.doOcr = true;
            }
            // Process parameters indicated by the file name - for debugging
            String[] parts = base.toLowerCase().split("[ +]");
            for (String part : parts) {
                if (part.equals("cc") || part.equals("ccard")) {
                    options.accountType = "CCard";
                }
                // savings? is compared literally, question mark included, because equals does not
                // use regular expressions.
                if (part.equals("checking") || part.equals("checks") || part.equals("savings?")) {
                    options.accountType = "Bank";
                }
                if (part.equals("invst")) {
                    options.accountType = "Invst";
                }
                if (part.equals("eurodates") || part.equals("eudates")) {
                    options.readUsDates = false;
                }
                if (part.equals("nosepdates")) {
                    options.noSpaceDates = true;
                }
                if (part.equals("onecolumn") || part.equals("badcolumns")) {
                    options.oneCurrencyColumn = true;
                }
                if (part.equals("needalphas") || part.equals("numericpayee")) {
                    options.needAlphas = false;
                }
                if (part.equals("image")) {
                    options.doOcr = true;
                }
                if (part.equals("blur")) {
                    options.ocrBlur = 5;
                }
                if (part.matches("pagewidth\\d.*")) {
                    // Skips the 9 letters of pagewidth: pagewidth8.5 sets 8.5.
                    options.pageWidth = MultipartPost.parseMoneyFloat(part.substring(9));
                }
                if (part.matches("spacing-?\\d.*")) {
                    // Skips the 7 letters of spacing, keeping any minus sign: spacing-2 sets -2.
                    options.checksRatio = MultipartPost.parseMoneyFloat(part.substring(7));
                }
                if (part.matches("y\\d\\d\\d\\d")) {
                    // y2019 sets year 2019, taken from the four digits after y.
                    options.year = ImportUtil.parseCount(part.substring(1));
                }
                if (part.matches("p\\d+-p\\d+")) {
                    // p3-p5 sets firstRow 3 and firstColumn 5; the + 2 skips both the dash and the
                    // second p.
                    options.firstRow = ImportUtil.parseCount(part.substring(1, part.indexOf("-")));
                    options.firstColumn = ImportUtil.parseCount(part.substring(part.indexOf("-") + 2));
                }
                if (part.equals("pw")) {
                    password = "pw";
                }
            }
        }
        // XOR is true exactly when the read and write date formats differ, which triggers the
        // warning.
        if (options.readUsDates ^ writeUsDates) {
            output.append(new StringBuilder("WARNING - Reading dates in ").append(ConverterWindow.dateFormatName(options.readUsDates))
                    .append(" and writing dates in ").append(ConverterWindow.dateFormatName(writeUsDates)).append(".\n").toString());
        } else {
            output.append(new StringBuilder("Reading and writing dates in ").append(ConverterWindow.dateFormatName(options.readUsDates)).append(".\n").toString());
        }
        CsvWriter csvWriter = new CsvWriter(title, outputFw.outputStream, writeUsDates, base, false, false, false);
        PdfStatementConverter psc = new PdfStatementConverter(input, title, options, writeUsDates, null, password);
        ConvertWorker task = new ConvertWorker(psc);
        // The worker owns running the task and writing the CSV; without waitForResult this returns
        // before the file is complete.
        ReadProgressPanel worker = new ReadProgressPanel(container, task, csvWriter, output, new TrialNotice(input, title, "csv", true, container));
        if (waitForResult) {
            worker.awaitResult();
        }
        // The file is returned even when the conversion fails, so it may be empty or partial.
        return outputFw.file;
    }

    /**
     * Convert the document found at address and write the CSV into the text area.
     *
     * @param address  URL to convert
     * @param consoleForm text area that receives the CSV output
     */
    public final void convertUrl(final String address, final JTextArea consoleForm) {
        InputStream is = null;
        try {
            // Any URL scheme goes through openStream; only http and https are routed here by
            // Pdf2CsvApp.
            URL url = new URL(address);
            is = url.openStream();  // throws an IOException
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            System.err.println("URL not valid");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.err.println("Cannot open URL");
        }
        // When the URL could not be opened, is stays null and is still handed to QTInput and the
        // converter.
        OutputStream os = new TextAreaOutputStream(consoleForm);
        CsvWriter qiffw = new CsvWriter(title, os, true, "Host", false, false, false);
        PdfStatementConverter psc = new PdfStatementConverter(new QTInput(is, 0L, this.output), title, new OptionsPDF(), true, null, "");
        psc.Convert(qiffw, null);
        try {
            // Flushed after Convert so the last buffered CSV text reaches the text area.
            os.flush();
        } catch (IOException ioe) {
            System.out.println("IOException: " + ioe.getMessage());
            ioe.printStackTrace();
        }
    }
}
