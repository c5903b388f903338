/*
 * Draws a marker like BaseOverlay and writes a text label over the marker's drawable; subclasses
 * supply the label through getLabel. Each instance uses overlay id 7 and starts with no marker
 * drawable, so nothing appears until updatePosition supplies a position and a drawable. setItem
 * stores the item the label is built from and clears the marker under the same lock, so a new item
 * is not drawn at the old item's place. The paint is white, anti-aliased, fake-bold text; a
 * subclass may change its size through getTextSize.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.velbevik.osm.airport.BoundingBox;

import org.mapsforge.a.a.a_2;
import org.mapsforge.android.maps.MapView;

public abstract class TextOverlay<T> extends BaseOverlay {
	/**
	 * Reused on every draw to measure the label; the draw method is synchronized, so two draws
	 * never share it at once.
	 */
	final Rect textBounds = new Rect();
	private Paint textPaint = new Paint();
	/**
	 * Holds the value given to setItem, for subclasses to build the label from.
	 */
	protected T item;
	
	public TextOverlay(final Context context, final MapView mapView){
		// A null drawable is passed, so the marker starts without one.
		super(mapView, null, 7);
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(getTextSize(context));
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
	}

	@Override
	public final synchronized void a(final BoundingBox boundingBox,
			final byte zoomLevel, final Canvas canvas) {
		// Both the position and the drawable are checked, since the drawable is dereferenced
		// below and a position may be set without one.
		if(marker == null) return;
		
		final a_2 geoPoint = marker.b();
		if(geoPoint == null) return;
		if(marker.a() == null) return;
		
		double latitude = org.mapsforge.a.b.b.g(boundingBox.minLongitude, zoomLevel);
		double longitude = org.mapsforge.a.b.b.a(boundingBox.maxLatitude, zoomLevel);
		org.mapsforge.a.a.c canvasPosition = new org.mapsforge.a.a.c(latitude, longitude);
		marker.a(zoomLevel, canvas, canvasPosition);
		
		// draw the label centered on the marker
		String label = getLabel();
		textPaint.getTextBounds(label, 0, label.length(), textBounds);
		
		Drawable drawable = marker.a();
		final int width = drawable.getIntrinsicWidth();
		final int height = drawable.getIntrinsicHeight();
		
		// The marker's coordinates go through the same b.g and b.a calls as the canvas position,
		// and that position is then subtracted.
		final int markerX = (int)(org.mapsforge.a.b.b.g(geoPoint.getLongitude(), zoomLevel) - canvasPosition.a);
		final int markerY = (int)(org.mapsforge.a.b.b.a(geoPoint.getLatitude(), zoomLevel) - canvasPosition.b);
		final Rect bounds = drawable.copyBounds();
		
		int shiftX = bounds.left + markerX;
		int shiftY = bounds.top + markerY;
		// Centres the text on the drawable using half of textBounds.right and half the text
		// height. Example: bounds left/top (-16,-32), marker at (100,200), a 32x32 drawable, text
		// right 40 and height 12 give x = 84+16-20 = 80 and y = 168+16+6 = 190.
		canvas.drawText(label, shiftX + width/2 - textBounds.right/2, shiftY + height/2 + textBounds.height()/2, textPaint);
	}
	
	@Override
	public final void a() {
		super.a();
		// setItem clears the marker again and drops the item, so both are empty afterwards.
		setItem(null);
	}
	
	@Override
	public final void updatePosition(Location newPosition, Drawable drawable, boolean updateMap, boolean updateOverlay){
		// updateMap is ignored in this override, so the map view's position is never moved.
		synchronized (this) {
			final a_2 geoPoint = toGeoPoint(newPosition);
			marker.a(geoPoint);
			marker.b(drawable);
		}
		// Called after the lock above is released, so the marker update has finished first.
		if(updateOverlay){
			mapView.getOverlayController().l();
		}
	}
	
	public final synchronized void setItem(final T item) {
		this.item = item;
		if(marker != null) {
			marker.a((a_2)null);
			marker.b((Drawable) null);
		}
	}
	
	public abstract String getLabel();
	
	/**
	 * Defaults to 20; subclasses may override it and use the context to choose a size.
	 */
	protected float getTextSize(final Context context) {
		return 20;
	}
}
