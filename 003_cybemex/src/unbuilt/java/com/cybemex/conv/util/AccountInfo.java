/*
 * Serializable account details for an output file, with currency code and symbol kept in step by
 * setCurrency and account types mapped between short and long forms. getDisplayType builds on
 * getNormalizedType, and save writes only the fields that are set.
 */
package com.cybemex.conv.util;

import com.cybemex.util.PreferenceStore;
import java.io.Serializable;
import java.util.Currency;

public final class AccountInfo implements Serializable {
	private String bankId;
	private String fid;
	private String accountId, currency, accountType, currencySymbol;
	private boolean switchSign;
	public String format = "OFX";

	/**
	 * The format argument must not be null, since it is upper-cased; the starting symbol is the US
	 * dollar symbol for the default locale.
	 */
	public AccountInfo(String a) {
		currencySymbol = Currency.getInstance("USD").getSymbol();
		format = a.toUpperCase();
	}

	public final void save(PreferenceStore a) {
		if (a != null) {
			if (accountId != null) a.storeString("AccountID", accountId);
			if (bankId != null) a.storeString("BankID", bankId);
			if (fid != null) a.storeString("FID", fid);
			if (accountType != null) a.storeString("AccountType", accountType);
			if (currency != null) a.storeString("Currency", currency);
			a.storeBoolean("switchsign", switchSign);
			a.storeBoolean("launch", false);
		}
	}

	public final String getFid() {return fid;}

	public final void setFid(String a) {
		fid = a;
	}

	public final String getAccountId() {
		return accountId;
	}

	public final void setAccountId(String a) {accountId = a;}

	public final String getBankId() {
		return bankId;
	}

	public final void setBankId(String a) {bankId = a;}

	/**
	 * Maps long or any-case forms to the short names, e.g. credit card becomes CCard; other
	 * values, including null, pass through unchanged.
	 */
	public final String getNormalizedType() {
		String a = accountType;
		if ("CCard".equalsIgnoreCase(a) || "Credit Card".equalsIgnoreCase(a)) a = "CCard";
		if ("Invst".equalsIgnoreCase(a) || "Investment".equalsIgnoreCase(a)) a = "Invst";
		if ("Bank".equalsIgnoreCase(a)) a = "Bank";
		return a;
	}

	public final String getDisplayType() {
		String a = getNormalizedType();
		if (a == null)
			a = "";
		if ("CCard".equalsIgnoreCase(a)) a = "Credit Card";
		if ("Invst".equalsIgnoreCase(a)) a = "Investment";
		return a;
	}

	public final void setAccountType(String a) {
		accountType = a;
	}

	/**
	 * Falls back to USD unless the code is exactly three characters.
	 */
	public final String getCurrency() {return currency != null && currency.length() == 3 ? currency : "USD";}

	public final String getCurrencySymbol() {return currencySymbol != null && currency != null && currency.length() == 3 ? currencySymbol : "$";}

	public final void setCurrency(String a) {
		currency = a;
		if (a != null && a.length() == 3) {
			try {
				currencySymbol = Currency.getInstance(a).getSymbol();
			} catch (IllegalArgumentException e) {
				currencySymbol = "$";
			}
		} else
			currencySymbol = "$";
		// Applied after the lookup so CAD always shows as C$, whatever symbol the locale would
		// give.
		if ("CAD".equals(a))
			currencySymbol = "C$";
	}

	public final void setSwitchSign(boolean a) {switchSign = a;}

	public final boolean isSwitchSign() {return switchSign;}


}
