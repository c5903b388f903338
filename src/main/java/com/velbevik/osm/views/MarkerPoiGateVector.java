/*
 * Draws a gate marker as a pill-shaped rounded rectangle: a shadowed white outer shape, then a
 * fill in the marker colour inset by one pixel, then white text. Both label setters blank the text
 * and differ only in typeface, so a label appears only if setText is called later.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;

public class MarkerPoiGateVector extends MarkerVector {
	/**
	 * Reused on every draw, and reset to the view edges at the start of each one.
	 */
	private RectF roundRect = new RectF();
	
	public MarkerPoiGateVector(Context context) {
		super(context);
	}
	
	public MarkerPoiGateVector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarkerPoiGateVector(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void setMarkerLabel(int markerColor, String markerText) {
		this.markerColor = markerColor;
		this.markerText = "";
		paint.setTypeface(FontProvider.getSixthArabicFont(getContext()));
		paint.setColor(this.markerColor);
	}
	
	@Override
	protected final void drawMarker(Canvas canvas) {
		try {
			final float s;
			// Half the smaller side serves as corner radius, which makes the short ends fully
			// round. For example, an 80x40 view gives s=20, and a 20-pixel radius on a 40-pixel
			// height leaves no straight vertical edge.
			s = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2.f;
            paint.getTextBounds(markerText, 0, markerText.length(), textBounds);
            // The outer shape is inset one pixel from every edge so that the one-pixel shadow blur
            // stays inside the view.
            roundRect.right = getMeasuredWidth()-1;
            roundRect.bottom = getMeasuredHeight()-1;
            roundRect.top = 1;
            roundRect.left = 1;
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(1.f, 0.f, 0.f, Color.BLACK);
            canvas.drawRoundRect(roundRect, s, s, paint);
			paint.clearShadowLayer();
            paint.setColor(markerColor);
            // Shrinking by one more pixel on each side leaves a one-pixel white rim showing around
            // the coloured fill.
            roundRect.top += 1;
            roundRect.left += 1;
            roundRect.right -= 1;
            roundRect.bottom -= 1;
            canvas.drawRoundRect(roundRect, s, s, paint);
            paint.setColor(Color.WHITE);
            // The baseline is chosen so that the glyph bounds sit centred on y=s. With top=-10 and
            // bottom=2, y = s + 5 - 1 = s + 4.
            canvas.drawText(markerText, s, s - textBounds.top / 2.f - textBounds.bottom / 2, paint);
		} catch (Exception e) {
			// A failure is logged and the frame simply lacks the marker, rather than the exception
			// escaping the draw pass.
			AppUtils.logException(e, false);
		}
	}

	public void setSubjectMarkert(int markerColor2) {
		this.markerColor = markerColor2;
		this.markerText = "";
		paint.setTypeface(FontProvider.getSecondaryArabicFont(getContext()));
		paint.setColor(markerColor2);
	}
}
