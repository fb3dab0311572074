/*
 * Converts one QXF input into CSV or QIF output. A file path or URL is opened, wrapped by
 * StreamDecryptor and packed into a QTInput; convertFile also opens an OutputFile named after the
 * input, while convertUrl streams into a text area instead. writeOutput then picks the writer by
 * format and builds a ReadProgressPanel that runs a ConvertWorker over a QXFReader. Batch callers
 * block on awaitResult so the work finishes before the program exits.
 */
package com.cybemex.qxf2xxx;

import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.QTWriter;
import com.cybemex.conv.QXFReader;
import com.cybemex.conv.QifWriter;
import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.ui.ConverterFrame;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.ReadProgressPanel;
import com.cybemex.conv.ui.TextAreaOutputStream;
import com.cybemex.conv.ui.TrialNotice;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.StreamDecryptor;
import com.cybemex.util.OutputFile;

import java.awt.Container;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import javax.crypto.CipherInputStream;
import javax.swing.JTextArea;

/** Converts an input file to an output file given format specifiers. */
public final class FileConverter {

    /**
     * Log pane that every status and error message of a conversion is appended to.
     */
    private LogTextPane statusText;

    private String title;

    private String format;

    /**
     * Parent for dialogs and the progress panel; OutputFile and TrialNotice also receive it.
     */
    private Container parentContainer;

    /**
     * The format is lowercased here, so "QIF" and "qif" select the same writer.
     */
    public FileConverter(String title, Container parentContainer, String format, LogTextPane statusText) {
        Pattern.compile("\\b(to|a)\\b");
        this.title = title;
        this.statusText = statusText;
        this.parentContainer = parentContainer;
        this.format = format.toLowerCase();
    }

    /** @param convertedFilePath full path of the input file to convert
     * @return output file path or name if successful, null if there is a fatal error.
     */
    public final String convertFileByPath(String convertedFilePath, boolean writeUsDates, boolean includeAccountName) {
        // Stays null when the path does not exist, which the launcher turns into a log file named
        // ERROR.
        String convertedName =null;
        File convertedFile = new File (convertedFilePath);
        if (convertedFile.exists()) {
            // closeWhenDone is true because this path serves the command-line run, which has to
            // wait for the worker before the launcher exits.
            convertedName = convertFile(convertedFile,   true,  writeUsDates,  includeAccountName);
        }else {
            statusText.append("Input file " + convertedFilePath + " not found\n");
        }
        return convertedName;
    }

    /**
     * Returns the input's directory plus its base name without .qxf, or null if the file cannot be
     * opened, the stream cannot be wrapped, or no output stream was obtained.
     */
    public final String convertFile(File convertedFile, boolean closeWhenDone, boolean writeUsDates, boolean includeAccountName){
        String convertedName=null;
        statusText.appendImpt("Reading " + convertedFile.getPath() + "\n");
        OutputFile outFile;
        FileInputStream fileInputStream;
        CipherInputStream input;
        // wrap the file stream for decryption
        try {
            fileInputStream =   new FileInputStream(convertedFile);
            // A null result means the stream could not be set up for decryption; the conversion
            // stops here and null is returned.
            input = StreamDecryptor.wrapStream(fileInputStream);
            if(input == null) {
                statusText.append("ERROR - file could not be processed: " +convertedFile.getPath()+"\n");
                return null;
            }
        }catch (FileNotFoundException e) {
            statusText.append("ERROR - file not found: " + convertedFile.getPath()+"\n");
            System.out.println("FileNotFoundExeception: " + e.getMessage());
            return null;
        }
        long fileSize = convertedFile.length();
        String fileName = convertedFile.getName();
        // take off .qxf extension
        int extIndex = fileName.toLowerCase().lastIndexOf(".qxf");
        // The match is case-insensitive and uses the last occurrence, e.g. "Bank.QXF" gives
        // "Bank"; a name without the extension is kept whole.
        String outputfileName = extIndex < 0 ? fileName : fileName.substring(0, extIndex);
        QTInput qtInput = new QTInput(fileInputStream, input, fileSize, convertedFile, statusText);
        // create the output stream
        outFile = new OutputFile(qtInput, outputfileName, format, parentContainer, statusText, closeWhenDone, format.equalsIgnoreCase("csv"));
        // Without an output stream nothing is written and convertedName stays null.
        if (outFile.stream != null) {
            ReadProgressPanel progress = writeOutput(qtInput, outFile, writeUsDates, includeAccountName, parentContainer, outputfileName);
            // Only the batch path blocks here; the open-dialog path passes false and returns
            // without waiting for the result.
            if (closeWhenDone) progress.awaitResult(); // batch: the program exits after the worker is done
            // the caller appends .log to this
            convertedName = convertedFile.getAbsoluteFile().getParent() + File.separator + outputfileName;
        }
        return convertedName;
    }

    /**
     * Reads a QXF stream from a URL and writes the converted text into the given text area rather
     * than a file. A bad URL, an unreadable stream or a failed wrap ends it early with nothing
     * written; US dates and the account name are always on, and "Host" is passed as the output
     * name.
     */
    final void convertUrl(String convertedFilePath, JTextArea status) {
        URL convertedFile = null;
        InputStream streamIn=null;
        CipherInputStream cis;
        try{
            convertedFile = new URL(convertedFilePath);
            streamIn = convertedFile.openStream();
            cis = StreamDecryptor.wrapStream(streamIn);
            if (cis == null) {
                return;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            System.err.println("URL not valid");
            return;
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Cannot open URL");
            return;
        }
        // Read from the input stream and write the output to the text area.
        QTInput qtInput = new QTInput(cis, 0L, statusText);
        TextAreaOutputStream tas = new TextAreaOutputStream(status);
        BufferedOutputStream outputStream = new BufferedOutputStream(tas);
        OutputFile outFile=new OutputFile(outputStream); // convert
        // Blocks until the worker finishes, since the launcher calls System.exit right after this
        // returns.
        writeOutput(qtInput, outFile, true, true, parentContainer, "Host").awaitResult(); // the program exits after this

    }


    /**
     * Write the transactions and any others objects to the specified stream as specified format - QIF or CSV
     */
    private ReadProgressPanel writeOutput( QTInput qtInput, OutputFile outFile, boolean writeUsDates, boolean includeAccountName, Container parentContainer, String outputfileName) {

        statusText.append("Writing dates in " + ConverterFrame.dateFormatName(writeUsDates) + ".\n");
        QTWriter writer;
        // Any format other than qif, including csv or a name taken from QTPRODUCTDEST, gets the
        // CSV writer.
        if(format.equalsIgnoreCase("QIF")) {
            writer = new QifWriter(title, outFile.stream, writeUsDates, includeAccountName, false, "",  "",  outputfileName,  false,  false);
        } else {
            writer = new CsvWriter(title, outFile.stream, writeUsDates, outputfileName, true, false, false);
        }
        QXFReader reader = new QXFReader(qtInput, title);
        ConvertWorker converter = new ConvertWorker(reader);
        // The panel ties the reader's worker to the chosen writer and logs progress to statusText;
        // the TrialNotice gets the same input, title and format.
        return new ReadProgressPanel(parentContainer, converter, writer, statusText, new TrialNotice(qtInput, title, format, true, this.parentContainer));

    }

}
