/*
 * Two plain constants that name the calling screen.
 */
package com.velbevik.types;

/**
 * Screen the routing dialogs were opened from; passed by name in fragment arguments.
 */
public enum ViewMode {
	POI_DETAIL,
	TRIP
}
