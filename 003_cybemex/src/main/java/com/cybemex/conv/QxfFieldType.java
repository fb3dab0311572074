package com.cybemex.conv;

/**
 * QxfFieldType - atributes of a QXF field.
 *
 */
public final class QxfFieldType {

  /** Name of the QXF field. */
  String name;
  /** Class to which the value of the field may be converted. */
  Class valueType;

  /** Current value of the field. */
  Object value;

  /** Indicates if the value was saved. */
  boolean saved;

  /** Creates the QXF field. */
  public QxfFieldType(QxfSchema schema, String name, Class valueType) {
    // Fields made this way start with saved set to false.
    this(schema, name, valueType, false);
  }

  /** Creates the QXF field. */
  public QxfFieldType(QxfSchema schema, String name, Class valueType, boolean saved) {
    this.name = name;
    this.valueType = valueType;
    // value is not set here and stays null until a value is assigned.
    this.saved = saved;
  }

}
