/*
 * Image view that paints a faint centered text symbol and can clip its image to a rounded
 * rectangle. init prepares the paint and pixel sizes. onDraw picks a symbol from the public flags
 * and draws it before clipping. It then lets the superclass draw the image, so the symbol is not
 * clipped and shows only where the image leaves room.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;

public class PositionImageView extends ImageViewWithCallBack {

	private int position;

	protected Paint textPaint;
	private int widthPx;
	private int textSizePx;
	private float padding;
	private float radius;
	public boolean showDegree;
	public boolean showComma;

	public boolean clipToRound;

	public boolean showExclamation;
	private Paint boldPaint;
	private int iconSizePx;

	private int textColor;

	public PositionImageView(Context context) {
		super(context);
		init();
	}

	public PositionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public PositionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public String placeholderText = "\u1003";
	public boolean showSymbol = true;
	public boolean showDefault = true;
	protected void init() {
		// Radius 10 and padding 5 are raw pixels, not dp, and go straight into the rounded clip.
		this.radius = 10;
		this.padding = radius / 2;
		if (isInEditMode())
			textColor = Color.WHITE;
		else
			textColor = AppUtils.getColor(getContext(), R.color.TGLightGreyColor);
		
		this.boldPaint = new Paint();
		this.boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
		this.boldPaint.setAntiAlias(true);
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		this.widthPx = AppUtils.dpToPx(65, metrics);
		// This is the label's default text size; setTextSize replaces it.
		this.textSizePx = AppUtils.dpToPx(50, metrics);
		this.iconSizePx = AppUtils.dpToPx(48, metrics);
		boldPaint.setFakeBoldText(true);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSizePx);

		if (!isInEditMode()) {
			setTypeface(FontProvider.getMtripSubjectsFont(this.getContext()));
		}
	}

	public void setTypeface(Typeface typeface) {
		textPaint.setTypeface(typeface);
	}

	public void setTextSize(float sizePx) {
		textPaint.setTextSize(sizePx);
	}

	public void setPaddingHack(float pad) {
		this.padding = pad;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {	
			if(showSymbol){

				// Priority is degree, then exclamation, then comma, then placeholderText; none is
				// drawn when showSymbol is false.
				if(this.showDegree)
					drawLabel(canvas, "\u00b0");
				else if(this.showExclamation){
					drawLabel(canvas,"!");
				}
				else if(showComma)
					drawLabel(canvas,",");
				else 
					drawLabel(canvas, placeholderText);	
			}
			
			// The clip is inset by padding on every side, e.g. a 100x60 view with padding 5 gives
			// (5,5)-(95,55) with corner radius 10.
			if (clipToRound) {
				// Rewinding reuses the same path each frame instead of allocating a new one.
				clipPath.rewind();
				int width = getWidth();
				int height = getHeight();
				clipBounds.left = padding;
				clipBounds.top = padding;
				clipBounds.right = width - padding;
				clipBounds.bottom = height - padding;
				clipPath.addRoundRect(clipBounds, radius, radius, Path.Direction.CW);
				canvas.clipPath(clipPath);
			}
			super.onDraw(canvas);

		} catch (Exception e) {
			// Any drawing exception goes to AppUtils.handleException instead of propagating out of
			// onDraw.
			AppUtils.handleException(e, false);
		}
	}

	private void drawLabel(Canvas canvas, String text) {
		if (CommonUtils.isBlank(text))
			return;

		float labelLength = textPaint.measureText(text);
		// The text is centered horizontally using integer half-width, e.g. width 101 and text
		// width 20 gives 50-10=40.
		float labelX = getWidth() / 2 - labelLength / 2;

		int height = getHeight();
		// Because ascent is negative, this centers the glyph box, e.g. height 100, ascent -40,
		// descent 10 gives a baseline of 50+15=65.
		float labelY = height / 2 - (this.textPaint.descent() + this.textPaint.ascent()) / 2;

		textPaint.setColor(textColor);
		// setColor also resets alpha, so alpha 50 of 255 has to be applied after it.
		textPaint.setAlpha(50);

		// Text wider than the view starts at the left edge, and the baseline never goes below the
		// bottom.
		labelX = labelX < 0 ? 0 : labelX;
		labelY = labelY > height ? height : labelY; // min(labelY, height);
		canvas.drawText(text, labelX, labelY, textPaint);
		return;
		
	}

	public void setPosition(int itemPosition) {
		this.position = itemPosition;
	}

	/**
	 * These bounds and the path are reused by every onDraw call that clips.
	 */
	final RectF clipBounds = new RectF();

	Path clipPath = new Path();

}
