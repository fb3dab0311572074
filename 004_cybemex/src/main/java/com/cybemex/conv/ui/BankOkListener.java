/*
 * Copies the id last recorded by the selection listener into the dialog's bank field, skipping
 * that when nothing was selected, then closes the dialog.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BankOkListener implements ActionListener
{
    private BankListDialog dialog;
    BankOkListener(BankListDialog dlg)
    {
        dialog = dlg;
    }
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        if (dialog.selectedBank != null)
            dialog.bankField.setText(dialog.selectedBank);
        dialog.dispose();
    }
}
