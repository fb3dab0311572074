/*
 * Holds a security's name, symbol, cusip and optional alias, with a linear lookup by symbol.
 * Ordering ranks by cusip, then symbol, then name, using the first field both entries have.
 * compareTo and compare apply that rule to this entry or to two arguments. equals uses the same
 * priority but compares with case.
 */
package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public final class SymbolEntry
implements Comparable,
Comparator {
    public String name;
    public String symbol;
    public String cusip;
    public String alias;

    public SymbolEntry(String string, String string2, String string3) {
        this(string, string2, string3, null);
    }

    public SymbolEntry(String string, String string2, String string3, String string4) {
        this.name = string;
        this.symbol = string2;
        this.cusip = string3;
        this.alias = string4;
    }

    /**
     * Returns null without searching for a null list or a symbol longer than MAX_SYMBOL_LENGTH.
     * Otherwise it returns the first entry whose symbol matches exactly, case included. A null
     * symbol throws from length().
     */
    public static SymbolEntry findBySymbol(ArrayList arrayList, String string) {
        if (string.length() <= BaseConverter.MAX_SYMBOL_LENGTH && arrayList != null) {
            Iterator iterator = arrayList.iterator();
            SymbolEntry entry;
            do {
                if (!iterator.hasNext()) return null;
            } while (!string.equals((entry = (SymbolEntry)iterator.next()).symbol));
            return entry;
        }
        return null;
    }

    @Override
    public final int compareTo(Object object) {
        // The first field present in both decides: entries with cusips "A1" and "B2" order by
        // cusip whatever their symbols, but if either cusip is null, the symbols are compared
        // ignoring case.
        if (this.cusip != null && ((SymbolEntry)object).cusip != null) {
            return this.cusip.compareToIgnoreCase(((SymbolEntry)object).cusip);
        }
        if (this.symbol != null && ((SymbolEntry)object).symbol != null) {
            return this.symbol.compareToIgnoreCase(((SymbolEntry)object).symbol);
        }
        // A missing name sorts after any name; two missing names compare equal.
        if (this.name == null) return ((SymbolEntry)object).name == null ? 0 : 1;
        if (((SymbolEntry)object).name == null) return -1;
        return this.name.compareToIgnoreCase(((SymbolEntry)object).name);
    }

    @Override
    public final int compare(Object object, Object object2) {
        if (!(((SymbolEntry)object).cusip == null || ((SymbolEntry)object2).cusip == null)) {
            return ((SymbolEntry)object).cusip.compareToIgnoreCase(((SymbolEntry)object2).cusip);
        }
        if (!(((SymbolEntry)object).symbol == null || ((SymbolEntry)object2).symbol == null)) {
            return ((SymbolEntry)object).symbol.compareToIgnoreCase(((SymbolEntry)object2).symbol);
        }
        if (((SymbolEntry)object).name == null) return ((SymbolEntry)object2).name == null ? 0 : 1;
        if (((SymbolEntry)object2).name == null) return -1;
        return ((SymbolEntry)object).name.compareToIgnoreCase(((SymbolEntry)object2).name);
    }

    @Override
    public final boolean equals(Object object) {
        // Unlike compareTo, fields are compared with case, and when neither cusip nor symbol is
        // present in both, a null name on either side gives false.
        if (this.cusip != null && ((SymbolEntry)object).cusip != null) {
            return this.cusip.equals(((SymbolEntry)object).cusip);
        }
        if (this.symbol != null && ((SymbolEntry)object).symbol != null) {
            return this.symbol.equals(((SymbolEntry)object).symbol);
        }
        if (this.name == null) return false;
        if (((SymbolEntry)object).name == null) return false;
        return this.name.equals(((SymbolEntry)object).name);
    }
}
