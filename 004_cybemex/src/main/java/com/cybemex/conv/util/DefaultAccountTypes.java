/*
 * Builds, in an instance initializer, the ordered table of account type short codes and long
 * labels that AccountTypeNames searches; entries built with one argument use the code as their
 * label.
 */
package com.cybemex.conv.util;

import java.util.ArrayList;

final class DefaultAccountTypes extends ArrayList {
    {
        // Lookup stops at the first match, so this pairing of "Invst" with "Investment" is the one
        // returned.
        add(new NamePair("Invst", "Investment"));
        add(new NamePair("Bank"));
        add(new NamePair("Invst"));
        add(new NamePair("Port"));
        add(new NamePair("Bank"));
        add(new NamePair("Cash"));
        add(new NamePair("CCard", "Credit Card"));
        add(new NamePair("Account"));
        add(new NamePair("Security"));
        add(new NamePair("Prices"));
        add(new NamePair("Cat"));
        add(new NamePair("Tag"));
        add(new NamePair("Clear"));
        add(new NamePair("Autoswitch"));
        add(new NamePair("Option"));
        add(new NamePair("Oth L", "Liability"));
        add(new NamePair("Oth A", "Asset"));
        add(new NamePair("AccountsReceivable", "Accounts Receivable"));
        add(new NamePair("AccountsPayable", "Accounts Payable"));
    }
}
