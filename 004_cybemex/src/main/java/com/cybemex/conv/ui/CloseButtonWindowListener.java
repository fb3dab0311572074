/*
 * Turns a window-closing event into a click on the given button, so closing the window runs that
 * button's handler.
 */
package com.cybemex.conv.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;

final class CloseButtonWindowListener extends WindowAdapter {
	private final JButton button;

	CloseButtonWindowListener(PayeeCleanupDialog d, JButton button) {
		super();
		this.button = button;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// With a null button, closing the window triggers no click.
		if (button != null)
			button.doClick();
	}
}
