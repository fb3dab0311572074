package com.cybemex.conv;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Test helper: writes small text PDFs (Letter pages, Helvetica 9 pt). Coordinates are in points,
 * y counted from the top of the page. Usage:
 * new StatementPdf().page().text(50, 60, "Statement").right(560, 60, "1,234.56").save(file);
 * save(file, password) encrypts it; an empty page() with no text gives a PDF without text.
 */
public final class StatementPdf {

    /**
     * Each instance writes one file: save() closes the document.
     */
    private final PDDocument doc = new PDDocument();
    private PDPageContentStream out;
    private float size = 9f;

    /** Starts a new page; later text goes on it. */
    public StatementPdf page() throws IOException {
        // The previous page's content stream is closed before the next page is added. save() does
        // the same for the last page.
        close();
        PDPage page = new PDPage(PDRectangle.LETTER);
        doc.addPage(page);
        out = new PDPageContentStream(doc, page);
        return this;
    }

    /** Font size for the following text. */
    public StatementPdf size(float points) {
        size = points;
        return this;
    }

    /** Text starting at x. */
    public StatementPdf text(float x, float y, String s) throws IOException {
        out.beginText();
        out.setFont(PDType1Font.HELVETICA, size);
        // PDF y grows upward from the bottom of the page. On Letter (792 pt high), y = 50 is drawn
        // at 742.
        out.newLineAtOffset(x, PDRectangle.LETTER.getHeight() - y);
        out.showText(s);
        out.endText();
        return this;
    }

    /** Text ending at xRight (right-aligned, as amount columns are). */
    public StatementPdf right(float xRight, float y, String s) throws IOException {
        // Helvetica widths are in thousandths of the font size. A width of 2000 at 9 pt is 18 pt,
        // so the text starts 18 pt left of xRight.
        return text(xRight - PDType1Font.HELVETICA.getStringWidth(s) / 1000f * size, y, s);
    }

    public void save(File file) throws IOException {
        save(file, null);
    }

    /** Saves and closes; with a password the file is encrypted and opens only with it. */
    public void save(File file, String password) throws IOException {
        close();
        if (password != null) {
            // The owner password is the user password plus "-owner", so the two always differ. An
            // empty AccessPermission grants every permission.
            StandardProtectionPolicy policy = new StandardProtectionPolicy(password + "-owner", password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
        }
        doc.save(file);
        doc.close();
    }

    /**
     * This can be called more than once. out is null before the first page() and after save().
     */
    private void close() throws IOException {
        if (out != null) out.close();
        out = null;
    }
}
