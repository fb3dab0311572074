package com.cybemex.conv.util;

/**
 *  Entry stored in array list of QIF account types
 *
 */

public final class AccountTypeEntry {

    String name;
    String label;


    public AccountTypeEntry(String name, String label) {

        this.name = name;
        this.label = label;
    }

    /**
     * The name also serves as the display label.
     */
    public AccountTypeEntry(String name) {

        this.name = name;
        label = name;
    }

}  // end AccountTypeEntry
