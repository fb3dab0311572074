/*
 * Stores the leading id of the selected row in the dialog's selectedBank for the OK listener to
 * copy. It reads from the same vector the list was built from, so indexes still match after
 * filtering.
 */
package com.cybemex.conv.ui;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class BankSelectionListener implements ListSelectionListener
{
    private BankListDialog dialog;
    private final JList list;
    private final Vector items;
    BankSelectionListener(BankListDialog dlg, JList lst, Vector itm)
    {
        dialog = dlg;
        list = lst;
        items = itm;
    }
    @Override
    public final void valueChanged(ListSelectionEvent e)
    {
        int ndx = list.getSelectedIndex();
        // The index is -1 when the selection is cleared, and selectedBank then keeps its previous
        // id.
        if (ndx >= 0)
        {
            String k = (String) items.get(ndx);
            String[] t = k.split(" ");
            dialog.selectedBank = t[0];
        }
    }
}
