package com.cybemex.conv;

import java.util.Comparator;

/**
 * Instances are ordered by name ignoring case, both as Comparable and as Comparator. Two names
 * that differ only in case compare as 0. Comparing against anything that is not an AggregateInfo
 * throws ClassCastException.
 */
public final class AggregateInfo implements Comparable, Comparator
{
  AggregateInfo(ElementTables elementtables, String name, boolean first, boolean end, boolean inv)
  {
	this(elementtables, name, first, end, inv, null, null, null);
  }

  // The last three arguments name the init method, the create method and the category
  AggregateInfo(ElementTables elementtables, String name, boolean first, boolean end, boolean inv, String init_method, String create_method, String category)
  {
	this.name = name;
	endMethod = create_method;
	startMethod = init_method;
	endArgument = category;
	// Every entry starts disabled; nothing in this class sets active to true.
	active = false;
  }

	@Override
	public final int compareTo(Object o)
	{
	  return name.compareToIgnoreCase(((AggregateInfo) o).name);
	}

	@Override
	public final int compare(Object o, Object o1)
	{
	  return ((AggregateInfo) o).name.compareToIgnoreCase(((AggregateInfo) o1).name);
	}

  String startMethod;
  String endMethod;
  String endArgument;
  boolean active;
  private String name;


}
