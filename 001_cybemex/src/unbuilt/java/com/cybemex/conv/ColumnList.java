/*
 * Holds a fixed set of column definitions, each pairing a lowercase label with a ColumnType, built
 * once in the constructor; entries keep their insertion order, so index 0 is "security name" and
 * index 22 is "type".
 */
package com.cybemex.conv;

import java.util.ArrayList;

final class ColumnList extends ArrayList {
  /**
   * Adds twenty-three entries through the inherited add; reordering these lines changes each
   * entry's index in the list.
   */
  ColumnList() {
    add(new ColumnDef("security name", ColumnType.SECURITY_NAME));
    add(new ColumnDef("transaction id", ColumnType.TRANSACTION_ID));
    add(new ColumnDef("transaction fee", ColumnType.TRANSACTION_FEE));
    add(new ColumnDef("gross amount", ColumnType.GROSS_AMOUNT));
    add(new ColumnDef("refund", ColumnType.REFUND));
    add(new ColumnDef("transfer accnt", ColumnType.TRANSFER_ACCOUNT));
    add(new ColumnDef("action", ColumnType.ACTION));
    add(new ColumnDef("amount", ColumnType.AMOUNT));
    add(new ColumnDef("category", ColumnType.CATEGORY));
    add(new ColumnDef("cleared", ColumnType.CLEARED));
    add(new ColumnDef("commission", ColumnType.COMMISSION));
    // "memo add-on" comes before "memo", so a front-to-back scan of the list reaches the longer
    // label first.
    add(new ColumnDef("memo add-on", ColumnType.MEMO_ADDON));
    add(new ColumnDef("memo", ColumnType.MEMO));
    add(new ColumnDef("date", ColumnType.DATE));
    add(new ColumnDef("credits", ColumnType.CREDITS));
    add(new ColumnDef("debits", ColumnType.DEBITS));
    add(new ColumnDef("number", ColumnType.NUMBER));
    add(new ColumnDef("payee", ColumnType.PAYEE));
    add(new ColumnDef("price", ColumnType.PRICE));
    add(new ColumnDef("quantity", ColumnType.QUANTITY));
    add(new ColumnDef("symbol", ColumnType.SYMBOL));
    add(new ColumnDef("tag", ColumnType.TAG));
    add(new ColumnDef("type", ColumnType.TYPE));
  }
}
