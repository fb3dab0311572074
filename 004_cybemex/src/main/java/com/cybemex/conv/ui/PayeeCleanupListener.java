/*
 * Opens the payee cleanup dialog for a PDF preview. While it is open, the cleanup button, the
 * column pulldowns and the bottom buttons are disabled. Any rules it returns are stored on the
 * preview and saved to the settings when settings exist.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PayeeCleanupListener implements ActionListener {
	private ColumnPreviewDialog dialog;
	private final String fileName;
	private final com.cybemex.util.Settings s;// Settings may be null


	PayeeCleanupListener(final ColumnPreviewDialog dialogIn, final String title, com.cybemex.util.Settings setting) {
		dialog = dialogIn;
		fileName = title;
		s = setting;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		dialog.cleanupDialog = new PayeeCleanupDialog(dialog, fileName, dialog.cleanupSettings, dialog);
		dialog.payeeCleanupButton.setEnabled(false);
		if (dialog.columnMapModel != null)
			dialog.columnMapModel.setAllEnabled(false);
		dialog.setButtonsEnabled(false);
		com.cybemex.conv.util.TextCleaner clean;
		// Nothing here re-enables the controls; ColumnPreviewDialog.clear() does that.
		if ( (clean = dialog.cleanupDialog.showDialog()) != null) {
			dialog.cleanupSettings = clean;
			if ( s != null) {
				dialog.cleanupSettings.save(s);
			}
		}
	}
}
