/*
 * Lookups over a shared CurrencyList: reading a code prefix, finding a currency name by prefix,
 * and listing the names allowed for an output format.
 */
package com.cybemex.conv.util;

import java.util.ArrayList;
import java.util.List;

/**
 *  Currency list lookups
 *
 */

public final class CurrencyUtil {

    public static List currencies = new CurrencyList();

    public static String currencyCodeOf(String orig) {

        // Strings of five or more characters give their first three, so "EUR - Euro" gives "EUR";
        // shorter strings and null give "USD".
        if (orig != null && orig.length() >= 5)
            return orig.substring(0, 3);
        return "USD";
    }


    public static String findCurrencyByPrefix (String prefix) {

        for (Object currency : currencies) {

            CurrencyEntry ce = (CurrencyEntry) currency;

            // The first name starting with prefix wins; with no match, the first list entry is
            // returned.
            if (ce.name.startsWith(prefix)) return ce.name;
        }
        // return default if not in list

        return ((CurrencyEntry) currencies.get(0)).name;
    }

    public static String[] getNamesFor (String accountType) {

        ArrayList<String> result = new ArrayList<String>();

        for (Object currency : currencies) {

            CurrencyEntry ce = (CurrencyEntry)currency;

            // Format names starting with "Q" keep only flagged currencies. "Quicken" needs
            // quicken, and names starting "QuickBooks" need quickBooks. Other Q names such as
            // "QIF" keep none, and non-Q names keep every currency.
            if (accountType.startsWith("Q") &&
                    (!accountType.equals("Quicken") || !ce.quicken)
                    && (!accountType.startsWith("QuickBooks") || !ce.quickBooks)) continue;

            result.add(ce.name);
        }

        String[] resultArray = new String [result.size()];

        return result.toArray(resultArray);
    }
}
