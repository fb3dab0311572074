/*
 * Builds a fixed list of 34 QIFInvActions.Action entries on construction, one per action code.
 * Each entry pairs a unique short code with a category string or null, boolean flags, signed
 * numbers of -1, 0 or 1, and a display label. As a raw ArrayList it returns elements as Object, so
 * readers must cast them.
 */
package com.cybemex.conv;

import java.util.ArrayList;

final class InvActionTable
extends ArrayList
{

	/**
	 * Entries keep the order they are added in, so inserting or reordering rows shifts the list
	 * index of every row after them.
	 */
	InvActionTable()
	{
		super();
		// Index 0 has a null category, every flag false and every number 0.
		add(new QIFInvActions.Action("None", null, false, false, false, false, false, 0, 0, false, 0, "None"));
		// Buy and Sell have the same flags, and each of their signed numbers is negated: -1, 1, 1
		// against 1, -1, -1.
		add(new QIFInvActions.Action("Buy", "BUY", true, true, true, true, true, -1, 1, false, 1, "Buy"));
		add(new QIFInvActions.Action("Sell", "SELL", true, true, true, true, true, 1, -1, false, -1, "Sell"));
		// Div and the three capital gain rows share "INCOME" and identical values, so only code
		// and label tell them apart; IntInc differs in its second flag.
		add(new QIFInvActions.Action("Div", "INCOME", true, true, false, true, true, 1, 0, false, -1, "Dividend"));
		add(new QIFInvActions.Action("CGShort", "INCOME", true, true, false, true, true, 1, 0, false, -1, "Short Term Capital Gain"));
		add(new QIFInvActions.Action("CGMid", "INCOME", true, true, false, true, true, 1, 0, false, -1, "Mid Term Capital Gain"));
		add(new QIFInvActions.Action("CGLong", "INCOME", true, true, false, true, true, 1, 0, false, -1, "Long Term Capital Gain"));
		add(new QIFInvActions.Action("IntInc", "INCOME", true, false, false, true, true, 1, 0, false, -1, "Interest Income"));
		// The four Reinv rows share "REINVEST" and identical values, while ReinvInt has a null
		// category and different numbers.
		add(new QIFInvActions.Action("ReinvDiv", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Dividend"));
		add(new QIFInvActions.Action("ReinvSh", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Short Term Capital Gain"));
		add(new QIFInvActions.Action("ReinvMd", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Mid Term Capital Gain"));
		add(new QIFInvActions.Action("ReinvLg", "REINVEST", true, true, true, false, false, 0, 1, false, 0, "Reinvest Long Term Capital Gain"));
		add(new QIFInvActions.Action("ReinvInt", null, true, false, true, false, false, 1, 0, false, 0, "Reinvest Interest"));
		// ShrsIn and ShrsOut differ only in the signs of their numbers, as do XIn and XOut.
		add(new QIFInvActions.Action("ShrsIn", "TRANSFER", false, true, true, false, false, 0, 1, true, 1, "Transfer Shares In"));
		add(new QIFInvActions.Action("ShrsOut", "TRANSFER", false, true, true, false, false, 0, -1, true, -1, "Transfer Shares Out"));
		add(new QIFInvActions.Action("XIn", null, true, false, false, false, true, 1, 0, true, 1, "Transfer Cash In"));
		add(new QIFInvActions.Action("XOut", null, true, false, false, false, true, -1, 0, true, -1, "Transfer Cash out"));
		add(new QIFInvActions.Action("Cash", null, true, false, false, false, true, 1, 0, true, 1, "Cash"));
		add(new QIFInvActions.Action("Contrib", null, true, false, false, true, true, 1, 0, true, 1, "Contribution"));
		add(new QIFInvActions.Action("Deposit", null, true, false, false, true, true, 1, 0, true, 1, "Deposit"));
		add(new QIFInvActions.Action("OnlPnt", null, true, false, false, true, true, -1, 0, true, -1, "Online Payment"));
		add(new QIFInvActions.Action("MiscExp", "INVEXPENSE", true, false, false, true, true, -1, 0, false, -1, "Misc Expense"));
		add(new QIFInvActions.Action("MiscInc", null, true, false, false, true, true, 1, 0, false, 1, "Misc Income"));
		add(new QIFInvActions.Action("MargInt", "MARGININTEREST", true, false, false, true, true, -1, 0, false, -1, "Margin Interest"));
		add(new QIFInvActions.Action("RtrnCap", "RETOFCAP", true, true, false, true, true, 1, 0, false, 1, "Return of Capital"));
		// ShtSell has the same category and values as Sell, and CvrShrt the same as Buy; only code
		// and label differ.
		add(new QIFInvActions.Action("ShtSell", "SELL", true, true, true, true, true, 1, -1, false, -1, "Short Sell"));
		add(new QIFInvActions.Action("CvrShrt", "BUY", true, true, true, true, true, -1, 1, false, 1, "Cover Short Sell"));
		// Exercise and Expire share "CLOSUREOPT" but differ in most of their flags and numbers.
		add(new QIFInvActions.Action("Exercise", "CLOSUREOPT", true, true, true, true, true, 1, 0, false, 1, "Option Exerise"));
		add(new QIFInvActions.Action("Expire", "CLOSUREOPT", false, true, false, false, false, 0, 0, false, 0, "Option Expire"));
		add(new QIFInvActions.Action("StkSplit", "SPLIT", false, true, true, false, false, 0, 0, false, 0, "Stock Split"));
		add(new QIFInvActions.Action("Grant", null, false, true, true, false, false, 0, 0, false, 0, "Option Grant"));
		add(new QIFInvActions.Action("Vest", null, false, true, true, false, false, 0, 0, false, 0, "Option Vest"));
		add(new QIFInvActions.Action("Reminder", null, false, false, false, false, false, 0, 0, false, 0, "Reminder"));
		add(new QIFInvActions.Action("AdjShBal", null, false, true, true, false, false, 0, 1, false, 0, "Adjust Share Balance"));
	}
}
