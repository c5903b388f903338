/*
 * One instance, created on first use. Both fields start null, so readers must expect no location
 * until a screen stores one, and a stored fix stays until it is replaced.
 */
package com.velbevik.settings;

import android.location.Location;

/**
 * Latest location fixes shared between list fragments: location is the last fix seen by the POI
 * lists, lastLocation the last one stored by the nearby screen.
 */
public final class LocationHolder {

	private static LocationHolder instance;

	public Location location;

	public Location lastLocation;

	private LocationHolder() {
	}

	public static LocationHolder getInstance() {
		if (instance == null) {
			instance = new LocationHolder();
		}
		return instance;
	}
}
