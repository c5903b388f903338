/*
 * Image view that draws a map marker over its image: after the image, drawMarker paints a shadowed
 * circle in the marker colour with a white glyph centred in it. Every setter writes into one
 * shared Paint, and subclasses change the look by overriding initPaint, setMarkerLabel or
 * drawMarker. The constructors call initPaint, so an override runs before the subclass's own
 * fields are initialised and must use only the fields declared here.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;

public class MarkerVector extends android.support.v7.widget.AppCompatImageView {
	/**
	 * Shared by every setter and draw step; each draw step sets its colour again because the
	 * previous step leaves the Paint changed.
	 */
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Path path = new Path();
	final Rect textBounds = new Rect();

	final RectF rect = new RectF();
	/**
	 * Translucent black circle drawn first, together with the shadow layer.
	 */
	static final int shadowColor = Color.parseColor("#b2000000");
	protected int markerColor;
	protected String markerText;

	protected Rect bounds = null;

	public MarkerVector(Context context) {
		super(context);
		initPaint();
	}

	public MarkerVector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public MarkerVector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	protected void initPaint() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);  // important for shadow layer

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(AppUtils.dpToPx(6, getResources().getDisplayMetrics()));
		paint.setAntiAlias(true);
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.view_marker_text_size_new));
		path.setFillType(Path.FillType.EVEN_ODD);
		paint.setTextAlign(Paint.Align.CENTER);

		// In the layout editor no caller sets a label, so a blue marker with a sample glyph is
		// shown; this goes through any setMarkerLabel override.
		if (isInEditMode()) {
			setMarkerLabel(Color.BLUE, "\uE600");
		}
	}

	public void setMarkerLabel(int markerColor, String markerText) {
		this.markerColor = markerColor;
		this.markerText = markerText;

		paint.setTypeface(FontProvider.getMtripSubjectsFont(getContext()));
		paint.setColor(this.markerColor);
		invalidate();
	}

	/**
	 * Does not invalidate; the new size is used on the next draw.
	 */
	public void setTextSize(float textSize) {
		paint.setTextSize(textSize);
	}

	public void setMarkerColor(int initialMarkerColor) {
		this.markerColor = initialMarkerColor;
		paint.setColor(this.markerColor);
		invalidate();
	}

	public void setTypeFace(Typeface typeFace) {
		paint.setTypeface(typeFace);
		invalidate();
	}

	public void setText(String text) {
		this.markerText = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawMarker(canvas);
	}

	protected void drawMarker(Canvas canvas) {
		try {
			float r;
			// Circles use r - 2, which leaves room for the shadow inside the view. For example, a
			// 40x40 view gives r=20 and a circle radius of 18.
			r = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2.f;
			paint.setColor(shadowColor);
			paint.setShadowLayer(1.f, 0.f, 0.f, Color.BLACK);
			canvas.drawCircle(r, r, r - 2, paint);
			// The shadow is cleared before the second circle, so only the first pass casts a
			// shadow; the coloured circle then covers its inner area.
			paint.clearShadowLayer();
			paint.setColor(markerColor);
			canvas.drawCircle(r, r, r - 2, paint);
            paint.setColor(Color.WHITE);
            // markerText is null until setMarkerLabel or setText runs; length() then throws, and
            // the catch logs it with no glyph drawn.
            paint.getTextBounds(markerText, 0, markerText.length(), textBounds);
			canvas.drawText(markerText, r, r - textBounds.top / 2.f - textBounds.bottom / 2, paint);
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}
}
