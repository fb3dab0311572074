/*
 * Closes the dialog with the save button's current text as its result, so the caller can tell this
 * exit apart from the others.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmListener implements ActionListener {
	private ColumnPreviewDialog dialog;
	
	ConfirmListener( ColumnPreviewDialog d ) { dialog = d; }

	@Override
	public final void actionPerformed( ActionEvent e ) {
		dialog.result = dialog.saveCsvButton.getText();
		dialog.dispose();
	}
}
