/*
 * Renders SampleStatement's text PDF to an image and wraps it in an image-only Letter PDF, then
 * converts it with PDF+ enabled. It checks every CSV row and the reconciliation line of the log. A
 * 300 DPI lossless scan and a 100 DPI half-quality JPEG scan are compared. The returned log shows
 * which recognition path ran.
 */
package com.cybemex.conv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.StatusTextWriter;
import com.cybemex.pdf2csv.SampleStatement;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PDF+: a scanned statement (image only) is read by text recognition (NicomOCR, tesseract) into CSV transactions. */
class ScannedStatementTest {

    /**
     * JUnit gives each test a fresh directory, so scan.pdf and scan.log start new each time.
     */
    @TempDir
    File dir;

    /** A clean scan (300 DPI) is read by the full-page recognition alone. */
    @Test
    void scannedStatementGivesItsTransactions() throws Exception {
        String log = assertTransactions(scan(300, false));
        assertTrue(log.contains("Starting PDF+ text recognition."), log);
    }

    /** A poor scan (100 DPI JPEG) misreads a date; the pin-point re-read of that box gives it back. */
    @Test
    void poorScanIsMendedByPinPointRecognition() throws Exception {
        String log = assertTransactions(scan(100, true));
        assertTrue(log.contains("with pin-point recognition."), log);
    }

    /** The sample text statement rendered at dpi and put back as an image-only PDF. */
    File scan(float dpi, boolean jpeg) throws Exception {
        File scan = new File(dir, "scan.pdf");
        // Both documents are closed by try-with-resources; the text PDF is only needed for
        // rendering.
        try (PDDocument text = PDDocument.load(SampleStatement.write(dir, "text.pdf")); PDDocument out = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            out.addPage(page);
            // Only page 0 is rendered; at 100 DPI a Letter page (8.5 × 11 in) gives an 850 × 1100
            // pixel image.
            BufferedImage image = new PDFRenderer(text).renderImageWithDPI(0, dpi);
            try (PDPageContentStream c = new PDPageContentStream(out, page)) {
                // The image is stretched over the whole 612 × 792 point page whatever its pixel
                // size; JPEG quality 0.5 adds compression loss.
                c.drawImage(jpeg ? JPEGFactory.createFromImage(out, image, 0.5f) : LosslessFactory.createFromImage(out, image), 0, 0,
                        PDRectangle.LETTER.getWidth(), PDRectangle.LETTER.getHeight());
            }
            out.save(scan);
        }
        return scan;
    }

    /** Converts with PDF+ on (as the headless converter does); checks the CSV; returns the log. */
    String assertTransactions(File scan) throws Exception {
        File log = new File(dir, "scan.log");
        StatusTextWriter status = new StatusTextWriter(log);
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        OptionsPDF options = new OptionsPDF();
        // Turns on PDF+ text recognition, without which an image-only page has no text to read.
        options.enabled = true;
        new PdfStatementConverter(new QTInput(scan, status), SampleStatement.TITLE, options, true, null, "")
            .Convert(new CsvWriter(SampleStatement.TITLE, csv, true, "scan", false, false, false), null);
        // Closed before the log is read back.
        status.close();
        String result = csv.toString(StandardCharsets.UTF_8), logText = Files.readString(log.toPath());

        List<String> lines = List.of(result.trim().split("\r?\n"));
        List<String> head = List.of(lines.get(0).split(","));
        assertEquals(SampleStatement.ROWS.length + 1, lines.size(), result);
        for (int i = 0; i < SampleStatement.ROWS.length; i++) {
            // ",end" keeps trailing empty cells that String.split would drop.
            String[] r = SampleStatement.ROWS[i], cells = (lines.get(i + 1) + ",end").split(",");
            // The year is always 2016; leading zeros of month and day are removed, so "01/04"
            // becomes "1/4/2016".
            assertEquals(r[0].replaceAll("^0|(?<=/)0", "") + "/2016", cells[head.indexOf("Date")]);
            assertEquals(r[1], cells[head.indexOf("Payee")]);
            // The memo is the sixth element, present only on some rows.
            assertEquals(r.length > 5 ? r[5] : "", cells[head.indexOf("Memo")], lines.get(i + 1));
            // Credits minus debits must equal SampleStatement's signed amount for the row.
            assertEquals(SampleStatement.amount(r), number(cells[head.indexOf("Credits")]) - number(cells[head.indexOf("Debits")]), 0.001, lines.get(i + 1));
        }
        assertTrue(logText.contains("matched statement Ending Balance of $2,375.95.  OK!"), logText);
        return logText;
    }

    static double number(String s) {
        // An empty cell counts as 0; commas are stripped before parsing.
        return s.isEmpty() ? 0 : Double.parseDouble(s.replace(",", ""));
    }
}
