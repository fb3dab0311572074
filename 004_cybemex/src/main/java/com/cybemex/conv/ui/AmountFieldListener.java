/*
 * Parses the typed starting balance into the dialog and writes it back in the dialog's currency
 * format, so the field shows the normalized value. It then refreshes the balance label.
 */
package com.cybemex.conv.ui;

import com.cybemex.util.MultipartPost;
import com.cybemex.util.ui.HintTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

@SuppressWarnings("synthetic-access")
final class AmountFieldListener implements ActionListener {
	// variable declarations
	private ColumnPreviewDialog dialog;
	private final HintTextField amountField;
	
	AmountFieldListener( ColumnPreviewDialog d, HintTextField aField ) {
		dialog = d;
		amountField = aField;
	}
	
	@Override
	public final void actionPerformed( ActionEvent e ) {
		dialog.startingBalance = MultipartPost.parseMoney( amountField.getText() );
		amountField.setText( ColumnPreviewDialog.currencyFormat.format( dialog.startingBalance ) );
		dialog.refreshBalanceLabel();
	}
}
