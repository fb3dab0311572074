/*
 * Opens the product's web site in the system browser, with the product name in lower case appended
 * to the address; an IOException from the browser is printed rather than thrown.
 */
package com.cybemex.conv.ui;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

import javax.swing.JDialog;

/**
 * Opens the vendor web site from the link button of the About dialog.
 */
final class WebsiteLinkListener implements ActionListener {
	/**
	 * Only product is kept; the dialog passed to the constructor is not stored.
	 */
	private final String product;

	WebsiteLinkListener(JDialog dialog, String product) {
		this.product = product;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		try {
			Desktop.getDesktop().browse(URI.create("https://www.vendor.example/?utm_source=converter&utm_medium=licensed&utm_campaign="
					+ product.toLowerCase()));
		} catch (IOException exception) {
			System.out.println(exception.getMessage());
		}
	}
}
