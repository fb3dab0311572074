package com.cybemex.conv.ui;

import com.cybemex.conv.util.ConversionOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the OK button of the settings dialog: takes the checked boxes into the options, keeps
 * them as the edited ones and closes the dialog.
 */
final class OkButtonListener implements ActionListener {
	private ProductDialog dialog;
	private ConversionOptions options;

	OkButtonListener(ProductDialog productDialog, ConversionOptions conversionOptions) {
		this.dialog = productDialog;
		this.options = conversionOptions;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		// The box names differ from the fields. usDates goes to mergeSplits and accountName to
		// ignoreErrors, the same pairing ProductDialog reads.
		this.options.mergeSplits = this.dialog.usDates.isSelected();
		this.options.ignoreErrors = this.dialog.accountName.isSelected();
		// options is the same object as original, so original shows these changes too.
		this.dialog.edited = this.options;
		this.dialog.dispose();
	}
}
