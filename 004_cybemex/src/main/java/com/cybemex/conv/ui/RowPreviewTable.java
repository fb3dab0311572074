/*
 * Mapping table under the preview, whose cells supply their own renderer and editor. Each non-flag
 * value from the ColumnMapModel is used as the cell's renderer and, cast to RowFilter, is wrapped
 * in a new DefaultCellEditor on every request. The trailing flag column, when present, uses
 * JTable's Boolean renderer and the normal editor.
 */
package com.cybemex.conv.ui;

import com.cybemex.util.store.RowFilter;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

final class RowPreviewTable extends JTable {
	private ColumnPreviewDialog dialog;
	private final boolean hasFlagColumn;

	RowPreviewTable(final ColumnPreviewDialog dialogIn, final TableModel tm, final boolean hasFlags) {
		super(tm);
		dialog = dialogIn;
		hasFlagColumn = hasFlags;
	}
	
	@Override
	public final TableCellRenderer getCellRenderer(int row, int col) {
		// With flags, the last model column is the flag column; for example, with six columns
		// index 5 is the flag.
		if (col >= dialog.columnMapModel.getColumnCount() - (hasFlagColumn  ? 1 : 0) ) // flag column
			return getDefaultRenderer(Boolean.class);
		return (TableCellRenderer) dialog.columnMapModel.getValueAt(row, col);
	}

	@Override
	public final TableCellEditor getCellEditor(int row, int col) {
		if (col >= dialog.columnMapModel.getColumnCount() - (hasFlagColumn ? 1 : 0) ) // flag column
			return super.getCellEditor(row, col);
		else
			return new DefaultCellEditor( (RowFilter)dialog.columnMapModel.getValueAt(row, col)); 
}
}
