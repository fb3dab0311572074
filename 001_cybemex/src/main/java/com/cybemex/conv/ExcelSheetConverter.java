/*
 * Converts one worksheet of an Excel workbook into comma-separated bytes and passes them to
 * DelimitedConverter, so spreadsheet imports go through the delimited-text path. Convert calls
 * sheetToCsv, which loads the workbook from the inherited istream and writes each row into the
 * csvbuf buffer through emit and csvEscape. The static chooseSheet is run separately, before
 * construction, to find the sheetidx the constructor takes; it shows a SheetSelector only when the
 * workbook has two or more sheets. Whole numbers in numeric cells may be turned into ISO dates
 * counted from an epoch chosen by the host OS name.
 */
package com.cybemex.conv;

import com.cybemex.conv.gui.ImportStatus;
import com.cybemex.conv.gui.SheetSelector;
import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.TransactionSummary;
import com.cybemex.util.gui.BaseFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.joda.time.LocalDate;

public final class ExcelSheetConverter extends Converter {

	
    /**
     * Chosen only from the os.name property of the running JVM: 1904-01-01 on Mac OS X, otherwise
     * 1899-12-30; a date serial is added to it as a day count.
     */
    private LocalDate epochDate = System.getProperty("os.name").contains("Mac OS X")?new LocalDate(1904,1,1):new LocalDate(1899,12,30);

    
	private int sheetidx;
	
	/**
	 * Created fresh at the start of each sheetToCsv call; emit writes nothing while it is still
	 * null.
	 */
	private ByteArrayOutputStream csvbuf;

	private boolean headerrow;
	private String defaultaccount;
	
	
	public ExcelSheetConverter(QTInput qtinput, int sheetidx, String progname, 
			                   boolean isusdateformat, 
			                   boolean headerrow, String defaultaccount) {
		super(qtinput, progname);
		
		this.defaultaccount = defaultaccount; 
		this.usDates = isusdateformat;
		this.headerrow = headerrow;
		this.sheetidx = sheetidx;
	}
	
	
	@Override
	public final TransactionSummary Convert(QTWriter qtwriter, BKProgressUpdate monitor) {

		// The inherited status is taken from the input so that this class and the
		// DelimitedConverter it creates report to the same place.
		status = qtinput.status;
		
		byte[] conv;
		// Output of 10 bytes or fewer is treated like a failed read, and the result is an empty
		// summary with count 0.
		if ((conv = sheetToCsv()) != null && conv.length > 10) {
			
			// The CSV bytes become a new input with the same file and status, read with ',' as
			// delimiter and the date order, header flag and default account given to this
			// converter.
			DelimitedConverter csvconv = new DelimitedConverter(
					new QTInput(conv, qtinput.ifile, status), 
					title, ',', 
					usDates, headerrow, null, defaultaccount, null);

			return csvconv.Convert(qtwriter, monitor);
		}
		return new TransactionSummary(0);
	}
	
	
	/**
	 * Convert an Excel worksheet to CSV.
	 * @return the CSV bytes, or null if the worksheet cannot be read
	 */
	private byte[] sheetToCsv() {
	    
	    Workbook wb;
	    try {
	        // Reads the whole workbook from the inherited stream; an unreadable format or an I/O
	        // error prints a trace and yields null.
	        wb = WorkbookFactory.create(istream);
	        
	    } catch (InvalidFormatException ife) {
	       ife.printStackTrace();
	       return null;
	    } catch (IOException ife) {
	       ife.printStackTrace();
	       return null;
	    }

        try {

	        // A sheetidx outside the workbook throws here and is caught by the outer catch, which
	        // returns null.
	        Sheet sht = wb.getSheetAt(sheetidx);
	        
	        status.appendlnImpt("Opening worksheet "+sht.getSheetName());
	        
	        // Goes up to the last row index; missing rows are skipped below.
	        int rows = sht.getLastRowNum() + 1;

	        csvbuf = new ByteArrayOutputStream();
	        
	        for (int r=0; r<rows; r++) {

	            Row row;
	            if ((row = sht.getRow(r)) == null)
	                continue;

	            // Reset for each row, so at most one cell per row is turned into a date.
	            int datecol = 0;

	            // Goes up to the last cell index. Null cells still get a separator.
	            int cols = row.getLastCellNum();

	            for (int c=0; c<cols; c++) {

	                Cell cell;
	                
	                if ((cell = row.getCell(c)) != null) {

	                    // A formula is handled by its cached result type, so a formula showing a
	                    // number takes the numeric branch; boolean, blank and error cells emit
	                    // nothing but still get their separator.
	                    int type = cell.getCellType();
	                    if (type == Cell.CELL_TYPE_FORMULA)
	                        type = cell.getCachedFormulaResultType();
	                    switch (type) {
	                    // Formula cells are read by the type of their cached result.
	                    case Cell.CELL_TYPE_NUMERIC:
	                    case Cell.CELL_TYPE_FORMULA:
	                        double val = cell.getNumericCellValue();
	                        
	                        // the first whole number above 21900 in a row is read as a date serial
	                        if (datecol == 0
	                                && val > 21900 
	                                && Math.abs(val-(int)val) < 0.001) {
	                            
	                            // The date is the epoch plus val days. For example, 1899-12-30
	                            // plus 40000 gives 2009-07-06.
	                            LocalDate dt = epochDate.plusDays((int)val);
	                            
	                            emit(csvEscape(dt.toString()));
	                            // After the first date, later whole numbers in the row print as
	                            // plain numbers: a row holding 40000 and 40001 gives a date, then
	                            // a number.
	                            datecol=1;

	                        } else {
	                            // Non-date numbers are formatted with the shared df2 formatter of
	                            // QTWriter.
	                            emit(QTWriter.df2.format(val));

	                        }
	                        break;

	                    case Cell.CELL_TYPE_STRING:
	                        emit(csvEscape(cell.getStringCellValue()));
	                        break;
	                    }
	                }

	                // Separators go only between cells, so three cells give "a,b,c"; a row with no
	                // cells, where getLastCellNum returns -1, still gets its newline.
	                if (c + 1 < cols) {
	                    emit(",");
	                }
	            }
	            emit("\n");
	        }

	        try {
	            // Closing a ByteArrayOutputStream has no effect, so its bytes stay readable below.
	            csvbuf.close();
	        } catch (IOException e) {
	            ; // no op
	        }

	        return csvbuf.toByteArray();

	    } catch (Exception e1) {
	    	// Any runtime failure while reading the sheet prints a trace and ends in a null
	    	// result.
	    	e1.printStackTrace();
	    }

	    return null;
	}

