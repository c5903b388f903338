/*
 * Stand-in for the mapsforge class org.mapsforge.android.maps.overlay.OverlayItem of the old
 * mapsforge build the app bundles (the map renderer is not published). The app names the overlay
 * item both by this name and by the obfuscated org.mapsforge.android.maps.c.f, which extends this
 * class and holds the item's state.
 */
package org.mapsforge.android.maps.overlay;

public abstract class OverlayItem {
}
