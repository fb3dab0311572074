/*
 * Disposes the worksheet dialog when OK is pressed; the chosen index stays in the dialog's
 * selectedIndex field.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogOkListener implements ActionListener {
	private WorksheetSelectDialog d;

	DialogOkListener(WorksheetSelectDialog d) {
		this.d = d;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		d.dispose();
	}
}
