package com.cybemex.conv.ui;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/*
 * Listener for the column mapping model: clears the side table selection and recomputes the totals
 */
final class TableChangeListener implements TableModelListener {
	private ColumnPreviewDialog dialog;

	TableChangeListener(final ColumnPreviewDialog dialogIn) {
		dialog = dialogIn;
	}
	
	@Override
	public final void tableChanged(TableModelEvent tml) {
		dialog.sideTable.clearSelection();
		dialog.loadTotalsFrom(-1); 
}
}
