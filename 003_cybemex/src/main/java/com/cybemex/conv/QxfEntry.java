package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * QxfEntry - data structure to accounts, categories, payees, securities, hierarchy
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class QxfEntry implements Comparable, Comparator {

  /** Name of the account, category, payee, security, hierarchy. */
  public String name;
  /** Code of the account, category, payee, security, hierarchy. */
  public String code;
  /** Reference of the account, category, payee, security, hierarchy. */
  public String ref;
  /** Extra attribute of the account, category, payee, security, hierarchy. */
  public String extra;

  public QxfEntry(String name, String code, String ref) {
    this(name, code, ref, null);
  }

  public QxfEntry(String name, String code, String ref, String extra) {
    this.name = name;
    this.code = code;
    this.ref = ref;
    this.extra = extra;
  }

  public static QxfEntry findByCode(ArrayList list, String code) {
    // A null code throws here. A code longer than ImportConverter.MAX_SYMBOL_LENGTH, or a null
    // list, returns null without searching.
    if (code.length() > ImportConverter.MAX_SYMBOL_LENGTH || list == null)
      return null;

    Iterator it = list.iterator();
    QxfEntry qxfEntry;
    while (it.hasNext()) {
      qxfEntry = (QxfEntry)it.next();
      // The match is exact and case-sensitive. An entry with a null code throws
      // NullPointerException.
      if (qxfEntry.code.equals(code)) {
        return qxfEntry;
      }
    }
    // The first match in list order wins, and null is returned when none matches.
    return null;
  }

  /** Compares its two QxfEntry objects for order using the reference, code or name values. */
  public final int compareTo(Object another) {
    // The key is the first of ref, code and name that is non-null on both sides. If there is none,
    // the result is 1 in both directions, so the ordering is not symmetric for such entries.
    if (ref != null && ((QxfEntry)another).ref != null)
      return ref.compareToIgnoreCase(((QxfEntry)another).ref);
    else if (code != null && ((QxfEntry)another).code != null)
      return code.compareToIgnoreCase(((QxfEntry)another).code);
    else if (name != null && ((QxfEntry)another).name != null)
      return name.compareToIgnoreCase(((QxfEntry)another).name);
    else
      return 1;
  }

  /** Compares its two QxfEntry objects for order using the reference, code or name values. */
  public final int compare(Object o1, Object o2) {
    if (((QxfEntry)o1).ref != null && ((QxfEntry)o2).ref != null)
      return ((QxfEntry)o1).ref.compareToIgnoreCase(((QxfEntry)o2).ref);
    else if (((QxfEntry)o1).code != null && ((QxfEntry)o2).code != null)
      return ((QxfEntry)o1).code.compareToIgnoreCase(((QxfEntry)o2).code);
    else if (((QxfEntry)o1).name != null && ((QxfEntry)o2).name != null)
      return ((QxfEntry)o1).name.compareToIgnoreCase(((QxfEntry)o2).name);
    else
      return 1;
  }

  /** Compares its two QxfEntry objects for equality using the reference, code or name values. */
  public final boolean equals(Object another) {
    // Equality uses the same key choice but is case-sensitive, so it can disagree with compareTo,
    // which ignores case. hashCode is not overridden.
    if (ref != null && ((QxfEntry)another).ref != null)
      return ref.equals(((QxfEntry)another).ref);
    else if (code != null && ((QxfEntry)another).code != null)
      return code.equals(((QxfEntry)another).code);
    else if (name != null && ((QxfEntry)another).name != null)
      return name.equals(((QxfEntry)another).name);
    else
      return false;
  }

}
