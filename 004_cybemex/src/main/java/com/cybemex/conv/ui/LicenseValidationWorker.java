/*
 * Requests a license in the background and reports the outcome once finished. doInBackground
 * passes the file, user, email and key to LicenseRequester. done then shows the returned string in
 * an error or information dialog and, on success, rewrites the parent frame's title using
 * LicenseRenderer with the product name, verbose flag and converter.
 */
package com.cybemex.conv.ui;

import java.awt.Container;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import com.cybemex.conv.util.LicenseRenderer;
import com.cybemex.conv.util.LicenseRequester;
import com.cybemex.conv.util.LicenseSource;

public final class LicenseValidationWorker extends SwingWorker {

	private File file = null;
	private String user;
	private String productName;
	private String email;
	private String key;
	private Container parent;
	private boolean verbose;
	private LicenseSource converter;

	public LicenseValidationWorker(LicenseSource converter, File file, String user, String productName, boolean verbose, String email, String key, Container parent) {
		super();
		this.file = file;
		this.user = user;
		this.productName = productName;
		this.email = email;
		this.key = key;
		this.parent = parent;
		this.verbose = verbose;
		this.converter = converter;
	}

	@Override
	public final void done() {
		String result;
		try {
			result = (String) get();
			// Strings shorter than five characters or starting with "&" count as errors; the first
			// character is dropped before display, so "&Expired" shows as "Expired".
			if (result == null || result.length() < 5 || result.startsWith("&")) {
				JOptionPane.showMessageDialog(this.parent, result.substring(1), "Error", JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this.parent, result, "Validated", JOptionPane.INFORMATION_MESSAGE);
				if (this.parent instanceof JFrame) {
					String title = new LicenseRenderer(verbose, this.converter).render(this.productName);
					((JFrame) this.parent).setTitle(title);
				}
			}
		} catch ( InterruptedException e) {
			// Interruption or a failed request only prints the stack trace; no dialog appears.
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final Object doInBackground() {
		return new LicenseRequester().requestLicense(this.file, this.user, this.email, this.key);
	}

}
