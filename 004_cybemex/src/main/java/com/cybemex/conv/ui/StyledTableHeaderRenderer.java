/*
 * Acts as a table cell renderer that is itself the component shown: each call gives the table and
 * the cell's RowFilter value to a ComboRenderer and returns this.
 */
package com.cybemex.conv.ui;

import com.cybemex.util.store.RowFilter;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

final class StyledTableHeaderRenderer extends RowFilter 
implements TableCellRenderer {	
		 	  private ComboRenderer renderer;
			 
		 	  public StyledTableHeaderRenderer(ColumnMapModel map, String[] formatList) {
            super(formatList);
		 	    renderer = new ComboRenderer(map);
		 	    super.setRenderer(renderer);
		 	  }

		 	  @Override
		 	  public final Component getTableCellRendererComponent(JTable table,
		 	      Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		 	    // The cell value must be a RowFilter, or the cast throws ClassCastException.
		 	    renderer.setContext(table, (RowFilter) value);
		 	    return this;
		 	  }

       
  }
