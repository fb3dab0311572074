/*
 * Cancel button handler: it sets the preview dialog's result to null, so showAndGetResult returns
 * null, and then disposes the dialog.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener2 implements ActionListener {
	private ColumnPreviewDialog dialog;

	CancelListener2(final ColumnPreviewDialog dialogIn) {
		dialog = dialogIn;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		dialog.result = null;
		dialog.dispose();
	}
}
