/*
 * Holds one dated cash amount; toString prints the amount in Xirr.ANSWER_FORMAT followed by "on"
 * and the date.
 */
package com.cybemex.util;

import org.joda.time.LocalDate;

// Cash Flow class
public final class CashFlow {
	double amount;
	LocalDate date;
	
	public CashFlow(@SuppressWarnings("unused") Xirr xirr,  double amount, LocalDate date) {
		this.amount = amount; this.date = date;
	}
	
	@Override
	public final String toString() {
		return Xirr.ANSWER_FORMAT.format(amount) + " on " + date.toString();
	}
}
