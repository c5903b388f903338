/*
 * Wraps a single marker object for a mapsforge MapView and exposes it through the overlay
 * interface the library calls for drawing, clearing and events. Position changes arrive as Android
 * Location values. toGeoPoint turns them into a_2 points, which are handed to the marker and can
 * also recenter the map. Drawing, clearing and the position updates all lock on the overlay
 * instance, so a draw cannot run between the two marker updates in updatePosition. Overlays
 * compare equal by their integer id alone.
 */
package com.velbevik.osm.views.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;
import org.mapsforge.android.maps.MapView;

public class BaseOverlay implements org.mapsforge.android.maps.c.d {
	protected final MapView mapView;
	protected final org.mapsforge.android.maps.c.c marker;
	/**
	 * Identifier returned by c() and the only value that equals compares.
	 */
	private final int overlayId;
	
	public BaseOverlay(final MapView mapView, final Drawable defaultMarker, int overlayId){
		this.mapView = mapView;
		this.marker = new org.mapsforge.android.maps.c.c(defaultMarker);
		this.overlayId = overlayId;
	}
	
	public static a_2 toGeoPoint(final Location location){
		return new a_2(location.getLatitude(), location.getLongitude());
	}
	
	@Override
	public final int b(){
		// Fixed value returned to the overlay framework; final, so subclasses cannot change it.
		return Integer.MAX_VALUE - 2;
	}

	@Override
	public synchronized void a(final BoundingBox boundingBox,
			final byte zoomLevel, final Canvas canvas) {
		// Nothing is drawn while the marker or its b() result is null.
		if(marker == null || marker.b() == null)
			return;
		
		double latitude = org.mapsforge.a.b.b.g(boundingBox.minLongitude, zoomLevel);
		double longitude = org.mapsforge.a.b.b.a(boundingBox.maxLatitude, zoomLevel);
		org.mapsforge.a.a.c canvasPosition = new org.mapsforge.a.a.c(latitude, longitude);
		marker.a(zoomLevel, canvas, canvasPosition);
	}
	
	@Override
	public synchronized void a() {
		if(marker == null) return;
		marker.a((a_2)null);
		marker.b((Drawable) null);
	}

	@Override
	public final boolean a(MapView view) {
		// Both event handlers are final and return false, so subclasses cannot react to these
		// events.
		return false;
	}

	@Override
	public final boolean a(MotionEvent e, MapView view) {
		return false;
	}

	@Override
	public final int c() {
		return overlayId;
	}
	
	public final void moveTo(Location newPosition) {
		// A null location is ignored rather than clearing the marker; clearPosition does the
		// clearing.
		if(newPosition == null) return;
		synchronized (this) {
			final a_2 geoPoint = toGeoPoint(newPosition);
			marker.a(geoPoint);
			// Unlike updatePosition, this always moves the map view's position to the new point.
			mapView.getMapViewPosition().a(geoPoint);
		}
	}
	
	/**
	 * newPosition must be non-null, because toGeoPoint dereferences it. updateOverlay is not read
	 * here; TextOverlay's override uses it.
	 */
	public void updatePosition(Location newPosition, Drawable drawable, boolean updateMap, boolean updateOverlay){
		synchronized (this) {
			final a_2 geoPoint = toGeoPoint(newPosition);
			marker.a(geoPoint);
			marker.b(drawable);
			
			if(updateMap) mapView.getMapViewPosition().a(geoPoint);
		}
	}
	
	/**
	 * Removes the marker from the map (its drawable is kept); nothing is drawn until a new
	 * position is set.
	 */
	public void clearPosition() {
		if(marker == null) return;
		synchronized (this) {
			marker.a((a_2) null);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// Any overlay of the interface type with the same id is equal, even when it is another
		// class.
		return (o != null && (o instanceof org.mapsforge.android.maps.c.d) &&
				this.overlayId == ((org.mapsforge.android.maps.c.d)o).c());
	}
}
