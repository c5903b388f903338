/*
 * Navigation modes, each with an integer code; the codes are not contiguous, so 2, 3 and 5 map to
 * no mode.
 */
package com.velbevik.types;

public enum NavigationMode {

	EXPLORATION(0),
	ROUTAGE(1),
	STREETS(4),
	LOCATE_POI(6),
	LOCATE_POI_PICTURE(7),
	LOCATE_POI_PICTURE_EXPLORATION(8),
	TRIP_JOURNAL(9),
	LOCATE_POI_TRIP_JOURNAL(10),
	LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_PLACE(11),
	LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME(12);
	
	public int code;
	
	NavigationMode(int code) {
		this.code = code;
	}
	
	/**
	 * Searches the modes in order by code; an unmatched code such as 5 falls back to EXPLORATION.
	 */
	public static NavigationMode fromCode(int code){
		for(NavigationMode navigationMode : values()){
			if(navigationMode.code == code){
				return navigationMode;
			}
		}
		return EXPLORATION;
	}
}
