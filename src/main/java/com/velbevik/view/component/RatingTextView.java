/*
 * Text view that draws a 0-5 star rating in an icon font, with whole, partial and empty stars in
 * two colors. As in the price view, its own text is kept transparent to size the view. onDraw
 * paints filledStars in the on color, then emptyStars in the off color right after it. setRating
 * builds those strings, and drawEnabled can turn the custom drawing off.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;

/**
 * custom stars pictograms
 */
public class RatingTextView extends AppCompatTextView {

	private Paint starPaint;
	private String filledStars = "";
	private String emptyStars = "";
	private int starOnColor;
	private int starOffColor;
	/**
	 * The starting value -1 makes the first setRating with any other value rebuild the strings.
	 */
	private float rating = -1f;
	public boolean drawEnabled=true;

	public RatingTextView(Context context) {
		super(context);
		init();
	}

	public RatingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RatingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setText("aaaaa");
		Typeface font = FontProvider.getMtripFont(getContext());
		setTypeface(font);
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.TRANSPARENT);
		setWillNotDraw(false);

		if (isInEditMode()) {
			setBackgroundColor(Color.RED);
			return;
		}

		this.starPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		starPaint.setAntiAlias(true);
		starPaint.setTextSize(getTextSize());
		starPaint.setTypeface(font);
		this.starOnColor = AppUtils.getColor(this.getContext(), R.color.pref_color_stars_on);
		this.starOffColor = AppUtils.getColor(this.getContext(), R.color.pref_color_stars_off);
		starPaint.setColor(this.starOnColor);
		starPaint.setTextAlign(Align.LEFT);
	}

	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With drawing disabled, only the transparent superclass text is drawn.
		if(!drawEnabled)
			return;

		// draw background
		canvas.drawColor(Color.TRANSPARENT);
		if (starPaint == null || filledStars == null){
			return;
		}
		// The baseline centers glyphs in the measured height, halved by a shift.
		final float baselineTextY = (int) ((getMeasuredHeight() >> 1) - (this.starPaint.descent() + this.starPaint.ascent()) / 2);
		if (isInEditMode()) {
			canvas.drawText("aaa", 1, baselineTextY, starPaint);
			return;
		}
		
		final float onWidth = starPaint.measureText(filledStars);
		starPaint.setColor(starOnColor);

		canvas.drawText(filledStars, 0, baselineTextY, starPaint);

		// fill in back star
		starPaint.setColor(starOffColor);
		// Empty stars start at the filled string's width so the two parts join.
		canvas.drawText(emptyStars, onWidth, baselineTextY, starPaint);
	}

	public final void setRating(float rating) {
		if (this.rating != rating) {
			this.rating = rating;
			// The rating is clamped to 0-5 after the change check, e.g. 7 becomes 5 and -2 becomes
			// 0.
			if (this.rating > 5)
				this.rating = 5;
			if (this.rating < 0)
				this.rating = 0;
			this.filledStars = "";
			this.emptyStars = "";
			int i = 0;
			for (i = 0; i < (int) this.rating; ++i) {
				this.filledStars += "6";
			}
			// Trace for 3.5: three whole characters leave i=3, the 0.5 fraction adds one character
			// to each string and makes i=4, and the final loop adds one more empty character. The
			// result is four filled and two empty characters; a whole 4 gives four and one.
			float subRating = this.rating - i;
			if (subRating > 0 && subRating < 1) {
				filledStars += "P";
				emptyStars += "a";
				++i;
			}
			if (i < 5) {
				for (; i < 5; ++i) {
					emptyStars += "6";
				}
			}
			// The text is replaced with the drawn characters so the measured width follows the
			// rating.
			setText(String.format("%s%s", filledStars, emptyStars));
			invalidate();
		}

		// The view is made visible on every call, even when the rating is unchanged.
		setVisibility(VISIBLE);
	}

	

}
