/*
 * Opens the account settings dialog from the column preview. When it returns settings, they
 * replace the preview's account info, the account type is reapplied to the column map, the mapping
 * table and the account label are refreshed, and the shared currency format may be switched.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Currency;

import javax.swing.JLabel;

import com.cybemex.conv.util.AccountSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

final class AccountInfoListener implements ActionListener {
	private ColumnPreviewDialog dialog;

	private final WindowFrame owner;
	private final Settings settings;
	private final JLabel infoLabel;

	AccountInfoListener(final ColumnPreviewDialog dialogIn, final WindowFrame win, final Settings s, final JLabel info) {
		dialog = dialogIn;
		owner = win;
		settings = s;
		infoLabel = info;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		AccountSettingsDialog dia = new AccountSettingsDialog(owner, settings, null, dialog.fileInfo, "CSV", null);
		Object result = dia.showDialog();
		// A null result leaves the preview exactly as it was.
		if ( result != null) {
			dialog.fileInfo = (AccountSettings)result;
			dialog.columnMapModel.applyFormat(null, ColumnPreviewDialog.indexOfAccountType(dialog.fileInfo.getAccountTypeLabel()));
			dialog.columnMapModel.fireTableDataChanged();
			infoLabel.setText(ColumnPreviewDialog.accountTypeLabel + " " + dialog.fileInfo.getAccountTypeLabel());
			// Only a three-letter code reaches Currency.getInstance; any other length keeps the
			// currency already set on the shared format.
			if (dialog.fileInfo.getCurrency().length() == 3)
				ColumnPreviewDialog.currencyFormat.setCurrency(Currency.getInstance(dialog.fileInfo.getCurrency()));
		}
	}
}
