/*
 * Builds a dialog that asks for a user name and a masked password, with right-aligned OK and
 * Cancel buttons below. Prompts sit in one single-column grid and inputs in another, placed side
 * by side. Showing the dialog goes through getResult, which runs the base showDialog and then
 * returns the result field. This class never assigns result, so what it holds depends on the OK
 * and Cancel listeners, which receive this dialog.
 */
package com.cybemex.conv.gui;

import com.cybemex.util.gui.BaseDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to get license info.
 */

public final class LicenseDialog extends BaseDialog {
	JTextField username;
	JTextField passcode;
	LicenseInfo result;

	static {
		String buttons[] = { "Connect", "Cancel" };
	}

	public LicenseDialog(JFrame owner, String defaultUser) {
		super(owner, "Enter license information");

		JPanel promptPanel = new JPanel(false);
		// Zero rows with one column stacks the children vertically with a 10-pixel gap. Both
		// panels use the same settings, so each label lines up with its field.
		promptPanel.setLayout(new GridLayout(0, 1, 0, 10));
		JPanel fieldPanel = new JPanel(false);
		fieldPanel.setLayout(new GridLayout(0, 1, 0, 10));

		JLabel ul = new JLabel("User name or email address:   ", SwingConstants.LEFT);
		ul.setFont(ConverterWindow.captionFont);
		promptPanel.add(ul);
		this.username = new JTextField("", 20);
		this.username.setFont(ConverterWindow.captionFont);
		// A null default, or one shorter than three characters, is ignored and the field starts
		// empty.
		if (defaultUser != null && defaultUser.length() > 2)
			this.username.setText(defaultUser);
		fieldPanel.add(this.username);

		JLabel pl = new JLabel("Password:   ", SwingConstants.LEFT);
		pl.setFont(ConverterWindow.captionFont);
		promptPanel.add(pl);
		this.passcode = new JPasswordField("", 20);
		this.passcode.setFont(ConverterWindow.captionFont);
		fieldPanel.add(this.passcode);

		JPanel pl1 = new JPanel(false);
		pl1.setLayout(new BoxLayout(pl1, BoxLayout.X_AXIS));
		pl1.add(promptPanel);
		pl1.add(fieldPanel);

		JPanel buttonPane = new JPanel();
		buttonPane.setBorder(null);
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton okb = new JButton("OK");
		okb.addActionListener(new OkActionListener(this));
		okb.setActionCommand("OK");
		buttonPane.add(okb);
		// Making OK the root pane's default button lets Enter trigger it from either field.
		this.getRootPane().setDefaultButton(okb);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new CancelActionListener(this));
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);
		buttonPane.setBorder(new EmptyBorder(20, 20, 20, 20));

		JPanel centerPane = new JPanel();
		centerPane.setLayout(new BorderLayout());
		centerPane.setBorder(new EmptyBorder(20, 20, 20, 20));
		centerPane.add(pl1, BorderLayout.CENTER);
		centerPane.add(buttonPane, BorderLayout.SOUTH);
		add(centerPane);

	}

	public final LicenseInfo getResult() {
		super.showDialog();
		return this.result;
	}

	/**
	 * Routes the base entry point through getResult, so callers of either method get the
	 * LicenseInfo. getResult calls super.showDialog rather than this override, which keeps the two
	 * from calling each other endlessly.
	 */
	@Override
	public final Object showDialog() {
		return this.getResult();
	}

}
