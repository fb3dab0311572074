/*
 * Orders Column objects by descending row count, so a column with more rows sorts first, and
 * leaves ties to Column.compare.
 */
package com.cybemex.conv;

import java.util.Comparator;

final class ListSizeComparator implements Comparator {
	public ListSizeComparator() {
	}

	@Override
	public final int compare(final Object obj, final Object obj1) {
		final Column column = (Column) obj;
		final Column column1 = (Column) obj1;
		if (column.rows.size() != column1.rows.size())
			return column1.rows.size() - column.rows.size();
		return column.compare(column, column1);
	}
}
