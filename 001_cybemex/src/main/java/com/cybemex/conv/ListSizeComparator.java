package com.cybemex.conv;

import java.util.Comparator;

/**
 * Orders columns with more cells first, breaking ties by position order.
 */
final class ListSizeComparator implements Comparator {
	public ListSizeComparator() {
	}

	@Override
	public final int compare(final Object obj, final Object obj1) {
		final TextColumn column = (TextColumn) obj;
		final TextColumn column1 = (TextColumn) obj1;
		if (column.cells.size() != column1.cells.size())
			return column1.cells.size() - column.cells.size();
		return PageBuilder.POSITION_ORDER.compare(column, column1);
	}
}
