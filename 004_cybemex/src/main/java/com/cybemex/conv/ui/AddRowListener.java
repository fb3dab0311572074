/*
 * Inserts a blank, enabled row into the preview model above the selected row, or at the end when
 * none is selected, then logs it in the model's change list and refreshes the table.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AddRowListener implements ActionListener {
	// variable declarations
	private ColumnPreviewDialog dialog;
	
	AddRowListener( ColumnPreviewDialog d ) { dialog = d; }
	
	@Override
	public final void actionPerformed( ActionEvent e ) {
		int selectedRow = dialog.columnTable.getSelectedRow();
		
		CsvTableModel ptm = dialog.previewModel;
		
		// Shifting needs a free slot at index rowCount; when the model is full, no row is added
		// but the refresh still runs.
		if( ptm.rowCount < CsvTableModel.maxRows - 1 ) {
			int rowToCreate;
			
			if( selectedRow >= 0 ) {
				rowToCreate = selectedRow;
				// For example, with rowCount 3 and row 1 selected, row 2 moves to 3, row 1 moves
				// to 2, and then row 1 is blanked.
				for( int r = ptm.rowCount; r > rowToCreate; r-- ) {
					for( int c = 0; c < ptm.columnCount; c++ ) {
						ptm.cells[ r ][ c ] = ptm.cells[ r - 1 ][ c ];
					}
					ptm.rowEnabled[ r ] = ptm.rowEnabled[ r - 1 ];
				}
			}
			else { rowToCreate = ptm.rowCount; }
			
			for( int c = 0; c < ptm.columnCount; c++ ) {
				ptm.cells[ rowToCreate ][ c ] = "";
			}
			ptm.rowEnabled[ rowToCreate ] = true;
			ptm.changes.add( new Spec( rowToCreate, 0, 1, null ) );
			ptm.rowCount++;
		}
		dialog.previewModel.fireTableDataChanged();
		if( selectedRow < 0 ) {
			dialog.columnTable.scrollRectToVisible( dialog.columnTable.getCellRect( dialog.previewModel.getRowCount() - 1, selectedRow, false ) );
		}
	}
}
