/*
 * Handles the Cancel button by dropping the dialog's options reference and closing it, so
 * collectOptions skips the copy-back and returns null.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener {

    private AdvancedPdfOptionsDialog dialog;

    CancelListener(AdvancedPdfOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.options = null;
        dialog.dispose();
    }
}
