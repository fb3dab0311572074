/*
 * Keeps the three case radio buttons in step with the change-case checkbox, writes the matching
 * mode into the owner's options, and then has the owner apply them.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

final class CaseToggleListener implements ActionListener{

	private final JCheckBox checkBox;
	private final JRadioButton upperButton;
	private final JRadioButton lowerButton;
	private final JRadioButton titleButton;
	private PayeeCleanupDialog owner;

	CaseToggleListener(PayeeCleanupDialog owner, JCheckBox cb, JRadioButton ub,
			JRadioButton lb, JRadioButton tb) {
		this.owner = owner;
		this.checkBox = cb;
		this.upperButton = ub;
		this.lowerButton = lb;
		this.titleButton = tb;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {

		boolean isEnabled = checkBox.isSelected();
		upperButton.setEnabled(isEnabled);
		lowerButton.setEnabled(isEnabled);
		titleButton.setEnabled(isEnabled);
		// Turning case change on from mode 0 picks title case, mode 1, and selects its button so
		// the group shows it; turning it on while a mode is already set keeps that mode.
		if (isEnabled && owner.options.caseMode == 0) {
			owner.options.caseMode = 1; // default is title case
			titleButton.setSelected(true);
		} else if (!isEnabled) {
			owner.options.caseMode = 0; // case change is off
		}
		owner.notifyChanged();
	}	
}
