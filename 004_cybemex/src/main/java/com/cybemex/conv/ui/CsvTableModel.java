package com.cybemex.conv.ui;

import com.csvreader.CsvReader;
import com.cybemex.conv.BaseConverter;
import com.cybemex.conv.util.DateParser;
import com.cybemex.conv.util.TextCleaner;
import com.cybemex.util.MultipartPost;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Extends AbstractTableModel to provide a model of the parsed CSV or QIF file
 * for preview display and editing
 */
public final class CsvTableModel extends AbstractTableModel {
	/**
	 * rowCount can exceed the stored rows by one when truncated, because that extra row displays
	 * as "  ...".
	 */
	int rowCount, columnCount;
	private int visibleColumns;
	int payeeColumn = -1;
	public static int maxRows = 5000, maxColumns = 50;
	/**
	 * The extra column slot holds the optional Use column.
	 */
	String[][] cells = new String[ maxRows ][ maxColumns + 1 ];
	private String[] headers = new String[ maxColumns + 1 ];
	String[] rowNotes = new String[ maxRows ];
	boolean[] rowEnabled = new boolean[ maxRows ];
	private boolean truncated, hasUseColumn, headerRead, parseAmounts, filtered, allEditable;
	private boolean[] hiddenColumns;
	/**
	 * Log of edits as Spec entries; the kinds used are 1 insert, 2 and 3 enable and disable, 4
	 * cell edit, 5 payee note edit.
	 */
	ArrayList changes = new ArrayList();
	
	public CsvTableModel( InputStream inputStream, boolean hasUse, boolean A, char fieldDelimiter ) {
		CsvReader csvReader;
		int i, c, ncols;
		hasUseColumn = hasUse;
		allEditable = A;
		
		for( i = 0; i < headers.length; i++ ) headers[ i ] = "??";
		try {
			csvReader = new CsvReader( new InputStreamReader( inputStream ), fieldDelimiter );
			csvReader.setSkipEmptyRecords( true );
			while( csvReader.readRecord() ) {
				ncols = csvReader.getColumnCount();
				// Records with fewer than three fields are ignored as not being transaction rows.
				if( ncols < 3 ) continue;
				if( ncols > maxColumns ) ncols = maxColumns;
				String rawRecord = csvReader.getRawRecord();
				// If no header read yet and record looks like a header, stash the column names
				if( !headerRead && !rawRecord.startsWith( "!Type" ) && !rawRecord.matches( ".*(\\.|,|-|,|/)\\d\\d.*" ) ) {
					for( c = 0; c < ncols; c++ ) {
						headers[ c ] = csvReader.get( c );
					}
					headerRead = true;
					continue;
				}
				// Otherwise store the record as a data row
				rowEnabled[ rowCount ] = true;
				for( c = 0; c < ncols; c++ ) {
					String cellValue = csvReader.get( c );
					// A trailing "??" cell marks a row as disabled and is not stored as data.
					if( ( c == ncols - 1 ) && cellValue.equals( "??" ) ) {
						ncols--;
						rowEnabled[ rowCount ] = false;

					}
					else cells[ rowCount ][ c ] = cellValue;
				}
				if( ncols > columnCount ) columnCount = ncols;
				rowCount++;
				// Past the limit, rowCount is bumped once more so the extra row shows as the
				// truncation marker.
				if( rowCount >= maxRows - 1 ) {
					rowCount++;
					truncated = true;
					break;
				}
			}
			csvReader.close();
			visibleColumns = columnCount;
		}
		catch( Exception csvException ) {
			return;
		}
		if( hasUseColumn ) headers[ columnCount ] = "Use";
	}


	/**
	 * Gets the number of columns displayed in the preview table
	 *
	 * @return Number of columns
	 */
	@Override
	public final int getColumnCount() {
		return visibleColumns + ( hasUseColumn ? 1 : 0 );
	}

	/**
	 * Gets the number of rows in table
	 *
	 * @return Number of rows
	 */
	@Override
	public final int getRowCount() {
		return rowCount;
	}

	/**
	 * Gets the value of the cell at a row and column
	 *
	 * @param r Row Number
	 * @param c Column Number
	 * @return Object value of the cell to be displayed
	 */
	@Override
	public final Object getValueAt( int r, int c ) {
		// A negative column index keeps its sign through the filtered mapping; displayValue strips
		// it again.
		return displayValue( r, toDataColumn( Math.abs( c ) ) * ( c < 0 ? -1 : 1 ) );
	}
	
	/**
	 * Returns display value of cell at row r and col c
	 *
	 * @param r Row number
	 * @param c Column number
	 * @return String to display
	 */
	private Object displayValue( int r, int c ) {
		if( c >= columnCount )
			// Return Use column value
			return new Boolean( rowEnabled[ r ] );
		// The final row of a truncated table shows "  ..." rather than data.
		if( r < rowCount - ( truncated ? 1 : 0 ) ) {
			if( c == payeeColumn )
				// Return cell from aux column
				return rowNotes[ r ];
			else {
				// Return cell from CSV-parsed data
				if( c < 0 ) c = -c;
				if( parseAmounts )
					return normalizeAmount( cells[ r ][ c ] );
				else
					return cells[ r ][ c ];
			}
		}
		return new String( "  ..." );
	}