	/**
	 * Only values containing a comma are quoted; inner quotes are doubled and tabs become a
	 * backslash and t, so 1,5 "x" becomes "1,5 ""x""". A value without a comma comes back
	 * unchanged, quotes and newlines included.
	 */
	private static String csvEscape(String s) {
        
		if (s == null)
			return "";
		
        if (!s.contains(","))
            return s;
        
        s = s.replace("\"", "\"\"");
        s = s.replace("\t", "\\t");
        return "\"" + s + "\"";
    }
	
	
	/**
	 * Encodes with the platform default charset; a write failure is printed and the text is
	 * dropped.
	 */
	private void emit(final String s) {
		if (csvbuf == null)
			return;
		try {
			csvbuf.write(s.getBytes());
		} catch (IOException e) {
			System.out.println("FileNotFoundExeception: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
    /**
     * Choose a sheet.
     * @param file the Excel file
     * @param frame the parent frame for the sheet picker
     * @param status receives error messages
     * @return worksheet index chosen, or -1 if none
     */
    public static int chooseSheet(File file, BaseFrame frame, ImportStatus status) {
        
        FileInputStream fin;
        try {
            fin = new FileInputStream(file);
            
        } catch (FileNotFoundException fnf) {
            status.appendlnError("File cannot be opened");
            return -1;
        }

        Workbook wb;
        try {
            wb = WorkbookFactory.create(fin);
            
        } catch (InvalidFormatException ife) {
           ife.printStackTrace();
           return -1;
        } catch (IOException ife) {
           ife.printStackTrace();
           return -1;
        }

        // Holds the sheet count until the final return, where it is turned into an index.
        int shtidx;
        ArrayList<String> shtlist = new ArrayList<String>();

        // if a single sheet use that, otherwise present picklist
        if ((shtidx = wb.getNumberOfSheets()) > 1) {
            for (int i=0; i<shtidx; i++) {
                shtlist.add(wb.getSheetAt(i).getSheetName());
            }
        }

        try { 
            // The workbook is already loaded, so the stream can be closed before the picker is
            // shown.
            fin.close();
        } catch (IOException e1) {
            ; // no op
        }

        // The list is filled only for two or more sheets, so the picker appears only then, and its
        // index is returned as given.
        if (shtlist.size() > 1) {
            SheetSelector wb2 = new SheetSelector(frame, shtlist);
            return wb2.getSelectedIndex();
        }

        // One sheet gives 0; an empty workbook gives -1, the same as a failure.
        return shtidx - 1;
    }
    
}
