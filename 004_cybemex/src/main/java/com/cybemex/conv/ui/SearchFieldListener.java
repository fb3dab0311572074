/*
 * Re-runs the bank list dialog's filter on every insert, removal or attribute change in the search
 * field, so the list follows the current search text.
 */
package com.cybemex.conv.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class SearchFieldListener implements DocumentListener
{
    private BankListDialog dialog;
    SearchFieldListener(BankListDialog dlg)
    {
        dialog = dlg;
    }
    @Override
    public final void changedUpdate(DocumentEvent e)
    {
        dialog.filter();
    }
    @Override
    public final void insertUpdate(DocumentEvent e)
    {
        dialog.filter();
    }
    @Override
    public final void removeUpdate(DocumentEvent e)
    {
        dialog.filter();
    }
}
