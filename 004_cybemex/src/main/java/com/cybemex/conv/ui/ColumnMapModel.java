package com.cybemex.conv.ui;

import com.cybemex.conv.ColumnNames;
import com.cybemex.util.store.WindowFrame;

import java.util.HashSet;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Extends AbstractTableModel to provide a model to display the column
 * header names and corresponding selection boxes in an editable table
 */
public final class ColumnMapModel extends AbstractTableModel {
	// Variable declarations
	private int columnCount, visibleCount;
	private String[] headerNames = new String[ CsvTableModel.maxColumns ];
	private boolean[] hiddenFlags = new boolean[ CsvTableModel.maxColumns ];
	private StyledTableHeaderRenderer[] combos;
	private int formatIndex;
	private Set usedItems = new HashSet();
	WindowFrame parent;
	String name;
	private String lowerName;
	private boolean hasUseColumn, enabled = true, amountsAsSigned, hidingEnabled;
	private CsvTableModel source;
	
	// Format combo box item options and CSV file classification
	private String[][] formatOptions = {
		{	"",
			"Date",
			"Number",
			"Payee",
			"Payee & Memo",
			"Type",
			"Amount",
			"Credits",
			"Debits",
			"Category",
			"Account",
			"Tag",
			"Memo",
			"Memo Add-on",
			"Cleared",
			"Transaction ID",
			"Gross Amount",
			"Transaction Fee",
			"Refund Amount",
			"Split<>"
		},
		{	"",
			"Date",
			"Payee",
			"Payee & Memo",
			"Type",
			"Amount",
			"Credits",
			"Debits",
			"Category",
			"Account",
			"Memo",
			"Memo Add-on",
			"Cleared",
			"Transaction ID",
			"Split<>"
		},
		{	"",
			"Date",
			"Action",
			"Security Name",
			"Symbol",
			"CUSIP",
			"Quantity",
			"Price",
			"Commission",
			"Total",
			"Transfer Accnt",
			"Memo",
			"Memo Add-on",
			"Transaction ID"
		}
	};

	String[][] columnHelp = {
		{ "Credits", "Column contains only credits. Otherwise use 'Amount'" },
		{ "Debits", "Column contains only debits. Otherwise use 'Amount'" },
		{ "Amount", "Transaction amount (Column contains both credits and debits)" },
		{ "Cleared", "Transaction cleared flag" },
		{ "Number", "Check number" },
		{ "Type", "<html>Transaction type (i.e. Credit or Debit)<br>Important if you have an amount column with all positive numbers</html>" },
		{ "Memo", "Memo or comment" },
		{ "Memo Add-on", "Additional text to be appended to Memo" },
		{ "Payee & Memo", "Payee, also inserted at begining of Memo field" },
		{ "Gross Amount", "(Advanced) Gross amount of transaction, for splitting transaction" },
		{ "Transaction Fee", "(Advanced) Transaction fee, for splitting transactions" },
		{ "Refund Amount", "(Advanced) Transaction refund, for splitting transaction" },
		{ "Account", "Account assignment" },
		{ "Transaction ID", "Unique transaction reference number" }
	};

	public ColumnMapModel( CsvTableModel aSource, String aName, WindowFrame aWaitParent, String syntax, int index, boolean hasUse, boolean amountsAsSigned ) {
		parent = aWaitParent;
		name = aName;
		lowerName = name.toLowerCase();
		hasUseColumn = hasUse;
		formatIndex = index;
		source = aSource;
		// Flag enabling the advanced amount and split column choices
		this.amountsAsSigned = amountsAsSigned;
		// Get the column names
		String columnHeader;
		// The Use column is excluded; only data columns get a combo.
		visibleCount = columnCount = aSource.getColumnCount() - ( hasUseColumn ? 1 : 0 );
		for( int c = 0; c < columnCount; c++ ) {
			columnHeader = aSource.getColumnName( c );
			headerNames[ c ] = columnHeader;
			if( columnHeader.equals( "Amount" ) ) { }
			else if( columnHeader.equals( "" ) ) { }
		}
		combos = new StyledTableHeaderRenderer[ columnCount ];
		// Create the selection combo for each column
		applyFormat( syntax, formatIndex );
	}

