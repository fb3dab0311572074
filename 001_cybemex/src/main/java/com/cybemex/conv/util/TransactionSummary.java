/*
 * Carries a parsed statement's transaction count, credit and debit counts and totals, and opening
 * and closing balances. It also holds flags for header, footer and which sides are included.
 * toString renders the values as one line formatted with QTWriter.dq2. The one-argument
 * constructor sets all flags to false and all totals, counts and balances to zero.
 */
package com.cybemex.conv.util;

import com.cybemex.conv.QTWriter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public final class TransactionSummary implements Serializable {
	public int transactionCount;
	public boolean hasHeader;
	public boolean hasFooter;
	public boolean includeCredits;
	public boolean includeDebits;
	public double creditTotal;
	public double debitTotal;
	public int creditCount;
	public int debitCount;
	public double startBalance;
	public double endBalance;

	public TransactionSummary(int nt) {
		this(nt, false, false, false, false, 0, 0, 0, 0, new double[] { 0, 0 });
	}

	/**
	 * The boolean order is header, credits, debits, footer, so f for footer comes after the two
	 * include flags.
	 */
	public TransactionSummary(int nt, boolean h, boolean c, boolean d, boolean f,
			double ctot, double dtot, int nc, int nd, double[] balances) {
		this.transactionCount = nt;
		this.hasHeader = h;
		this.includeCredits = c;
		this.includeDebits = d;
		this.hasFooter = f;
		this.creditTotal = ctot;
		this.debitTotal = dtot;
		this.creditCount = nc;
		this.debitCount = nd;
		// balances needs at least two entries: index 0 is the start balance and index 1 the end
		// balance. A shorter array throws ArrayIndexOutOfBoundsException.
		this.startBalance = balances[0];
		this.endBalance = balances[1];
		BigDecimal b1 = new BigDecimal(balances[0], new MathContext(2, RoundingMode.HALF_EVEN));
		BigDecimal b2 = new BigDecimal(balances[1], new MathContext(2, RoundingMode.HALF_EVEN));
		BigDecimal b3 = new BigDecimal(ctot, new MathContext(2, RoundingMode.HALF_EVEN));
		BigDecimal b4 = new BigDecimal(dtot, new MathContext(2, RoundingMode.HALF_EVEN));
	}

	public final String toString() {
		return "Got " + transactionCount + " transactions, "
		+ creditCount + " credits ( " + QTWriter.dq2.format(creditTotal)
				+ "), " + debitCount + " debits ( " + QTWriter.dq2.format(debitTotal)
				+ "), startbalance of " + QTWriter.dq2.format(startBalance)
				+ ", endbalance of " + QTWriter.dq2.format(endBalance);
	}

}
