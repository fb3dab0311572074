/*
 * Builds the fixed, ordered table of import columns: each ColumnSpec pairs a lower-case column
 * name with the pattern from ColumnNames that recognises that column's header. The constructor
 * fills the whole list, and the class has no other members, so each instance gets its content and
 * order once.
 */
package com.cybemex.conv;

import java.util.ArrayList;

final class ColumnList extends ArrayList {
	ColumnList(){
	ColumnList l2 = this;
	// Entries keep insertion order, so a caller walking the list meets them in this sequence; for
	// example, "memo add-on" comes before "memo".
	l2.add(new ColumnSpec("security name", ColumnNames.stockNamePattern));
	l2.add(new ColumnSpec("transaction id", ColumnNames.refIdPattern));
	l2.add(new ColumnSpec("transaction fee", ColumnNames.feePattern));
	l2.add(new ColumnSpec("gross amount", ColumnNames.grossPattern));
	l2.add(new ColumnSpec("refund", ColumnNames.refundPattern));

	l2.add(new ColumnSpec("transfer accnt", ColumnNames.transferPattern));
	l2.add(new ColumnSpec("action", ColumnNames.actionPattern));

	l2.add(new ColumnSpec("amount", ColumnNames.totalPattern));
	l2.add(new ColumnSpec("category", ColumnNames.categoryPattern));
	l2.add(new ColumnSpec("cleared", ColumnNames.clearedPattern));

	l2.add(new ColumnSpec("commission", ColumnNames.commissionPattern));
	l2.add(new ColumnSpec("memo add-on", ColumnNames.memoAddOnPattern));

	l2.add(new ColumnSpec("memo", ColumnNames.memoPattern));
	l2.add(new ColumnSpec("date", ColumnNames.datePattern2));
	l2.add(new ColumnSpec("credits", ColumnNames.creditPattern));
	l2.add(new ColumnSpec("debits", ColumnNames.debitPattern));
	l2.add(new ColumnSpec("number", ColumnNames.numberRefPattern));
	l2.add(new ColumnSpec("payee", ColumnNames.payeePattern));
	l2.add(new ColumnSpec("price", ColumnNames.pricePattern));
	l2.add(new ColumnSpec("quantity", ColumnNames.quantityPattern));
	l2.add(new ColumnSpec("symbol", ColumnNames.symbolPattern));
	l2.add(new ColumnSpec("tag", ColumnNames.tagPattern));
	l2.add(new ColumnSpec("type", ColumnNames.typePattern));

	}
}
