/*
 * Six plain constants with no fields or methods; only their names carry meaning.
 */
package com.velbevik.types;

/**
 * What the guide browser (list and map) was opened for. The name is part of several settings
 * keys (see GuideBrowserMapActivity), so constants must not be renamed.
 */
public enum GuideType {
	GUIDE,
	ACCOMODATION,
	ACCOMODATION_GENIUS,
	ADD_TO_MY_TRIP,
	ADD_TO_MY_TRIP_FROM_FAVORITE,
	FAVORITE_LIST
}
