/*
 * Returns every column's mapping combo to its first, blank entry, which undoes all column
 * assignments.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearListener implements ActionListener {
	private ColumnPreviewDialog dialog;
	
	ClearListener( ColumnPreviewDialog d ) { dialog = d; }

	@Override
	public final void actionPerformed( ActionEvent e ) {
		dialog.columnMapModel.resetSelections();
	}
}
