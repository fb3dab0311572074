package com.cybemex.conv.ui;

import com.cybemex.conv.util.ConversionOptions;
import com.cybemex.util.PreferenceStore;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Settings dialog of ConverterFrame (AccountSettingsDialog takes a ConverterWindow): the written
 * date format and the QIF account name, the options qxf2xxx reads. The frame stores
 * {@code edited} (OK) or else {@code original}.
 */
final class ProductDialog extends JDialog {

	/**
	 * original is not a copy; OK changes it in place.
	 */
	Object original, edited;
	JCheckBox usDates, accountName;

	ProductDialog(JFrame frame, PreferenceStore settings, ConverterFrame owner, Object account, String fileType,
			String version) {
		// Modal: setVisible blocks the caller until OK or Cancel disposes the dialog.
		super(frame, version + " Settings", true);
		final ConversionOptions options = owner.convertOptions;
		// The stored preference, defaulting to true, overwrites ignoreErrors each time the dialog
		// is built.
		options.ignoreErrors = settings.loadBoolean("doQIFaccountname", true);
		original = options;
		usDates = new JCheckBox("Write dates in US format (m/d/yyyy)", options.mergeSplits);
		accountName = new JCheckBox("Write the QIF account name", options.ignoreErrors);
		JButton ok = new JButton("OK");
		ok.addActionListener(new OkButtonListener(this, options));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new CancelButtonListener(this));
		JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
		panel.add(usDates);
		panel.add(accountName);
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		panel.add(buttons);
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(frame);
	}
}
