package com.cybemex.conv.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CurrencyUtil {

    public static List currencies = new CurrencyList();

    /**
     * Extract the leading currency code, or default to USD
     */
    public static String toCurrencyCode(String quickenCurrency) {

        String currency = "USD";
        if (quickenCurrency != null && quickenCurrency.length() >= 5) {
            currency = quickenCurrency.substring(0, 3);
        }
        return currency;
    }

    /**
     * Return matching currency code or default to the first listed currency.
     */
    public static String findCode(String code) {

        for (Iterator it = currencies.iterator(); it.hasNext();) {
            CurrencyEntry entry = (CurrencyEntry)it.next();
            if (entry.code.startsWith(code)) {
                return entry.code;
            }
        }
        return ((CurrencyEntry) (currencies.get(0))).code;
    }

    /**
     * Currency codes offered for the given format name
     */

    public static String[] listNames(String format) {
        ArrayList list = new ArrayList();
        CurrencyEntry entry;

        for (Iterator it = currencies.iterator(); it.hasNext();) {
            entry = (CurrencyEntry)it.next();
            // "QIF" and formats that do not start with "Q", such as "Application", get every
            // currency. Quicken and QuickBooks formats only get the currencies flagged as
            // compatible with them.
            if (!format.startsWith("Q") || format.equals("QIF")
                    || (format.equals("Quicken") && entry.quickenCompatible)
                    || (format.startsWith("QuickBooks") && entry.quickBooksCompatible)) {
                list.add(entry.code);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

}
