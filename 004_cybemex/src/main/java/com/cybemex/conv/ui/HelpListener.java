/*
 * Opens the Advanced Options anchor of the main window's help file in a separate HelpWindow when
 * Help is pressed. The window is titled with the main window's title and uses the dialog owner's
 * icons.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

final class HelpListener implements ActionListener {

    private AdvancedPdfOptionsDialog dialog;
    private final ConverterWindow helpSource;

    HelpListener(AdvancedPdfOptionsDialog dialog, ConverterWindow help) {
        this.dialog = dialog;
        this.helpSource = help;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.setModal(false);
        URL helpURL = helpSource.findResource(helpSource.helpFileName + "#Advanced_Options");
        // When the resource cannot be found, nothing opens and no message is shown.
        if(helpURL != null) {
            new HelpWindow(helpSource.windowTitle, helpURL, dialog.frame.getIconImages());
        }
    }
}
