package com.cybemex.conv.ui;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/*
 * Listener on the preview data: refreshes the totals for a changed column, or all columns for 'Use';
 * reapplies the payee cleanup when no single column is given
 */
final class ColumnUseListener implements TableModelListener {
	private ColumnPreviewDialog dialog;

  ColumnUseListener(final ColumnPreviewDialog dialogIn) {
	 dialog = dialogIn;
  }
	@Override
	public final void tableChanged(TableModelEvent tml) {
		int col;
	if ((col = tml.getColumn()) >= 0) {
	String value = dialog.columnMapModel.getSelection(col);
	if (value.equals("Use") ){
		col = -1;
	}
	dialog.loadTotalsFrom(col);
}
	else
		dialog.apply(dialog.cleanupSettings, true);	
}}
