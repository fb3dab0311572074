package com.cybemex.conv;

public final class ElementInfo 
{
  Class  type;
  /**
   * The value starts null. type is String, Double, Integer or QDate in ElementTables.
   */
  Object  value;

  public ElementInfo(ElementTables i, String name, Class valueType)
  {
    super();
   
    this.type = valueType;
    }
  }
