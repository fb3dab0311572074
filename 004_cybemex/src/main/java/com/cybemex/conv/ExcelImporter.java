/*
 * Reads one worksheet of a spreadsheet with Apache POI and turns it into comma-separated text held
 * in memory. That text is passed through a new QTInput to a ColumnNames importer, which does the
 * actual conversion. Whole numbers that look like serial dates become ISO dates on the way
 * through. chooseSheet is a separate static step that picks the worksheet index. It opens its own
 * stream and shows a selection dialog when the file has more than one sheet.
 */
package com.cybemex.conv;

import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.WorksheetSelectDialog;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.store.WindowFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.joda.time.LocalDate;

public final class ExcelImporter extends BaseConverter {

    private ByteArrayOutputStream buffer;
    private String accountName;
    private boolean hasHeader;
    private int sheetIndex;

    // day zero of the Excel serial date system (1904 system on Mac, 1900 system elsewhere)
    private LocalDate epoch = System.getProperty("os.name").contains("Mac OS X") ? new LocalDate(1904, 1, 1) : new LocalDate(1899, 12, 30);

    static {
        new DecimalFormat("############0.00");
    }

    public ExcelImporter(QTInput qtinput, int worksheet, String title,
                         boolean usDates, boolean hasHeader,
                         String accountName) {
        super(qtinput,  title);
        this.accountName = accountName;
        this.usDates = usDates;
        this.hasHeader = hasHeader;
        this.sheetIndex = worksheet;
    }

    public final Integer[] Convert(QTWriter qtwriter, BKProgressUpdate bkui) {

        status = qtinput.status;
        byte[] csvSheet;


        // A missing or very short result (at most ten bytes) is treated as an empty sheet, and the
        // method reports zero in a one-element array.
        if ((csvSheet = sheetToCsvBytes()) == null || csvSheet.length <= 10) {
            return new Integer[] { 0 };
        }

        // The comma passed here must match the separator appendText writes between cells.
        ColumnNames importer = new ColumnNames(new QTInput(csvSheet, qtinput.ifile, status),
            title, ',', usDates,
            hasHeader, null, accountName, null
        );
        return importer.Convert(qtwriter, bkui);
    }

    private byte[] sheetToCsvBytes() {

        Workbook workbook;
        Sheet sheet;

        try {
            // Reads from the inherited istream. An unreadable or unsupported file returns null,
            // which Convert reports as an empty result.
            workbook = WorkbookFactory.create(istream);
        } catch (UnsupportedFileFormatException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            sheet = workbook.getSheetAt(sheetIndex);
            status.appendlnImpt("Opening worksheet " + sheet.getSheetName());
            // Rows and cells run up to the last index. Missing rows are skipped, and missing
            // cells in between still become empty fields.
            final int rows = sheet.getLastRowNum() + 1;
            buffer = new ByteArrayOutputStream();

            for (int j = 0; j < rows; j++) {
                Row row;
                if ((row = sheet.getRow(j)) != null) {
                    int dateSeen=0;
                    // getLastCellNum is one past the last cell index, so the loop covers every
                    // column up to the last one present in the row.
                    final int cells = row.getLastCellNum();
                    for (int i = 0; i < cells; i++) {
                        Cell cell;
                        if ((cell = row.getCell(i)) != null) {
                            // Cell types other than numeric, formula and string, such as blank or
                            // boolean, write nothing and leave an empty field.
                            switch (cell.getCellType()) {
                                case NUMERIC:
                                // For formula cells the cached value is read. A formula that
                                // yields a string is written as text.
                                case FORMULA:
                                    if (cell.getCellType() == CellType.FORMULA
                                            && cell.getCachedFormulaResultType() == CellType.STRING) {
                                        appendText(csvEscape(cell.getStringCellValue()));
                                        break;
                                    }
                                    double val = cell.getNumericCellValue();
                                    // the first whole number above 21900 in a row is taken as a serial date
                                    if (dateSeen==0 && val > 21900 && Math.abs(val - (int)val) < 0.001) {
                                        appendText(csvEscape(epoch.plusDays((int)val).toString()));
                                        dateSeen=1;
                                    } else {
                                        appendText(QTWriter.df2.format(val));
                                    }
                                    break;
                                case STRING:
                                    appendText(csvEscape(cell.getStringCellValue()));
                                    break;
                            }
                        }
                        // The comma is written even after a missing cell, so columns keep their
                        // positions. No comma follows the last cell.
                        if (i+1 < cells) appendText(",");
                    }
                    appendText("\n");
                }
            }

            try {
                buffer.close();
            } catch (IOException e) {
            }
            return buffer.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private static String csvEscape(String s) {
        if (s == null) return "";
        // Only embedded commas trigger quoting here. Quotes and line breaks in a value without a
        // comma pass through unchanged.
        if (!s.contains(",")) return s;
        return "\"" + s.replace("\"", "\"\"").replace("\t","\\t") + "\"";
    }

    private void appendText(String mem) {
        if (buffer == null) return;
        try {
            buffer.write(mem.getBytes());
        } catch (IOException ex) {
            System.out.println("FileNotFoundExeception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns the chosen zero-based sheet index, or -1 if the file cannot be opened or read. With
     * exactly one sheet it returns 0 without showing a dialog. names is filled only when there are
     * several sheets, so the dialog appears exactly in that case.
     */
    public static int chooseSheet(File excelFile, WindowFrame parent, LogTextPane err) {
        Workbook workbook;
        FileInputStream istream;
        try {
            istream = new FileInputStream(excelFile);
        } catch (FileNotFoundException e) {
            err.appendlnError("File cannot be opened");
            return -1;
        }
        try {
            workbook = WorkbookFactory.create(istream);
        } catch (UnsupportedFileFormatException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        final ArrayList<String> names = new ArrayList<String>();
        int sheets=1;
        if ((sheets = workbook.getNumberOfSheets())>1) {
            for (int s=0; s<sheets; s++) {
                Sheet sheet = workbook.getSheetAt(s);
                names.add(sheet.getSheetName());
            }
        }

        try {
            istream.close();
        } catch (IOException ignore){}

        if (names.size()>1) {
            WorksheetSelectDialog wsd = new WorksheetSelectDialog(parent, names);
            return wsd.getSelection();
        }
        return sheets-1;
    }
}
