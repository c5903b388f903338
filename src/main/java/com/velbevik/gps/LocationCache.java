/*
 * Holds one process-wide last known location and hands it out only while it is recent.
 */
package com.velbevik.gps;

import android.location.Location;

public final class LocationCache {
	private static LocationCache instance = new LocationCache();
	private Location lastLocation;

	// constructor
	private LocationCache() {

	}

	public static LocationCache getInstance() {
		return instance;
	}

	/**
	 * 
	 * Get fresh location.
	 * 
	 * @return Location.
	 */
	public final Location getFreshLocation() {
		// A fix counts as fresh when its timestamp is positive and less than 500000 ms (about 8.3
		// minutes) old; otherwise null is returned.
		if (lastLocation != null && lastLocation.getTime() > 0) {
			long passedTime = System.currentTimeMillis() - lastLocation.getTime();
			if (passedTime < 500000L) {
				return lastLocation;
			}
		}
		return null;
	}

	/**
	 * 
	 * Set the last location.
	 * 
	 * @param lastLocation
	 *            - Location
	 */
	public final void setLastLocation(Location lastLocation) {
		// Null is ignored, so a stored location can be replaced but never cleared.
		if (lastLocation == null) {
			return;
		}

		this.lastLocation = lastLocation;
	}

}
