/*
 * Lists the trip-day periods, each with a fixed id, hour slot, grouping flag and cap, and looks a
 * period up by id through fromId.
 */
package com.velbevik.types;

/**
 * Period of a trip day (ZVISIT.ZPERIODTYPE / ZPERIODTYPE.ZIDMTRIP). id is the period type id,
 * fromHour/toHour the slot that opening hours are checked against (Poi.isAvailableAt), grouped
 * marks the periods the itinerary planner spreads the visits of a whole day over
 * (DayRoute.groupByType), limit caps the visits of a period (-1: no cap).
 * DAY (7) is the whole-day entry of a day (see the ZHASVISIT query in AppConstants); ALL is the
 * planner's "whole day, all periods" and matches no stored period.
 */
public enum PlaceCategory {
	/**
	 * ALL and DAY share the 9 to 19 slot; they differ only in their id, and only DAY's id can
	 * appear in stored rows.
	 */
	ALL(0, 9, 19, false, -1),
	MORNING(1, 9, 12, true, -1),
	AFTERNOON(2, 14, 19, true, -1),
	DAY(7, 9, 19, false, -1),
	/**
	 * The evening slot from 19 to 23; like ALL and DAY it is not grouped.
	 */
	ACCOMMODATION(8, 19, 23, false, -1);

	public final int id;
	public final int fromHour;
	public final int toHour;
	public final boolean grouped;
	/**
	 * Every constant passes -1, so no period caps its visits.
	 */
	public final int limit;

	PlaceCategory(int id, int fromHour, int toHour, boolean grouped, int limit) {
		this.id = id;
		this.fromHour = fromHour;
		this.toHour = toHour;
		this.grouped = grouped;
		this.limit = limit;
	}

	/**
	 * The period with the given id, or null when no period has it (callers then treat the POI as
	 * available).
	 */
	public static PlaceCategory fromId(int id) {
		// A linear search over the five constants, so fromId(2) gives AFTERNOON and fromId(3)
		// gives null.
		for (PlaceCategory category : values()) {
			if (category.id == id) {
				return category;
			}
		}
		return null;
	}
}
