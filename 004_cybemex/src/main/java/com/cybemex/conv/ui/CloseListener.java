/*
 * Handles the OK button by only disposing the dialog; options stays set, so collectOptions copies
 * every field into it and returns it.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseListener implements ActionListener {

    private AdvancedPdfOptionsDialog dialog;

    CloseListener(AdvancedPdfOptionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
