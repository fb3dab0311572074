/*
 * Copies the list's selected index into the dialog's selectedIndex each time a selection change
 * settles.
 */
package com.cybemex.conv.ui;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class WorksheetSelectionListener implements ListSelectionListener {
	private WorksheetSelectDialog d;
	private final JList list;
	
	WorksheetSelectionListener(WorksheetSelectDialog d, JList list) {
		this.d = d;
		this.list = list;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
	    // Skips the intermediate events sent while the user is still dragging or adjusting the
	    // selection.
	    if (!e.getValueIsAdjusting()) {
	    	d.selectedIndex = list.getSelectedIndex();
	    }
	  }
}
