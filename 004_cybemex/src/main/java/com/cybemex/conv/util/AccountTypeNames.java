/*
 * Converts account type names between short codes and long labels. Each lookup is a
 * case-insensitive match on the short code in the list built by DefaultAccountTypes, and the first
 * matching entry in list order is the one used.
 */
package com.cybemex.conv.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represent Quicken account type names
 */

final public class AccountTypeNames {
    private static ArrayList accountTypes = new DefaultAccountTypes();

    public static String toShortName(String typeName) {
        // Null and one-character names come back as given; "ccard" gives "CCard", while an unknown
        // name only gets a capital first letter, e.g. "loan" gives "Loan".
        if (typeName == null || typeName.length() < 2) {
            return typeName;
        }
        NamePair entry = findEntry(typeName);
        if (entry != null) {
            return entry.shortName;
        }
        return typeName.substring(0, 1).toUpperCase() + typeName.substring(1);
    }

    public static String toLongName(String typeName) {
        // Names under three characters, null included, default to "Bank"; "oth l" gives
        // "Liability".
        if (typeName == null || typeName.length() < 3) {
            return "Bank";
        }
        NamePair entry = findEntry(typeName);
        if (entry != null) {
            return entry.longName;
        }
        return typeName.substring(0, 1).toUpperCase() + typeName.substring(1);
    }

    public static boolean isShortName(String shortName, String typeName) {
        NamePair entry = findEntry(typeName);
        // True only when typeName is a known short code whose canonical form equals shortName,
        // ignoring case.
        if (entry != null && entry.shortName.equalsIgnoreCase(shortName)) {
            return true;
        }
        return false;
    }

    private static NamePair findEntry(String name) {

        if (name == null) {
            return null;
        }
        for (Iterator it = accountTypes.iterator(); it.hasNext();) {
            NamePair entry = (NamePair)it.next();
            if (name.equalsIgnoreCase(entry.shortName)) {
                return entry;
            }
        }
        return null;
    }
}
