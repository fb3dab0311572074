/*
 * Draws each entry of a column-mapping combo list. Colours come from the table passed to
 * setContext when there is one, and otherwise from the list. Entries that columnNames.isDisabled
 * reports are grayed out. Entries whose text matches a name in the model's columnHelp table get
 * that help text as their tooltip.
 */
package com.cybemex.conv.ui;

import com.cybemex.util.store.RowFilter;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

final class ComboRenderer extends BasicComboBoxRenderer {
	private JTable table;
	private RowFilter columnNames;
	private ColumnMapModel model;
	
	ComboRenderer( ColumnMapModel aModel ) { model = aModel; }
	
	public final void setContext( JTable table, RowFilter columnNames ) {
		this.table = table;
		this.columnNames = columnNames;
	}
	
	@Override
	public final Component getListCellRendererComponent(
		@SuppressWarnings("rawtypes") JList list
		,Object value
		,int index
		,boolean isSelected
		,boolean cellHasFocus ) {
		if( isSelected ) {
			if( table != null ) {
				setForeground( table.getSelectionForeground() );
				setBackground( table.getSelectionBackground() );
			}
			else {
				setBackground( list.getSelectionBackground() );
				setForeground( list.getSelectionForeground() );
			}
		}
		else {
			if( table != null ) {
				setForeground( table.getForeground() );
				setBackground( table.getBackground() );
			}
			else {
				setBackground( list.getBackground() );
				setForeground( list.getForeground() );
			}
		}
		// Gray out items that are disabled
		if( columnNames != null && columnNames.isDisabled( index ) ) {
			setBackground( list.getBackground() );
			setForeground( UIManager.getColor( "Label.disabledForeground" ) );
		}
		
		setFont( list.getFont() );
		setText( value == null ? "" : value.toString() );

		if( value != null ) {
			String stringValue = value.toString();
			for( String[] entry : model.columnHelp ) {
				if( entry[ 0 ].equals( stringValue ) ) {
					setToolTipText( entry[ 1 ] );
					// Returns on the first match. Entries with no help text fall through and clear
					// the tooltip, because this single component is reused for every entry.
					return this;
				}
			}
		}
		setToolTipText( null );
		return this;
	}
}
