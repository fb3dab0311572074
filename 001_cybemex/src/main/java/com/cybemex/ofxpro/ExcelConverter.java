/*
 * Converts one worksheet of an Excel file into the configured output format, writing either to a
 * chosen file or to a text area for URL input. Both paths meet in convertStream, which wraps an
 * ExcelSheetConverter in a ConvertWorker and hands it to a ProgressWindow along with the output
 * settings. The GUI path first asks for a sheet and reads options from preferences, then tells the
 * window which file was converted.
 */
package com.cybemex.ofxpro;

import com.cybemex.conv.ConvertSettings;
import com.cybemex.conv.ExcelSheetConverter;
import com.cybemex.conv.gui.ConvertWorker;
import com.cybemex.conv.gui.Converter;
import com.cybemex.conv.gui.ConverterWindow;
import com.cybemex.conv.gui.ImportStatus;
import com.cybemex.conv.gui.OutputFileWriter;
import com.cybemex.conv.gui.ProgressWindow;
import com.cybemex.conv.gui.TextAreaWriter;
import com.cybemex.conv.util.AccountInfo;
import com.cybemex.conv.util.OutputTarget;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.PrefStore;
import com.cybemex.util.gui.BaseFrame;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextArea;

public final class ExcelConverter {
    private ImportStatus logger;
    private String format;
    private String title;
    private Container container;
    private PrefStore options;

    public ExcelConverter(String title, Container container, String format, PrefStore options, ImportStatus logger) {
        this.title = title;
        this.logger = logger;
        this.container = container;
        // Lowercased so callers may pass the format in either case; ConverterApp passes it
        // uppercased from the GUI path.
        this.format = format.toLowerCase();
        this.options = options;
    }

    public final File convert(BaseFrame settings, ConverterWindow session, File file) {
        int sheet = ExcelSheetConverter.chooseSheet(file, settings, this.logger);
        // A negative index from chooseSheet means the workbook has no worksheets, so nothing is
        // converted and null is returned.
        if (sheet < 0) {
            this.logger.appendlnError("No worksheets found in Excel file");
            System.out.println("No worksheets found in Excel file");
            return null;
        }
        String template = null;
        AccountInfo acctInfo = session.getConvertOptions();
        boolean readUsDates = true;
        boolean switchSign = false;
        boolean decomposeSplits = false;
        if (this.options != null) {
            // The window's current account info is written to preferences before the conversion
            // options are read back.
            acctInfo.save(this.options);
            readUsDates = this.options.getBoolean("readusdates", true);
            switchSign = this.options.getBoolean("switchsign", false);
            template = this.options.getString("Template", null);
            decomposeSplits = this.options.getBoolean("decomposesplits", false);
        }
        // forcePrompt is false on the GUI path, while the command-line path passes true.
        File saveConv = convertFile(file, false, sheet, readUsDates, switchSign, decomposeSplits, acctInfo, template);
        session.convert(file);
        return saveConv;
    }

    public final void convertUrl(String urlLink, AccountInfo acctInfo, JTextArea area) {
        InputStream is;
        try {
            URL url = new URL(urlLink);
            is = url.openStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            System.err.println("URL not valid");
            return;
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Cannot open URL");
            return;
        }
        TextAreaWriter wr = new TextAreaWriter(area);
        // URL input always reads sheet 0 with US dates, no sign switch, no split decomposition, an
        // empty template and no parent window.
        convertStream(new QTInput(is, 0L, this.logger), new OutputTarget(wr, this.format), "url file", 0, true, false, false, acctInfo, "", null);
    }

    public final File convertFile(File file, boolean forcePrompt, int sheet, boolean readUsDates, boolean switchSign, boolean decomposeSplits, AccountInfo acctInfo, String template) {
        // The early returns give null when the FID check fails, when the input cannot be opened
        // (qtin.is null), or when no output stream is obtained.
        if (!OutputFileWriter.checkFid(this.container, this.format, acctInfo.getFid())) {
            return null;
        }
        QTInput qtin = new QTInput(file, this.logger);
        if (qtin.is == null) {
            return null;
        }
        OutputFileWriter ofw = new OutputFileWriter(qtin, this.format, this.container, this.logger, forcePrompt, false);
        if (ofw.outputStream == null) {
            return null;
        }
        convertStream(qtin, ofw, ofw.getFileName(), sheet, readUsDates, switchSign, decomposeSplits, acctInfo, template, this.container);
        // The output file is returned to the caller, which checks its size before bundling.
        return ofw.outputFile;
    }

    private void convertStream(QTInput source, OutputTarget target, String msgFileName, int sheet, boolean readUsDates, boolean switchSign, boolean decomposeSplits, AccountInfo acctInfo, String template, Container parent) {
        ConvertSettings settings = new ConvertSettings(this.title, target.outputStream, acctInfo, msgFileName, this.format, null, decomposeSplits, 0.0D, false, false);
        ExcelSheetConverter ase = new ExcelSheetConverter(source, sheet, this.title, readUsDates, switchSign, template);
        ConvertWorker worker = new ConvertWorker(ase);
        new ProgressWindow(parent, worker, settings, this.logger, new Converter(worker, this.logger, source, this.title, this.format, false, this.container));
    }
}