	/**
	 * Rebuilds every combo for the format index and prunes items by converter name. It then
	 * restores the saved selections when they are consistent with the headers, otherwise it
	 * guesses each column from its header name.
	 */
	public final void applyFormat( String syntax, int index ) {
		String[] initialValues = null;
		String selectedItem, itemString, shortName;
		int c, cc;
		boolean restoreInitials;
		
		if( syntax != null ) initialValues = syntax.split( "," );
		formatIndex = index;
		usedItems = new HashSet();
		for( c = 0; c < columnCount; c++ ) {
			String[] opts = formatOptions[ formatIndex ];
			combos[ c ] = new StyledTableHeaderRenderer( this, opts );
			// Transaction ID only applies to the 2qbo, 2qfx and 2ofx converters
			if( !lowerName.contains( "2qbo" ) && !lowerName.contains( "2qfx" ) && !name.contains( "2ofx" ) ) {
				combos[ c ].removeItem( "Transaction ID" );
			}
			else {
				combos[ c ].removeItem( "Tag" );
				combos[ c ].removeItem( "Cleared" );
				combos[ c ].removeItem( "Transfer Accnt" );
				combos[ c ].removeItem( "Category" );
			}
			if( lowerName.contains( "connect" ) ) {
				combos[ c ].removeItem( "Category" );
			}
			else {
				combos[ c ].removeItem( "Account" );
			}
			if( !lowerName.contains( "2qbo" ) && !lowerName.contains( "2qfx" ) && !lowerName.contains( "2ofx" ) )
				combos[ c ].removeItem( "Payee & Memo" );
			if( !( ( lowerName.startsWith( "2qbo" ) || lowerName.startsWith( "csv" ) ) && amountsAsSigned ) ) {
				combos[ c ].removeItem( "Gross Amount" );
				combos[ c ].removeItem( "Transaction Fee" );
				combos[ c ].removeItem( "Refund Amount" );
			}
			if( !( ( lowerName.startsWith( "2qbo" ) || lowerName.startsWith( "csv" ) ) && amountsAsSigned ) && !lowerName.endsWith( "qif" ) && !lowerName.startsWith( "slick" ) )
				combos[ c ].removeItem( "Split<>" );

			combos[ c ].setFont( ConverterWindow.smallFont );
		}
		restoreInitials = true;
		// Saved selections are rejected if there are fewer than three, too many columns, or a
		// Date, Amount or Payee that disagrees with the header's guessed type.
		if( initialValues == null || initialValues.length < 3 )
			restoreInitials = false;
		else
			for( cc = 0; cc < initialValues.length; cc++ ) {
				if( headerNames.length <= cc ) {
					restoreInitials = false;
					break;
				}
				if( ( itemString = initialValues[ cc ] ).length() <= 0 )
					continue;
				String headerName;
				// Headers of two characters or fewer are too short to classify and are skipped.
				if( ( headerName = headerNames[ cc ] ) == null || headerName.length() <= 2 )
					continue;
				String t = ColumnNames.accountTypeOf( headerName );
				if( itemString.equalsIgnoreCase( "Total" ) && t.equalsIgnoreCase( "Amount" ) ) t = "Total";
				if( itemString.equalsIgnoreCase( "Date" ) || itemString.equalsIgnoreCase( "Amount" ) ) {
					if( !itemString.equalsIgnoreCase( t ) ) {
						restoreInitials = false;
						break;
					}
				}
				if( itemString.equalsIgnoreCase( "Payee" ) && !"Payee".equalsIgnoreCase( t ) && !"TYPE".equalsIgnoreCase( t ) ) {
					restoreInitials = false;
					break;
				}
			}
		for( c = 0; c < columnCount; c++ ) {
			String headerName = headerNames[ c ];
			selectedItem = ( String )combos[ c ].getSelectedItem();
			String preferredValue = "";
			if( restoreInitials ) {
				if( initialValues.length > c )
					preferredValue = initialValues[ c ];
			}
			else {
				if( headerName != null && headerName.length() > 2 )
					preferredValue = ColumnNames.accountTypeOf( headerName );
				if( preferredValue.equalsIgnoreCase( "Category" ) && lowerName.contains( "connect" ) ) preferredValue = "Account";
			}
			String[] dropDownOptions = formatOptions[ formatIndex ];
			for( String option : dropDownOptions ) {
				if( option.length() == 0 ) continue;
				itemString = option;
				// A header shaped like "Split<x>" turns this column's Split item into one with
				// that category.
				if( itemString.length() > 6 && headerName.length() > 6 && itemString.substring( 0, 6 ).equalsIgnoreCase( headerName.substring( 0, 6 ) ) && headerName.endsWith( ">" ) ) {
					itemString = "Split<" + headerName.substring( 6 );
					combos[ c ].removeItem( "Split<>" );
					combos[ c ].addItem( itemString );
				}
				if( preferredValue.startsWith( "Split<" ) && preferredValue.endsWith( ">" ) ) {
					itemString = preferredValue;
					combos[ c ].removeItem( "Split<>" );
					combos[ c ].removeItem( itemString );
					combos[ c ].addItem( itemString );
				}
				if( itemString.equalsIgnoreCase( "total" ) && preferredValue.equalsIgnoreCase( "amount" ) )
					preferredValue = "total";
				// Only columns with no selection yet are filled, and each item is assigned to the
				// first column that prefers it.
				if( selectedItem.length() == 0 && itemString.equalsIgnoreCase( preferredValue ) ) {
					if( !usedItems.contains( itemString ) ) {
						combos[ c ].setSelectedItem( itemString );
						usedItems.add( itemString );
					}
				}
			}
			// The listener is added after the initial selection, so setting the preferred item
			// does not fire it.
			combos[ c ].addActionListener( new SplitListener( this ) );
		}
		refreshSelections();
	}

