/*
 * Orders TextColumn objects by left edge, then right edge, and for equal bounds puts a column with
 * a date, then currency, then description, then reference number ahead of one without; XOR decides
 * only when exactly one has it, otherwise returning 0.
 */
package com.cybemex.conv;

import java.util.Comparator;

final class PositionComparator implements Comparator {
	public PositionComparator() {
	}

	@Override
	public final int compare(final Object obj, final Object obj1) {
		TextColumn column = (TextColumn) obj;
		TextColumn column1 = (TextColumn) obj1;
		if (column.left != column1.left)
			return Float.compare(column.left, column1.left);
		if (column.right != column1.right)
			return Float.compare(column.right, column1.right);
		if (column.hasDate ^ column1.hasDate)
			return column.hasDate ? -1 : 1;
		if (column.hasCurrency ^ column1.hasCurrency)
			return column.hasCurrency ? -1 : 1;
		if (column.hasDescription ^ column1.hasDescription)
			return column.hasDescription ? -1 : 1;
		if (column.hasRefno ^ column1.hasRefno)
			return column.hasRefno ? -1 : 1;
		return 0;
	}
}
