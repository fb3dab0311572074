package com.cybemex.pdf2csv;

import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.PdfStatementConverter;
import com.cybemex.conv.util.LicenseRenderer;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.StatusTextWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.spi.IIORegistry;

/**
 * Run the PDF converter outside the normal GUI application.
 **/
public class PDF2CSVHeadless
{
    static { IIORegistry.getDefaultInstance(); }

    /* First argument is the statement type, second is the path of the PDF file to convert.
     */
    public static void main(final String[] args)
    {
        // Fewer than two arguments does nothing, with no usage message and no log file.
        if (args.length > 1)
        {
            String inType = args[0];
            String path = args[1];
            convertFile(inType, new File(path));
        }
    }

    /**
     * Open path and do conversion.
     *
     * @return transaction count
     */
    @SuppressWarnings("boxing")
    private static Integer[] convertFile(String inType, File selectedFile)
    {
        // One-element array holding the count; it stays {0} when the file is skipped or cannot be
        // opened.
        Integer cnt[] = new Integer[]{0};
        String path = selectedFile.getAbsolutePath();
        // No dot gives -1, so the suffix becomes the whole path and the file is rejected before
        // the substring(0, ip) below could fail.
        int ip = path.lastIndexOf(".");
        String suffix = path.substring(ip + 1);
        // Only a .pdf suffix, in any case, is converted; anything else returns silently with a
        // zero count.
        if (!suffix.equalsIgnoreCase("pdf")) return cnt;
        // The log and the CSV go beside the input, e.g. /data/stmt.PDF gives /data/stmt.log and
        // /data/stmt.csv.
        String pathb = path.substring(0, ip);
        String logFilePath = pathb + ".log";
        StatusTextWriter log = new StatusTextWriter(new File(logFilePath));
        File qiff = new File(pathb + '.' + "csv");
        OptionsPDF options = new OptionsPDF(); options.enabled = true;

        FileOutputStream fs;
        // createNewFile leaves an existing CSV in place, and the stream below then overwrites it
        // from the start.
        try
        { qiff.createNewFile();
          fs = new FileOutputStream(qiff);
        }
        catch (IOException e1)
        { log.appendln("File cannot be opened, perhaps it is locked by a different application");
          System.out.println("File cannot be opened, perhaps it is locked by a different application");
          log.close();
          return cnt;
        }
        // The statement type is passed along, not used here; convertStream hands it to the license
        // check.
        cnt = convertStream(inType, new QTInput(selectedFile, log), fs, log);

        log.close();
        return cnt;
    }

    /**
     * Parse the statement data in input and write out to file as CSV.
     * @param inType     (String) format of statement to read
     * @param input      (QTInput) statement to parse
     * @param out        (OutputStream) CSV qiff to write to
     * @param logPane    (StatusTextWriter)  place to report progress and errors
     * @return transaction count (Integer [])
     */
    @SuppressWarnings("boxing")
    private static Integer[] convertStream(final String inType, final QTInput input,
                                    final OutputStream out, final StatusTextWriter logPane)
    {
        // Options are built fresh with enabled set, so saved GUI preferences have no effect on a
        // headless run.
        OptionsPDF options = new OptionsPDF(); options.enabled = true;
        Integer[] cnt = new Integer[]{0};   // transaction count (return value)
        LicenseRenderer license = new LicenseRenderer(BuildInfo.version);
        try
        { PdfStatementConverter psc = new PdfStatementConverter(input, license.checkLicenseString("PDF2CSV#", inType), options, true, null, "");
          cnt = psc.Convert(new CsvWriter("PDF2CSV#", out, true, "test file", false, false, false), null);
        }
        catch (Exception e)
        {
            // Any failure is logged as a stack trace and the count from before the call, zero, is
            // returned.
            logPane.appendln("ERORR");
            for (StackTraceElement el : e.getStackTrace()) logPane.appendln(el.toString());
            e.printStackTrace();
        }
        return cnt;
    }
}
