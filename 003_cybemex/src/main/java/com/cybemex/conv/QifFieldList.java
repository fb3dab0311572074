/*
 * Builds a fixed list of FieldBinding entries, each pairing a lowercase field label with a
 * QifField constant, and keeps them in the order they are added.
 */
package com.cybemex.conv;

import java.util.ArrayList;

/** Define the QIF Field names
 */
final class QifFieldList extends ArrayList
{

  /**
   * Fills the list at construction with 23 bindings; the constructor is package-private, so only
   * code in this package can create one.
   */
  QifFieldList()
  {
    add(new FieldBinding("security name", QifField.securityName));
    add(new FieldBinding("transaction id", QifField.transactionId));
    add(new FieldBinding("transaction fee", QifField.transactionFee));
    add(new FieldBinding("gross amount", QifField.grossAmount));
    add(new FieldBinding("refund", QifField.refund));
    add(new FieldBinding("transfer accnt", QifField.transferAccount));
    add(new FieldBinding("action", QifField.action));
    add(new FieldBinding("amount", QifField.amount));
    add(new FieldBinding("category", QifField.category));
    add(new FieldBinding("cleared", QifField.cleared));
    add(new FieldBinding("commission", QifField.commission));
    // A front-to-back scan of the list meets "memo add-on" before "memo", and "gross amount"
    // before "amount".
    add(new FieldBinding("memo add-on", QifField.memoAddOn));
    add(new FieldBinding("memo", QifField.memo));
    add(new FieldBinding("date", QifField.date));
    add(new FieldBinding("credits", QifField.credits));
    add(new FieldBinding("debits", QifField.debits));
    add(new FieldBinding("number", QifField.number));
    add(new FieldBinding("payee", QifField.payee));
    add(new FieldBinding("price", QifField.price));
    add(new FieldBinding("quantity", QifField.quantity));
    add(new FieldBinding("symbol", QifField.symbol));
    add(new FieldBinding("tag", QifField.tag));
    add(new FieldBinding("type", QifField.type));
  }
}
