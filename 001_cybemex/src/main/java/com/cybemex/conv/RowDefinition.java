/*
 * Holds the horizontal limits of the date, description and currency positions of a row layout; the
 * values are set once in the constructor and reported by toString.
 */
package com.cybemex.conv;

final class RowDefinition {
	float currMax;
	private float descMin;
	float descMax;
	float dateMax;
	float dateMin;

	public RowDefinition(PageBuilder parent, float dateMin, float dateMax, float descMin, float descMax, float currMax) {
		super();
		this.dateMin = dateMin;
		this.dateMax = dateMax;
		this.descMin = descMin;
		this.descMax = descMax;
		this.currMax = currMax;
	}

	@Override
	public String toString() {
		return "RowDef - Datemin: " + dateMin + ", Desc: " + descMin + " - " + descMax + ", Currmax: " + currMax;
	}
}
