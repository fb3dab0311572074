/*
 * Applies the sign-flip checkbox in two places: the preview model flips the displayed amounts and
 * redraws, and the file info records the choice through setSwitchSign.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleListener implements ActionListener {
	// variable declarations
	private ColumnPreviewDialog dialog;
	
	ToggleListener( ColumnPreviewDialog d ) { dialog = d; }

	@Override
	public final void actionPerformed( ActionEvent e ) {
		dialog.previewModel.setParseAmounts( dialog.signsCheckBox.isSelected() );
		dialog.previewModel.fireTableDataChanged();
		dialog.fileInfo.setSwitchSign( dialog.signsCheckBox.isSelected() );
	}
}
