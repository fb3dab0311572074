/*
 * Callback that receives a finished TransactionSummary through onSummary.
 */
package com.cybemex.conv.util;

public interface SummaryListener {
	public void onSummary(TransactionSummary ts);
}
