/*
 * Applies the hide-unmapped checkbox to both tables. The mapping model's setHidden runs first
 * because its flags tell the preview model which columns to hide. Both tables then rebuild their
 * structure and the column widths are reapplied.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetListener2 implements ActionListener {
	// variable declarations
	private ColumnPreviewDialog dialog;
	
	ResetListener2( ColumnPreviewDialog d ) { dialog = d; }
	
	@Override
	public final void actionPerformed( ActionEvent e ) {
		boolean[] hidden = dialog.columnMapModel.setHidden( dialog.hideUnmappedCheckBox.isSelected() );
		dialog.previewModel.setHiddenColumns( dialog.hideUnmappedCheckBox.isSelected(), hidden );

		dialog.columnMapModel.fireTableStructureChanged();
		dialog.previewModel.fireTableStructureChanged();

		dialog.applyColumnWidths();
	}
}
