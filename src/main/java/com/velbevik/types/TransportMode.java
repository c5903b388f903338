/*
 * Two plain constants whose names are their stored form.
 */
package com.velbevik.types;

/**
 * Travel mode of a route instruction. Stored by name in TripDatabase (T_INSTRUCTION) and read
 * back with valueOf. Anything but WALK is a public-transport (metro) leg.
 */
public enum TransportMode {
	WALK,
	METRO
}
