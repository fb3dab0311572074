/*
 * Resets the payee cleanup dialog's filters: unchecks its ten option boxes, sets the
 * minimum-digits field to "0" and empties every phrase field.
 */
package com.cybemex.conv.ui;

import com.cybemex.util.ui.HintTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetActionListener implements ActionListener {
	private PayeeCleanupDialog d;

	ResetActionListener(PayeeCleanupDialog d) {
		this.d = d;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		d.dateBox.setSelected(false);
		d.currencyBox.setSelected(false);
		d.phoneBox.setSelected(false);
		d.letterNumberBox.setSelected(false);
		d.hashNumberBox.setSelected(false);
		d.punctuationBox.setSelected(false);
		d.specialCharBox.setSelected(false);
		d.stateBox.setSelected(false);
		d.extraSpacesBox.setSelected(false);
		d.repeatedWordsBox.setSelected(false);
		d.minDigitsField.setText("0");
		// An empty phrase list leaves nothing to clear.
		for (HintTextField c : d.phraseFields)
			c.setText("");
	}
}