	/**
	 * Sets selections to first item in list
	 *
	 */
	public final void resetSelections() {
		for( int c = 0; c < columnCount; c++ )
			combos[ c ].setSelectedIndex( 0 );
	}

	/**
	 * Rebuilds the used set and disables, in every other combo, items already chosen elsewhere.
	 * Payee and "Payee & Memo" count as one choice, but a column holding one of them may still
	 * pick the other.
	 */
	final void refreshSelections() {
		usedItems = new HashSet();
		for( int c = 0; c < columnCount; c++ ) {
			String selection = ( String )combos[ c ].getSelectedItem();
			if( selection.length() > 0 ) {
				usedItems.add( selection );
				if( selection.contains( "Payee" ) ) {
					usedItems.add( "Payee & Memo" );
					usedItems.add( "Payee" );
				}
			}
			combos[ c ].enableAllItems();
		}
		for( int c = 0; c < columnCount; c++ ) {
			for( String item : ( Set<String> )usedItems ) {
				if( !combos[ c ].getSelectedItem().equals( item ) && ( !( ( String )combos[ c ].getSelectedItem() ).contains( "Payee" ) || !item.contains( "Payee" ) ) )
					combos[ c ].disableItem( item );
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Turns the table content into a String
	 *
	 * @return the converted syntax, or null if it holds no separator
	 */
	public final String serialize() {
		String returnValue = new String( "" );
		for( StyledTableHeaderRenderer combo : combos )
			returnValue += ( String )combo.getSelectedItem() + ",";
		// The aux payee column, when present, is appended as "OrigPayee".
		if( source.payeeColumn > 0 ) returnValue += "OrigPayee,";
		if( returnValue.length() > 1 )
			returnValue = returnValue.substring( 0, returnValue.length() - 1 );
		// Null is returned when fewer than two fields would be produced.
		if( !returnValue.contains( "," ) ) return null;
		
		// The account type code for the current format comes first.
		returnValue = ColumnPreviewDialog.shortAccountTypes[ formatIndex ] + "," + returnValue;

		return returnValue;
	}

	/**
	 * Returns selected values
	 * @param column
	 * @return Item in list corresponding to selection
	 */
	public final String getSelection( int column ) {
		// One index past the combos is the Use column when present.
		if( column == combos.length && hasUseColumn ) return "Use";
		if( column >= combos.length ) return "";
		return ( String )combos[ column ].getSelectedItem();
	}

	/**
	 * Column count for table
	 *
	 * @return Column count
	 */
	@Override
	public final int getColumnCount() {
		return visibleCount + ( hasUseColumn ? 1 : 0 );
	}

	/**
	 * Returns row count for table
	 *
	 * @return Row count
	 */
	@Override
	public final int getRowCount() {
		return 1;
	}

	/**
	 * Gets value of table cell at (r, c)
	 *
	 * @param r Row number
	 * @param c Column number
	 * @return Selected cell or enabled boolean
	 */
	@Override
	public final Object getValueAt( int r, int c ) {
		int dataColumn = toSourceColumn( c );
		
		if( dataColumn >= columnCount )
			// Return global enabled value
			return new Boolean( enabled );
		return combos[ dataColumn ];
	}

	/**
	 * Returns true if cell is editable, as all table cells are
	 *
	 * @param r Row number
	 * @param c Column number
	 * @return True if cell is editable
	 */
	@Override
	public final boolean isCellEditable( int r, int c ) {
		return true;
	}

	/**
	 * Returns class of data stored in table, as Boolean
	 * for Use column and Object for selection list
	 *
	 * @param c Column number
	 * @return Object or Boolean
	 */
	@Override
	public final Class getColumnClass( int c ) {
		int dataColumn = toSourceColumn( c );
		
		if( dataColumn >= columnCount ) return Boolean.class;
		else return Object.class;
	}

	/**
	 * Sets value of object in cell (r, c)
	 *
	 * @param value Object
	 * @param r Row number
	 * @param c Column number
	 */
	@Override
	public final void setValueAt( Object value, int r, int c ) {
		int dataColumn = toSourceColumn( c );

		if( dataColumn >= columnCount ) {
			// It's the Use column, set the global enabled
			// flag and update the preview table
			enabled = (Boolean)value;
			CsvTableModel ptm = source;
			boolean newValue = enabled;
			// The global Use toggle overwrites every row slot, including rows beyond rowCount.
			for( int i = 0; i < ptm.rowEnabled.length; i++ ) ptm.rowEnabled[ i ] = newValue;
			ptm.fireTableDataChanged();
		}
		fireTableCellUpdated( r, dataColumn );
	}

	/**
	 * Returns boolean array of hidden columns for filtering
	 *
	 * @param b True to hide columns without a selection
	 * @return Boolean array of flags for hidden columns
	 */
	public final boolean[] setHidden( boolean b ) {
		// A fresh array is returned each call, so the preview keeps the snapshot it was given.
		hiddenFlags = new boolean[ CsvTableModel.maxColumns ];
		hidingEnabled = b;
		visibleCount = columnCount;
		if( hidingEnabled ) {
			visibleCount = 0;
			for( int ci = 0; ci < columnCount; ci++ ) {
				// Index 0 is the empty "no mapping" item.
				if( combos[ ci ].getSelectedIndex() == 0 ) hiddenFlags[ ci ] = true;
				else {
					hiddenFlags[ ci ] = false;
					visibleCount++;
				}
			}
		}
		else visibleCount = columnCount;
		return hiddenFlags;
	}

	/**
	 * Returns boolean array of selected columns
	 *
	 * @return Boolean[] array of flags for selected columns
	 */
	public final boolean[] getSelectedFlags() {
		boolean[] flags = new boolean[ CsvTableModel.maxColumns ];
		for( int ci = 0; ci < columnCount; ci++ ) {
			if( combos[ ci ].getSelectedIndex() != 0 ) flags[ ci ] = true;
			else flags[ ci ] = false;
		}
		return flags;
	}

	/**
	 * Returns filtered column index
	 *
	 * @param c Column number before conversion
	 * @return Filtered column number
	 */
	private int toSourceColumn( int c ) {
		int rc;
		
		if( !hidingEnabled ) return c;
		if( c >= visibleCount ) return columnCount;
		for( rc = 0; rc < columnCount; rc++ ) {
			if( !hiddenFlags[ rc ] ) c--;
			if( c < 0 ) {
				return rc;
			}
		}
		return columnCount - 1;
	}

	public final void setAllEnabled( boolean enable ) {
		for( StyledTableHeaderRenderer sc : combos )
			sc.setEnabled( enable );
	}
}
