/*
 * Pairs each recurrence with its stored text, and fromValue maps a stored text back by a linear
 * search over the constants.
 */
package com.velbevik.types;

/**
 * How an opening-hours rule recurs. The value is the text stored in ZOPERATIONHOURS.ZRANGETYPE
 * ('all_year', 'for_period', 'on_date'; see OperationHour.loadHours).
 */
public enum DayRecurrence {
	ALL_YEAR("all_year"),
	FOR_PERIOD("for_period"),
	ON_DATE("on_date");

	public final String value;

	DayRecurrence(String value) {
		this.value = value;
	}

	/**
	 * The recurrence stored as the given text (case ignored), or null for an unknown text.
	 */
	public static DayRecurrence fromValue(String value) {
		if (value == null) {
			return null;
		}
		for (DayRecurrence recurrence : values()) {
			// Only the input is trimmed before the case-blind compare, so " All_Year " matches
			// ALL_YEAR while "allyear" gives null.
			if (recurrence.value.equalsIgnoreCase(value.trim())) {
				return recurrence;
			}
		}
		return null;
	}
}
