/*
 * Closes the bank list dialog by disposing it when Cancel is pressed, leaving the dialog's bank
 * field unchanged.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class BankCancelListener implements ActionListener
{
    private BankListDialog dialog;
    BankCancelListener(BankListDialog dlg)
    {
        dialog = dlg;
    }
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        dialog.dispose();
    }
}
