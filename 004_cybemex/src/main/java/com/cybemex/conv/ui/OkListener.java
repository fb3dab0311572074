/*
 * Checks the column mapping before accepting the dialog. It closes with result "Ok" when the
 * account type is Invst, when serialize returns null, or when the serialized text contains Date
 * plus Amount, both Credits and Debits, or a Split< entry. Otherwise it shows an error and the
 * dialog stays open.
 */
package com.cybemex.conv.ui;

import com.cybemex.util.store.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

@SuppressWarnings("synthetic-access")
final class OkListener implements ActionListener {
	private final WindowFrame parent;
	private ColumnPreviewDialog dialog;
	
	OkListener( ColumnPreviewDialog d, WindowFrame P ) {
		dialog = d;
		parent = P;
	}

	@Override
	public final void actionPerformed( ActionEvent e ) {
		String s;
		
		if(	"Invst".equalsIgnoreCase( dialog.fileInfo.getAccountType() ) ||
			null == ( s = dialog.columnMapModel.serialize() ) ||
			( s.contains( "Date" ) && ( s.contains( "Amount" ) || ( s.contains( "Credits" ) && s.contains( "Debits" ) ) ||
			s.contains( "Split<") ) ) ) {
			dialog.result = "Ok";
			dialog.dispose();
		}
		else {
			javax.swing.JOptionPane.showMessageDialog(
				parent,
				"Must have a Date, and either an Amount or both Credits and Debits columns"
				,"Column Selection Error"
				,javax.swing.JOptionPane.ERROR_MESSAGE );
		}
	}
}
