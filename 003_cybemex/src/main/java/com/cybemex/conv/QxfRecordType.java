package com.cybemex.conv;

import java.util.Comparator;

/**
 * QxfRecordType - atributes and handlers of a QXF record.
 *
 */
public final class QxfRecordType implements Comparable, Comparator {

  /** Name of the QXF record type. */
  String name;
  /** Name of the section. */
  String sectionTag;
  /** Indicates the handler for the start of the section. */
  String startHandler;
  /** Indicates the handler for the end of the section. */
  String endHandler;

  /** Creates the QXF record type. */
  QxfRecordType(QxfSchema schema, String name, boolean saveSubfields, boolean subrecord, boolean crossRecord) {
    // The short form passes null for both handlers and the section tag.
    this(schema, name, true, true, crossRecord, null, null, null);
  }

  /** Creates the QXF record type. */
  QxfRecordType(QxfSchema schema, String name, boolean saveSubfields, boolean subrecord, boolean crossRecord, String startHandler, String endHandler, String sectionTag) {
    // Only the name, the handlers and the section tag are stored. The schema and the boolean
    // arguments are not kept.
    this.name = name;
    this.endHandler = endHandler;
    this.startHandler = startHandler;
    this.sectionTag = sectionTag;
  }

  /** Compares two QxfRecordType objects for order by name. */
  public final int compareTo(Object another) {
    // Ordering ignores case, so "Split" and "SPLIT" compare as equal.
    return name.compareToIgnoreCase(((QxfRecordType)another).name);
  }

  /** Compares two QxfRecordType objects for order by name. */
  public final int compare(Object o1, Object o2) {
    // The cast throws ClassCastException if either argument is not a QxfRecordType.
    return ((QxfRecordType)o1).name.compareToIgnoreCase(((QxfRecordType)o2).name);
  }

}
