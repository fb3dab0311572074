/*
 * Maps QIF account type titles to entries in the default list, matching the entry name without
 * regard to case. It returns the entry's name or display label, and an unmatched title comes back
 * with its first letter capitalised.
 */
package com.cybemex.conv.util;

import java.util.ArrayList;

/**
 *  Methods for account type matching
 *
 */

public final class AccountTypes {

    private static ArrayList accountTypes = new DefaultAccountTypes();


    public static String lookupName(String title) {

        // Titles under two characters, null included, are returned unchanged.
        if (title == null || title.length() < 2) return title;

        AccountTypeEntry entry = findEntry(title);

        if (entry != null) {

            return entry.name;

        } else

            return title.substring(0, 1).toUpperCase() + title.substring(1);
    }


    public static String lookupLabel(String title) {

        // Titles under three characters, null included, default to "Bank", whereas lookupName's
        // cutoff is two.
        if (title == null || title.length() < 3) return "Bank";

        AccountTypeEntry entry = findEntry(title);

        if (entry != null) {

            return entry.label;

        } else

            return title.substring(0, 1).toUpperCase() + title.substring(1);
    }


    public static boolean matchesType(String name, String title) {

        AccountTypeEntry entry = findEntry(title);

        // False when the title has no entry, so name is compared only with a listed type's
        // canonical name.
        return entry != null && entry.name.equalsIgnoreCase(name);
    }


    private static AccountTypeEntry findEntry(String title) {

        if (title == null) return null;

        for (Object a : accountTypes) {

            AccountTypeEntry atx = (AccountTypeEntry) a;

            if (title.equalsIgnoreCase(atx.name)) return atx;
        }
        return null;
    }
}
