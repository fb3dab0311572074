/*
 * Handles a change in a column-mapping combo. Picking a Split entry prompts for a category and
 * replaces that entry in place with Split<category>. Every change then recomputes which items are
 * taken across the columns.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

@SuppressWarnings("synthetic-access")
final class SplitListener implements ActionListener {
	private ColumnMapModel owner;
	
	SplitListener( ColumnMapModel aOwner ) { owner = aOwner; }
	
	@Override
	public final void actionPerformed( ActionEvent e ) {
		JComboBox source = ( JComboBox )e.getSource();
		String selectedItem = ( String )source.getSelectedItem();
		int currentIndex = source.getSelectedIndex();

		if( selectedItem.startsWith( "Split" ) ) {
			// Uses the text between the angle brackets as the prompt's default, so Split<Fees>
			// offers Fees.
			String defaultValue = selectedItem.substring( selectedItem.indexOf( "<" ) + 1, selectedItem.indexOf( ">" ) );
			String s2;
			// Cancelling the prompt returns null, which leaves the entry unchanged.
			if( ( s2 = ( String )JOptionPane.showInputDialog( owner.parent, "Enter the category to create a split for:", owner.name + " Dialog", JOptionPane.PLAIN_MESSAGE, null, null, defaultValue ) ) != null ) {
				source.removeItemAt( currentIndex );
				source.insertItemAt( "Split<" + s2 + ">", currentIndex );
				source.setSelectedIndex( currentIndex );
			}
		}
		owner.refreshSelections();
	}
}
