package com.cybemex.conv;

public final class ElementInfo 
{
  Class  valueType;
  /**
   * The value starts null. valueType is String, Double, Integer or QDate in ElementTables.
   */
  Object  value;

  public ElementInfo(ElementTables i, String name, Class valueType)
  {
    super();
   
    this.valueType = valueType;
    }
  }
