/*
 * Handles the Reset button by setting all twelve dialog fields to empty text while leaving the
 * dialog open. The stored options are untouched until the dialog closes: after OK, collectOptions
 * copies the emptied fields over the stored patterns, while Cancel discards the reset.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetListener implements ActionListener {

    private AdvancedPdfOptionsDialog dialog;

    ResetListener(AdvancedPdfOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {

        dialog.checkSection.setText("");
        dialog.debitsSection.setText("");
        dialog.creditsSection.setText("");
        dialog.otherDebitsSection.setText("");
        dialog.transactionSection.setText("");
        dialog.balanceSection.setText("");
        dialog.positionSection.setText("");

        dialog.balanceEntry.setText("");
        dialog.totalEntry.setText("");
        dialog.otherSkipEntry.setText("");
        dialog.startAccount.setText("");
        dialog.endAccount.setText("");

    }
}
