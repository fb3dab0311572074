/*
 * Fills a list with the default QIF account type entries in the order AccountTypes searches them.
 * An entry built from one name uses that name as its label too.
 */
package com.cybemex.conv.util;

import java.util.ArrayList;

/**
 *  Default QIF account type definitions
 *
 */

final class DefaultAccountTypes extends ArrayList {

    DefaultAccountTypes() {

        // Comes before the plain "Invst" entry, so a lookup of "Invst" returns this one with its
        // "Investment" label. findEntry stops at the first match and never reaches the later
        // duplicate.
        add(new AccountTypeEntry("Invst", "Investment"));
        add(new AccountTypeEntry("Bank"));
        add(new AccountTypeEntry("Invst"));
        add(new AccountTypeEntry("Port"));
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
        // Names containing a space are matched whole, so "oth l" gives the label "Liability".
        add(new AccountTypeEntry("Oth L", "Liability"));
        add(new AccountTypeEntry("Oth A", "Asset"));
        add(new AccountTypeEntry("AccountsReceivable", "Accounts Receivable"));
        add(new AccountTypeEntry("AccountsPayable", "Accounts Payable"));
    }
}
