/*
 * Subclass of MarkerVector whose label setters always store an empty string instead of the given
 * text, so the inherited drawMarker paints only the shadowed coloured circle. Both setters switch
 * the shared Paint to the same typeface.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontProvider;

public class MarkerItineraryVector extends MarkerVector {
	public MarkerItineraryVector(Context context) {
		super(context);
	}
	
	public MarkerItineraryVector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarkerItineraryVector(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void setMarkerLabel(int markerColor, String markerText) {
		this.markerColor = markerColor;
		this.markerText = "";
		
		paint.setTypeface(FontProvider.getSecondaryArabicFont(getContext()));
		paint.setColor(this.markerColor);
	}
	
	public void setSubjectMarkert(int markerColor2) {
		this.markerColor = markerColor2;
		this.markerText = "";
		
		paint.setTypeface(FontProvider.getSecondaryArabicFont(getContext()));
		paint.setColor(markerColor2);
	}
}
