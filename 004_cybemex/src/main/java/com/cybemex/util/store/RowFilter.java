package com.cybemex.util.store;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;

/**
 * Combo box whose items can be greyed out; a disabled item cannot be selected.
 */
public class RowFilter extends JComboBox {
	private final Set disabledItems = new HashSet();

	public RowFilter(Object[] items) {
		super(items);
	}

	public boolean isDisabled(int index) {
		// An index out of range counts as enabled.
		return index >= 0 && index < getItemCount() && disabledItems.contains(getItemAt(index));
	}

	public void disableItem(Object item) {
		// Items are matched by equals, so equal items are disabled together.
		disabledItems.add(item);
	}

	public void enableAllItems() {
		disabledItems.clear();
	}

	@Override
	public void setSelectedItem(Object item) {
		// A disabled item leaves the selection unchanged. setSelectedIndex goes through this
		// method too.
		if (!disabledItems.contains(item)) super.setSelectedItem(item);
	}
}
