/*
 * Fixed table of account types that AccountTypeLookup scans front to back; each entry pairs a
 * short name with a display name, and a lookup compares short names ignoring case and returns the
 * first hit.
 */
package com.cybemex.conv.util;

import java.util.ArrayList;

final class AccountTypeList extends ArrayList {
	AccountTypeList() {
		add(new AccountTypeEntry("Invst", "Investment"));
		// This entry shadows the later Bank, since lookups stop at the first match.
		add(new AccountTypeEntry("Bank"));
		add(new AccountTypeEntry("Invst"));
		add(new AccountTypeEntry("Port"));
		add(new AccountTypeEntry("Bank"));
		add(new AccountTypeEntry("Cash"));
		add(new AccountTypeEntry("CCard", "Credit Card"));
		add(new AccountTypeEntry("Account"));
		add(new AccountTypeEntry("Security"));
		add(new AccountTypeEntry("Prices"));
		add(new AccountTypeEntry("Cat"));
		add(new AccountTypeEntry("Tag"));
		add(new AccountTypeEntry("Clear"));
		add(new AccountTypeEntry("Autoswitch"));
		add(new AccountTypeEntry("Option"));
		add(new AccountTypeEntry("Oth L", "Liability"));
		add(new AccountTypeEntry("Oth A", "Asset"));
		add(new AccountTypeEntry("AccountsReceivable", "Accounts Receivable"));
		add(new AccountTypeEntry("AccountsPayable", "Accounts Payable"));
	}
}
