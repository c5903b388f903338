/*
 * Draws a filled downward arrow in dark grey, scaled to the view and rebuilt from the measured
 * size on every draw. The shaft covers the middle third of the width in the upper half, and a
 * triangular head spans the full width in the lower half.
 */
package com.velbevik.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class UserRoutingMarkerVector extends View {
	final Paint paint = new Paint();
	final Path path = new Path();

	public UserRoutingMarkerVector(Context context) {
		super(context);
		initPaint();
	}

	public UserRoutingMarkerVector(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public UserRoutingMarkerVector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(AppUtils.dpToPx(5, getResources().getDisplayMetrics()));
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(AppUtils.getColor(getContext(), R.color.darkGreyColor));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int h, w;
		try {
			w = getMeasuredWidth();
			h = getMeasuredHeight();
			path.reset();
			// Traced for 90x60: the shaft runs from x 30 to 60 and y 0 to 30, and the head runs
			// from (0,30) and (90,30) down to the tip at (45,60). Integer division truncates sizes
			// that are not multiples of 3 or 2.
			path.moveTo(w / 3 - 0, 0);
			path.lineTo(w - w / 3, 0);
			path.lineTo(w - w / 3, h - h / 2);
			path.lineTo(w + 0, h - h / 2);
			path.lineTo(w / 2, h + 0);
			path.lineTo(0, h - h / 2);
			path.lineTo(w / 3 -0, h - h / 2);
			path.lineTo(w / 3 - 0, 0);
			canvas.drawPath(path, paint);
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		super.onDraw(canvas);
	}
}
