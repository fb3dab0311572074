/*
 * Pairs one gap value with its sample count; both comparisons return the other's frequency minus
 * this one's, so sorting puts higher counts first, e.g. 5 before 2.
 */
package com.cybemex.conv;

import java.util.Comparator;

final class DyFrequency implements Comparable, Comparator {
	
	int dy, frequency;
	
	DyFrequency(CellAligner ca, int dy, int freq) {
		this.dy = dy;
		frequency = freq;
	}
	
	public String toString() {
		return "DY " + dy + ", frequency " + frequency;
	}

	public int compare(Object o1, Object o2) {
		return ((DyFrequency) o2).frequency - ((DyFrequency) o1).frequency;
	}
	
	public int compareTo(Object o) {
		return ((DyFrequency) o ).frequency - frequency;
	}
}
