/*
 * Shows a dialog as application-modal, centred over the window that owns it. The owner's icon and
 * bounds are copied when the dialog is built, so moving the owner later does not change where the
 * dialog appears.
 */
package com.cybemex.util.ui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class CenteredDialog extends JDialog {
    private Rectangle ownerBounds;
    
    public CenteredDialog(Window owner) {
        super(owner);
        initFromOwner(owner);
    }

    public CenteredDialog(Window owner, String title) {
        super(owner, title);
        initFromOwner(owner);
    }

    private void initFromOwner(Window owner) {
        if (owner instanceof JFrame) {
            JFrame frame = (JFrame)owner;
            this.setIconImage(frame.getIconImage());
        }
        ownerBounds = owner.getBounds();
    }
    
    public Object showCentered() {
        Dimension contentSize = this.getPreferredSize();
        // Centring allows 20 pixels extra width and 30 extra height for the frame. For an owner at
        // (100,50) of 800x600 and a preferred size of 300x200, the dialog goes to
        // x=(800-320)/2+100=340 and y=(600-230)/2+50=235.
        Dimension outerSize = new Dimension(contentSize.width + 20, contentSize.height + 30);

        int dialogX = (ownerBounds.width - outerSize.width) / 2 + ownerBounds.x;
        int dialogY = (ownerBounds.height - outerSize.height) / 2 + ownerBounds.y;

        this.setSize(this.getPreferredSize());
        this.setLocation(dialogX, dialogY);

        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setModal(true);

        // For a modal dialog this call blocks until the dialog is closed; the method then always
        // returns null.
        this.setVisible(true);
        
        return null;
    }
}
