/*
 * Asks for license details in a two-column form, with user name and password fields above OK and
 * Cancel buttons, shown over the parent frame. The button listeners write the package-private
 * result field and dispose the dialog. getResult shows the dialog and, once showCentered returns,
 * reads that field, so the listeners must set it before disposing.
 */
package com.cybemex.conv.ui;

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

import com.cybemex.util.ui.CenteredDialog;

public final class LicenseDialog2 extends CenteredDialog {

	private final static String[] buttonLabels = { "Connect", "Cancel" };
	JTextField userField;
	JTextField passwordField;
	/**
	 * Set by OkListener2 to a filled LicenseInfo or by CancelListener3 to null; stays null if no
	 * button was pressed.
	 */
	LicenseInfo result;

	public LicenseDialog2(JFrame parent, final String usename) {
		super(parent, "Enter license information");
		JPanel labelPane = new JPanel(false);
		labelPane.setLayout(new GridLayout(0, 1, 0, 10));
		JPanel textPane = new JPanel(false);
		textPane.setLayout(new GridLayout(0, 1, 0, 10));
		
		JLabel jl = new JLabel("User name or email address:   ", SwingConstants.LEFT );
		jl.setFont(ConverterWindow.smallFont);
		labelPane.add(jl);
		userField = new JTextField("", 20);
		userField.setFont(ConverterWindow.smallFont);
		// Prefill needs at least three characters: "abc" is shown, while "ab" or null leaves the
		// field empty.
		if (usename != null && usename.length() > 2) {
			userField.setText(usename);
		}
		textPane.add(userField);

		jl = new JLabel("Password:   ", SwingConstants.LEFT );
		jl.setFont(ConverterWindow.smallFont);
		labelPane.add(jl);
		passwordField = new JPasswordField("", 20);
		passwordField.setFont(ConverterWindow.smallFont);
		textPane.add(passwordField);

		JPanel columnPane = new JPanel(false);
		columnPane.setLayout(new BoxLayout(columnPane, BoxLayout.X_AXIS));
		columnPane.add(labelPane);
		columnPane.add(textPane);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setBorder(null);
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton button = new JButton("OK");
		button.addActionListener(new OkListener2(this));
		button.setActionCommand("OK");
		buttonPane.add(button);
		// Makes Enter in either field trigger the OK listener.
		getRootPane().setDefaultButton(button);
		button = new JButton(buttonLabels[1]);
		button.addActionListener(new CancelListener3(this));
		button.setActionCommand(buttonLabels[1]);
		buttonPane.add(button);
		buttonPane.setBorder(new EmptyBorder(20, 20, 20, 20));
		
		JPanel box = new JPanel();
		box.setLayout(new BorderLayout());
		box.setBorder(new EmptyBorder(20, 20, 20, 20));
		box.add(columnPane, BorderLayout.CENTER);
		box.add(buttonPane, BorderLayout.SOUTH);
		
		super.add(box);
	}

	/**
	 * Blocks in showCentered until a listener disposes the dialog. Returns null after Cancel, and
	 * also when the dialog closes without a button press.
	 */
	public final LicenseInfo getResult() {
		super.showCentered();
		return this.result;
	}

	/**
	 * Routes the inherited entry point through getResult, so callers of showCentered also receive
	 * the LicenseInfo or null; getResult calls super.showCentered, which keeps this override from
	 * recursing.
	 */
	@Override
	public final Object showCentered() {
		return getResult();
	}

}
