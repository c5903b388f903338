/*
 * Selected-state marker: a disc in the marker colour, covered by a white disc one pixel smaller,
 * with the glyph drawn in the marker colour. Its text size comes from a different dimension than
 * the base class uses.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class MarkerSelectedVector extends MarkerVector {
	public MarkerSelectedVector(Context context) {
		super(context);
	}

	public MarkerSelectedVector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarkerSelectedVector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected final void initPaint() {
		// The base setup runs first because it also sets a text size, which the next line must
		// overwrite.
		super.initPaint();
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.view_marker_text_size));
	}
	
	@Override
	protected final void drawMarker(Canvas canvas) {
		try {
			float r;
			r = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2.f;
			paint.setColor(markerColor);
			canvas.drawCircle(r, r, r, paint);
			paint.setColor(Color.WHITE);
			// The white disc is one pixel smaller, so a one-pixel coloured ring remains. For
			// example, a 48x48 view gives r=24, with the outer circle at radius 24 and the inner
			// at 23.
			canvas.drawCircle(r, r, r - 1, paint);
			paint.setColor(markerColor);
			// While markerText is still null, length() throws and the catch below logs it.
			paint.getTextBounds(markerText, 0, markerText.length(), textBounds);
			canvas.drawText(markerText, r, r-textBounds.top/2.f-textBounds.bottom/2, paint);
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}
}
