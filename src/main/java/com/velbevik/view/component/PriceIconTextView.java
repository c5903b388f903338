/*
 * Text view that shows a price level of up to 3 as icon-font characters, with the first part in an
 * "on" color and the rest in an "off" color. Its own text is a fixed three-character string drawn
 * transparent, which sizes the view. onDraw paints onText and offText with dollarPaint, and
 * setRating rebuilds those two strings and triggers a redraw.
 */
package com.velbevik.view.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;

/**
 * custom dollar pictograms
 */
public class PriceIconTextView extends AppCompatTextView {

	private Paint dollarPaint;
	private int onColor;
	private int offColor;
	private float rating;
	private Rect textBounds = new Rect();
	private String onText = "";
	private String offText = "";

	/**
	 * init reads this flag during construction, when it still holds its default true.
	 */
	private boolean whiteMode = true;

	public PriceIconTextView(Context context) {
		super(context);
		init();
	}

	public PriceIconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PriceIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("SetTextI18n")
	private void init() {
		// The fixed text only gives the view its measured size; setTextColor below makes it
		// invisible.
		setText("jjj");
		Typeface font = FontProvider.getMtripFont(getContext());
		setTypeface(font);
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.TRANSPARENT);
		setWillNotDraw(false);

		if (isInEditMode()) {
			setBackgroundColor(Color.RED);
			return;
		}
		this.dollarPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		dollarPaint.setTextSize(getTextSize());
		dollarPaint.setTypeface(font);
		this.onColor = AppUtils.getColor(this.getContext(),
				whiteMode ? R.color.pref_color_dollar_on_white_mode_draw : R.color.pref_color_dollar_on_draw);
		this.offColor = AppUtils.getColor(this.getContext(),
				whiteMode ? R.color.pref_color_dollar_off_white_mode_draw : R.color.pref_color_dollar_off_draw);
		dollarPaint.setColor(this.onColor);
		dollarPaint.setTextAlign(Align.LEFT);
	}

	@Override
	public void setBackgroundColor(int color) {
		// Any requested color is replaced by transparent, so the view never shows a background
		// fill.
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// draw background
		canvas.drawColor(Color.TRANSPARENT);
		// In the layout preview dollarPaint stays null because init returns before creating it.
		if (dollarPaint == null || onText == null)
			return;

		// The baseline centers the glyphs vertically and is truncated to a whole pixel.
		final float baselineTextY = (int) (canvas.getHeight() / 2 - (this.dollarPaint.descent() + this.dollarPaint.ascent()) / 2);
		if (isInEditMode()) {
			canvas.drawText("jjj", 1, baselineTextY, dollarPaint);
			return;
		}
		// The stored rating is capped at 3; ratings below 1 draw nothing.
		if (rating > 3)
			rating = 3.0f;
		if (rating >= 1) {
			// draw the filled dollars
			textBounds.setEmpty();
			dollarPaint.getTextBounds(onText, 0, onText.length(), textBounds);
			final float onWidth = dollarPaint.measureText(onText);
			dollarPaint.setColor(onColor);
			canvas.drawText(onText, 0, baselineTextY, dollarPaint);
			// draw the remaining dollars
			dollarPaint.setColor(offColor);
			// offText starts at onText's advance width, so the two strings sit edge to edge.
			canvas.drawText(offText, onWidth, baselineTextY, dollarPaint);
		}
	}

	public final void setRating(float rating, boolean whiteMode) {
		this.whiteMode = whiteMode;
		// The strings are rebuilt only when the value changes. For 1.5, indices 0 and 1 pass
		// i<1.5, giving two on characters and one off character, so fractions round up. Rating 0
		// gives three off characters, which onDraw still skips.
		if (this.rating != rating) {
			this.rating = rating;
			onText = "";
			offText = "";
			int i = 0;
			for (i = 0; i < this.rating && i < 3; ++i) {
				onText += "j";
			}
			for (; i < 3; ++i) {
				offText += "j";
			}
			setText("jjj");
			invalidate();
		}
	}

}
