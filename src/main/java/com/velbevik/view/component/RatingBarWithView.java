/*
 * Horizontal layout of star toggle buttons used as a rating input. After inflation, each
 * StarsRatingBarWithToggleButton child gets this layout as its click listener. A click lights the
 * clicked star and all stars before it, dims the rest, and stores the clicked index as the rating.
 * setRating lights stars up to a given index, and getRatingPosition returns the stored value.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class RatingBarWithView extends LinearLayout implements View.OnClickListener {

	/**
	 * -1 means no rating; otherwise this is the zero-based index of the last lit star.
	 */
	private float rating = -1f;
	private int colorOn;
	private int colorOff;
	public RatingBarWithView(Context context) {
		super(context);
		if (!isInEditMode()){
			this.colorOn = AppUtils.getColor(this.getContext(), R.color.pref_color_stars_on);
			this.colorOff = AppUtils.getColor(this.getContext(), R.color.pref_color_stars_off);
		}else{
			this.colorOn = Color.BLUE;
			this.colorOff = Color.YELLOW;
		}
	}

	public RatingBarWithView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()){
			this.colorOn = AppUtils.getColor(this.getContext(), R.color.pref_color_stars_on);
			this.colorOff = AppUtils.getColor(this.getContext(), R.color.pref_color_stars_off);
		}else{
			this.colorOn = Color.BLUE;
			this.colorOff = Color.YELLOW;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final int childs = getChildCount();
		for (int i = 0; i < childs; ++i) {
			final View child = getChildAt(i);
			// Only star children get the listener; other children are left alone.
			if (child instanceof StarsRatingBarWithToggleButton) {
				StarsRatingBarWithToggleButton star = (StarsRatingBarWithToggleButton) child;
				star.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof StarsRatingBarWithToggleButton) {
			final int childs = getChildCount();
			// Stars are matched by view id, so the first child whose id equals the clicked view's
			// ends the lighting loop. Example: with five stars, clicking the third gives rating 2,
			// lights stars 0-2, and the second loop dims stars 3-4.
			int i = 0;
			for (; i < childs; ++i) {
				final View child = getChildAt(i);
				StarsRatingBarWithToggleButton star = (StarsRatingBarWithToggleButton) child;
				star.setTextColor(colorOn);
				if (child.getId() == v.getId()) {
					this.rating = i;
					break;
				}
			}
			for (++i; i < childs; ++i) {
				StarsRatingBarWithToggleButton star = (StarsRatingBarWithToggleButton) getChildAt(i);
				star.setTextColor(colorOff);
			}
		}
	}

	public float getRatingPosition() {
		return rating;
	}
	
	public void setRating(float rating){
		this.rating=rating;
		float position = this.rating;
		// Stars with index up to (int)position are lit, and others keep their current color. So -1
		// or lower lights none, 2.7 lights indices 0-2, and a value like -0.5 clamps to 0 and
		// lights star 0.
		if (position < 0) position = 0;
		int cpt = 0;
		final int childs = getChildCount();
		for (int i = 0; i < childs; ++i) {
			StarsRatingBarWithToggleButton star = (StarsRatingBarWithToggleButton) getChildAt(i);
			if(this.rating>-1 && cpt <=(int)(position)){
				star.setTextColor(colorOn);
			}
			cpt++;
		}
	}
	
}
