/*
 * Tests the Excel statement converter and the worksheet chooser using workbooks built with Apache
 * POI in a temporary directory. Each conversion goes through convertSheets with a QBO account that
 * holds a fixed FID and account ID, then waits out the event-thread work that closes the output.
 * The cases are a clean sheet, a sheet with a blank row, an empty cell and a text formula, a file
 * that is not a workbook, and the OK button of the worksheet dialog. Transaction counts reuse
 * OFXProLauncherTest.count, and the licensed title comes from that class too.
 */
package com.cybemex.ofxpro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ExcelImporter;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.WindowDriver;
import com.cybemex.conv.ui.WorksheetSelectDialog;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.util.store.WindowFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XlsConverterTest {

    /**
     * Row 0 holds the header; callers add data rows from row 1 and keep these three columns.
     */
    private static Sheet statementSheet(XSSFWorkbook wb) {
        Sheet sheet = wb.createSheet("Statement");
        Row head = sheet.createRow(0);
        head.createCell(0).setCellValue("Date");
        head.createCell(1).setCellValue("Description");
        head.createCell(2).setCellValue("Amount");
        return sheet;
    }

    private static File convert(File xlsx) throws Exception {
        AccountSettings account = new AccountSettings("QBO");
        account.setFid("10898");
        account.setAccountId("9876543210");
        // The returned file is the written output, which the first test expects to be the
        // workbook's base name with .qbo in the same directory.
        File ofx = new XlsConverter(OFXProLauncherTest.TITLE, null, "qbo", null, new LogTextPane())
                .convertSheets(xlsx, true, 0, true, false, false, account, null);
        // the worker closes the output on the event thread
        SwingUtilities.invokeAndWait(() -> { });
        // A second drain catches work queued by the first, as in the other converter tests.
        SwingUtilities.invokeAndWait(() -> { });
        return ofx;
    }

    @Test
    void xlsxSheetBecomesAnOfxStatementWithItsTransactions(@TempDir Path dir) throws Exception {
        File xlsx = dir.resolve("march.xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = statementSheet(wb);
            for (int i = 1; i <= 4; i++) {
                Row r = sheet.createRow(i);
                // Rows i=1..4 get March 5, 10, 15 and 20 and amounts -10.5, -21, -31.5 and -42.
                // The last row supplies the DTPOSTED 20230320 and TRNAMT -42.00 checked below.
                r.createCell(0).setCellValue(LocalDate.of(2023, 3, i * 5));
                r.createCell(1).setCellValue("Payee " + i);
                r.createCell(2).setCellValue(-10.5 * i);
            }
            wb.write(out);
        }
        File ofx = convert(xlsx);
        assertEquals(dir.resolve("march.qbo").toFile(), ofx);
        String text = Files.readString(ofx.toPath());
        assertEquals(4, OFXProLauncherTest.count(text, "<STMTTRN>"), text);
        assertTrue(text.contains("<DTPOSTED>20230320") && text.contains("<TRNAMT>-42.00")
                && text.contains("Payee 4") && text.contains("<FID>10898"), text);
    }

    @Test
    void blankRowsEmptyCellsAndTextFormulasKeepEveryTransaction(@TempDir Path dir) throws Exception {
        File xlsx = dir.resolve("gaps.xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = statementSheet(wb);
            // Row 2 is never created, leaving a blank row between data rows. Row 4 gets no
            // description cell, and row 3's description is a formula.
            for (int i : new int[] {1, 3, 4}) {
                Row r = sheet.createRow(i);
                r.createCell(0).setCellValue(LocalDate.of(2023, 3, i * 5));
                if (i == 3)
                    r.createCell(1).setCellFormula("\"Payee \"&\"3\"");
                if (i == 1)
                    r.createCell(1).setCellValue("Payee 1");
                r.createCell(2).setCellValue(-10.5 * i);
            }
            // Evaluating stores the formula result ("Payee 3") in the saved file, so a reader of
            // cached values sees text rather than only the formula.
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
            wb.write(out);
        }
        String text = Files.readString(convert(xlsx).toPath());
        // Three created rows give three transactions: neither the gap nor the missing description
        // drops a row, and row 4 still yields -42.00.
        assertEquals(3, OFXProLauncherTest.count(text, "<STMTTRN>"), text);
        assertTrue(text.contains("Payee 3") && text.contains("<TRNAMT>-42.00"), text);
    }

    @Test
    void aFileThatIsNoWorkbookIsReportedAsHavingNoWorksheets(@TempDir Path dir) throws Exception {
        Path bad = dir.resolve("bad.xlsx");
        // The file holds a CSV header under an .xlsx name; the expected result is a null return
        // and a log line, not an exception.
        Files.writeString(bad, "Date,Description,Amount\n");
        LogTextPane log = new LogTextPane();
        assertEquals(null, new XlsConverter(OFXProLauncherTest.TITLE, null, "qbo", null, log)
                .convertWorkbook(null, null, bad.toFile()));
        assertTrue(log.getText().contains("No worksheets found in Excel file"), log.getText());
    }

    @Test
    void okOnTheWorksheetDialogTakesTheHighlightedFirstSheet(@TempDir Path dir) throws Exception {
        File xlsx = dir.resolve("book.xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            wb.createSheet("Checking");
            wb.createSheet("Savings");
            wb.write(out);
        }
        WindowFrame frame = new WindowFrame();
        int[] chosen = {-1};
        // chooseSheet waits for the modal dialog, so it runs on its own thread. It stores its
        // answer in a one-element array preset to -1, so an unset result fails the final
        // assertion.
        Thread choose = new Thread(() -> chosen[0] = ExcelImporter.chooseSheet(xlsx, frame, new LogTextPane()));
        choose.start();
        WorksheetSelectDialog dialog = WindowDriver.showing(WorksheetSelectDialog.class);
        assertNotNull(dialog);
        // OK is clicked without changing the selection, so the highlighted first sheet, "Checking"
        // at index 0, should be returned.
        SwingUtilities.invokeAndWait(() -> WindowDriver.button(dialog, "OK").doClick());
        // chosen[0] is read only after join, so the worker's write is visible to the test thread.
        choose.join(10000);
        frame.dispose();
        assertEquals(0, chosen[0]);
    }
}
