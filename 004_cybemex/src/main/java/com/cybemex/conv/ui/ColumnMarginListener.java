/*
 * Keeps the side mapping table's column widths locked to the preview table's. Whenever a preview
 * column's margin or width changes, each side column gets the same width as both its minimum and
 * maximum. The side table is then laid out and repainted. The other column-model events are
 * ignored.
 */
package com.cybemex.conv.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumnModel;

final class ColumnMarginListener implements TableColumnModelListener {
	private ColumnPreviewDialog dialog;

	ColumnMarginListener(final ColumnPreviewDialog dialogIn) {
		dialog = dialogIn;
	}

	@Override
	public final void columnSelectionChanged(ListSelectionEvent e) {}

	@Override
	public final void columnRemoved(TableColumnModelEvent e) {	}

	@Override
	public final void columnMoved(TableColumnModelEvent e) {	}

	@Override
	public final void columnMarginChanged(ChangeEvent e)
	{
		TableColumnModel tcmMain = dialog.columnTable.getColumnModel();
		TableColumnModel tcmSide = dialog.sideTable.getColumnModel();
		// Loops over the preview's column count, so the side table must have at least as many
		// columns.
		for (int j = 0; j < tcmMain.getColumnCount(); j++)
		{
			int widthMain = tcmMain.getColumn(j).getWidth();
			tcmSide.getColumn(j).setMinWidth(widthMain);
			tcmSide.getColumn(j).setMaxWidth(widthMain);
		}
		dialog.sideTable.doLayout();
		dialog.sideTable.repaint();
		dialog.repaint();
	}

	@Override
	public final void columnAdded(TableColumnModelEvent e) { }
}
