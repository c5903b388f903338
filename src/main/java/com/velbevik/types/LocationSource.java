package com.velbevik.types;

/**
 * Why the locate-on-map screen was opened. Travels by name in the "MODE_KEY" extra
 * (LocateOnMapActivity reads it back with valueOf).
 */
public enum LocationSource {
	/**
	 * Plain constants passed by name, so renaming one breaks the valueOf lookup on the receiving
	 * side.
	 */
	ADD_A_PLACE,
	MODIFY_A_PLACE,
	LOCATION_ON_PICTURE,
	FOR_ROUTAGE_TRIP,
	FOR_ROUTAGE_POI_DETAIL
}
