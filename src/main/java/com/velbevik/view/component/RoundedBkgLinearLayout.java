/*
 * LinearLayout with two background modes chosen by useSimpleBackground: a plain color background,
 * or a filled circle drawn in onDraw with the layout measured square. The flag starts true and
 * nothing in this class assigns it again, so the plain-color path is the one taken. The circle
 * path keeps the real background transparent and sends setBackgroundColor colors into circlePaint
 * instead.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class RoundedBkgLinearLayout extends LinearLayout {

	private Paint circlePaint;
	private boolean useSimpleBackground = true;

	public RoundedBkgLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedBkgLinearLayout(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Layouts skip onDraw by default; this enables it so the circle can be painted.
		this.setWillNotDraw(false);
		if (useSimpleBackground) {
			if (!isInEditMode())
				setBackgroundColor(AppUtils.getColor(getContext(), R.color.compass_circle_color));
			else
				setBackgroundColor(Color.BLUE);
		} else {
			circlePaint = new Paint();
			if (!isInEditMode())
				circlePaint.setColor(AppUtils.getColor(getContext(), R.color.compass_circle_color));
			else
				setBackgroundColor(Color.BLUE);

			circlePaint.setAntiAlias(true);
			if (isInEditMode())
				return;
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		if(useSimpleBackground){
			super.setBackgroundColor(color);
			return;
		}
		// The null check covers calls made before init creates circlePaint.
		if (circlePaint != null)
			circlePaint.setColor(color);
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (!useSimpleBackground) {
			// Draw the background.
			final int centerX = getMeasuredWidth() / 2;
			final int centerY = getMeasuredHeight() / 2;
			// The circle fits the smaller half-dimension, e.g. 120x80 gives center (60,40) and
			// radius 40. It is drawn before super.onDraw, so content paints over it.
			canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), circlePaint);
		}
		super.onDraw(canvas);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(useSimpleBackground)
			return;

		// In circle mode the larger measured side is used for both, so the circle is centered in a
		// square view.
		int mValue = Math.max(getMeasuredHeight(), getMeasuredWidth());
		setMeasuredDimension(mValue, mValue);
	}

}
