/*
 * Three constants, each carrying in value the int that compareTo-style results are checked
 * against.
 */
package com.velbevik.types;

/**
 * Result of an ordering comparison, with the values the code compares against
 * Date.compareTo / Comparator results: ascending (left before right) is -1, same is 0,
 * descending is 1.
 */
public enum ComparisonResult {
	NSOrderedAscending(-1),
	NSOrderedSame(0),
	NSOrderedDescending(1);

	public final int value;

	ComparisonResult(int value) {
		this.value = value;
	}
}
