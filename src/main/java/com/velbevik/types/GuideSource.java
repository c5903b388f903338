/*
 * Plain constants; because they travel by name, renaming one makes valueOf fail on names that are
 * still in transit.
 */
package com.velbevik.types;

/**
 * Screen a post card or POI detail was opened from. Travels by name in the "MODE_KEY" extra
 * (PostCardFragment reads it back with valueOf).
 */
public enum GuideSource {
	GUIDE_BROWSER,
	GUIDE_BROWSER_ACCO,
	GUIDE_BROWSER_ADD_TO_MY_TRIP,
	GUIDE_BROWSER_ADD_TO_MY_TRIP_FROM_FAVORITE,
	MORE_PICTURE
}