	/**
	 * Flips the sign of the given string if it looks like a currency amount
	 *
	 * @return Amount with flipped sign, or the string unchanged
	 * @param amount
	 */
	private static String normalizeAmount( String amount ) {
		if( amount == null ) return "";
		else if( BaseConverter.PCURRENCYUS.matcher( amount ).find() || BaseConverter.PCURRENCYEU.matcher( amount ).find() ) {
			// If amount already is negative, flip it to positive
			if( amount.contains( "-" ) ) {
				return amount.replace( "-", "" );
			}
			// Otherwise, make it negative
			else return "-" + amount;
		}
		return amount;
	}

	/**
	 * Gets the name of the column for display in the table title
	 *
	 * @param c Column number
	 * @return The column name
	 */
	@Override
	public final String getColumnName( int c ) {
		String columnName = headers[ toDataColumn( c ) ];

		return columnName;
	}

	/**
	 * Specify cells editable if editable or Use column if hasUse column is true
	 *
	 * @param r Row number
	 * @param c Column number
	 * @return true if cell is editable
	 */
	@Override
	public final boolean isCellEditable( int r, int c ) {
		if( allEditable ) return true;
		int dataColumn = toDataColumn( c );
		
		// Only the Use column of a real data row is editable unless all cells are editable.
		if( dataColumn >= columnCount && r < rowCount - ( truncated ? 1 : 0 ) )
			return true;
		else return false;
	}

	/**
	 * Set the class for the data to be displayed, either String for
	 * data columns or Boolean for Use column
	 *
	 * @param c Column number
	 * @return Class name of data to be displayed in column
	 */
	@Override
	public final Class getColumnClass( int c ) {
		int dataColumn = toDataColumn( c );
		
		if( dataColumn >= columnCount ) return Boolean.class;
		else return String.class;
	}

	/**
	 * Sets the cell data in the table
	 *
	 * @param value The cell data
	 * @param r Row number
	 * @param c Column number
	 */
	@Override
	public final void setValueAt( Object value, int r, int c ) {
		int dataColumn = toDataColumn( c );
		
		if( dataColumn >= columnCount ) {
			// if it's the Use column, just change rowEnabled[]
			rowEnabled[ r ] = ( Boolean )value;
			changes.add( new Spec( r, c, ( ( Boolean ) value ).booleanValue() ? 2 : 3, null ) );
			fireTableRowsUpdated( r, r );
		}
		else {
			// The stored cell is sign flipped while parseAmounts is on, but the change log keeps
			// the value as typed.
			cells[ r ][ dataColumn ] = parseAmounts ? normalizeAmount( ( String )value ) : ( String )value;
			changes.add( new Spec( r, c, 4, ( String )value ) );
			if( dataColumn == payeeColumn ) {
				rowNotes[ r ] = cells[ r ][ dataColumn ];
				changes.add( new Spec( r, c, 5, ( String )value ) );
			}
		}
		// This event uses the data column, not the view column.
		fireTableCellUpdated( r, dataColumn );
	}

	/**
	 * Sets whether the signs of amounts are flipped for display
	 *
	 * @param parseSigns True to flip amount signs
	 */
	public final void setParseAmounts( boolean parseSigns ) {
		parseAmounts = parseSigns;
	}

	/**
	 * Shows the payees of column c cleaned; the cleaned text is kept as the row notes, the text
	 * as read stays in the cells and is written out as the extra OrigPayee field. Silently leaves
	 * out the table-changed event (its listener calls back here silently).
	 */
	public final void cleanAndSetPayees( TextCleaner clean, DateParser dateParser, boolean silently, int c ) {
		payeeColumn = toDataColumn( c );
		for( int r = 0; r < rowCount - ( truncated ? 1 : 0 ); r++ )
			rowNotes[ r ] = cells[ r ][ payeeColumn ] == null ? null : clean.clean( cells[ r ][ payeeColumn ], dateParser );
		if( !silently ) fireTableDataChanged();
	}

	/**
	 * Hiding unselected columns
	 *
	 * @param mask Boolean masking out hidden columns
	 * @param items List of hidden columns
	 */
	public final void setHiddenColumns( boolean mask, boolean[] items ) {
		hiddenColumns = items;
		filtered = mask;
		visibleColumns = columnCount;
		if( filtered ) {
			visibleColumns = 0;
			for( int i = 0; i < columnCount; i++ ) {
				// hiddenColumns must cover at least columnCount entries.
				if( items[ i ] ) continue;
				visibleColumns++;
			}
		}
		else visibleColumns = columnCount;
	}

	/**
	 * Converts raw column number c to actual column number of filtered data
	 *
	 * @param c Column number
	 */
	private int toDataColumn( int c ) {
		int rc;
		
		if( !filtered ) return c;
		if( c >= visibleColumns ) return columnCount;
		for( rc = 0; rc < columnCount; rc++ ) {
			if( !hiddenColumns[ rc ] ) c--;
			if( c < 0 ) {
				return rc;
			}
		}
		return columnCount - 1;
	}

	/**
	 * Sums data in column c
	 *
	 * @return Sum of data in column 'c'
	 * @param c Column number
	 * @param sign Numeric sign of data to be summed
	 */
	public final double sumColumn( int c, int sign ) {
		double colSum = 0.0, val;
		
		for( int r = 0; r < getRowCount(); r++ ) {
			if( !hasUseColumn || ( Boolean )displayValue( r, columnCount ) ) {
				val = MultipartPost.parseMoneyOrZero( ( String )displayValue( r, c ) );
				if( sign == 0 || ( sign > 0 && val > 0.0 ) || ( sign < 0 && val < 0.0 ) )
					colSum += val;
			}
		}
		return colSum;
	}
}
