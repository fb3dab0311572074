/*
 * Paints each preview cell white or yellow from its row's enabled flag. The flag is read from the
 * dialog's CsvTableModel at column getColumnCount(), one past the last visible column.
 */
package com.cybemex.conv.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/*
 * Swing table that colors a row yellow when it is not enabled
 */
final class ColumnPreviewTable extends JTable {
	private ColumnPreviewDialog dialog;

    ColumnPreviewTable(final ColumnPreviewDialog dialogIn, TableModel tm) {
		super(tm);
		dialog = dialogIn;
			}

	@Override
	public final Component prepareRenderer(TableCellRenderer renderer, 
			int rowIndex, int vColIndex) {  
		Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
			// The view row is used directly as the model row; this matches because the dialog
			// turns off automatic row sorting. Anything but Boolean false counts as enabled.
			Object enabled  = dialog.previewModel.getValueAt(rowIndex, dialog.previewModel.getColumnCount());
				if ( ! (enabled instanceof Boolean) || ((Boolean)enabled).booleanValue() )
				c.setBackground(Color.WHITE);
				else 
				c.setBackground(Color.YELLOW);
			return c;  
		} 
}
