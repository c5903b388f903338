/*
 * Base for overlay shapes drawn onto an Android Canvas. Subclasses report their size and draw
 * themselves using one shared anti-aliased paint, which the setters here configure: color, fill or
 * stroke, stroke width, text size and typeface. Callers set the style first and then call the draw
 * helpers, so the paint state carries over between successive helper calls. Each helper copies the
 * canvas's current matrix into the public matrix field before drawing, and the text metrics come
 * from the same paint.
 */
package com.velbevik.ar.views.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public abstract class OverlayShape {

	/**
	 * Receives the canvas matrix on each helper draw call, so another shape can copy it after
	 * drawing this one.
	 */
	public Matrix matrix = new Matrix();
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected float positionX = 0.0f;
	protected float positionY = 0.0f;
	private RectF bounds = new RectF();
		
	public OverlayShape() {
		if (this.paint == null) {
			this.paint = new Paint();
			this.paint.setTextSize(16.0f);
			this.paint.setAntiAlias(true);
			this.paint.setColor( Color.BLUE );
			this.paint.setStyle( Paint.Style.STROKE );
		}
	}
	
	public final void setTypeface(Typeface font) {
		this.paint.setTypeface(font);
	}
	
	public abstract float getWidth();
	public abstract float getHeight();
	public abstract void draw(Canvas canvas);
	
	/**
	 * Sets Y and also resets X to 0; no X setter exists here, so X changes only when a subclass
	 * assigns it.
	 */
	public final void setPositionY(float y) {
		positionX = 0f;
		positionY = y;
	}
	
	public final float getPositionX() {
		return positionX;
	}
	
	public final float getPositionY() {
		return positionY;
	}
	
	public final void setFilled(boolean filled) {
		if (filled)
			this.paint.setStyle( Paint.Style.FILL );
		else
			this.paint.setStyle( Paint.Style.STROKE );
	}
	
	public final void setColor(int color) {
		this.paint.setColor(color);
	}
	
	public final void setStrokeWidth(float strokeWidth) {
		this.paint.setStrokeWidth(strokeWidth);
	}
	
	
	/**
	 * Lays the text out with StaticLayout wrapped at 1000 pixels and returns the widest resulting
	 * line, so text with newlines, or text wider than 1000, is measured per line; null text yields
	 * 1.
	 */
	public final float measureTextWidth(CharSequence text) {

		if (text == null) return 1.0f;

		TextPaint textPaint = new TextPaint(this.paint);
		
		Integer maxLinewidth = 1000;
		if (maxLinewidth != null && maxLinewidth > 0) {
			maxLinewidth = maxLinewidth;
		} else {
			maxLinewidth = Integer.MAX_VALUE;
		}
		float spacingMultiplier = 1.0f;
		float spacingAddition = 0.0f;
	
		boolean includePad = false;
		StaticLayout layout = new StaticLayout(text, textPaint, maxLinewidth, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier,
						spacingAddition, includePad);
	
		return maxLineWidth(layout);
	}
	
	private static float maxLineWidth( StaticLayout layout )
	{
		int lineCount = layout.getLineCount();
	
		float maxLineWidth = 0;
	
		for (int line = 0; line < lineCount; line++) {
			if (layout.getLineWidth(line) > maxLineWidth) {
				maxLineWidth = layout.getLineWidth(line);
			}
		}
	
		return maxLineWidth;
	}	
	
	/**
	 * The paint's ascent is negative above the baseline, so it is negated to give a positive
	 * height.
	 */
	public final float getTextAscent() {
		return -paint.ascent();
	}
	
	public final float getTextDescent() {
		return paint.descent();
	}
	
	public final void setTextSize(float textSize) {
		this.paint.setTextSize(textSize); 
	}

	public final void drawLine(Canvas canvas, float x, float y) {
		if (canvas == null)
			return;
		
		canvas.getMatrix(this.matrix);
		canvas.drawLine(0f, 0f, x, y, paint);
	}
	
	public final void drawDot(Canvas canvas, float x, float y) {
		if (canvas == null)
			return;
		
		canvas.getMatrix(this.matrix);
		canvas.drawRect(x, y, x + 2f, y + 2f, paint);
	}	
	
	public final void drawRoundedRect(Canvas canvas, float left, float top, float width, float height) {
		if (canvas == null)
			return;
		
		canvas.getMatrix(this.matrix);
		bounds.set(left, top, width + left, height + top);
		canvas.drawRoundRect(bounds, 20f, 20f, paint);
	}	
	
	public final void drawBitmap(Canvas c, Bitmap bitmap, float x, float y) {
		if (c == null || bitmap == null)
			return;
		
		c.getMatrix(this.matrix);
		c.drawBitmap(bitmap, x, y, this.paint);
	}	
	
	/**
	 * Shifts by the radius first, so (x, y) becomes the top-left of the circle's bounding square
	 * rather than its center; save and restore keep that shift local to this call.
	 */
	public final void drawCircle(Canvas canvas, float x, float y, float radius) {
		if (canvas == null)
			return;

		canvas.save();
		canvas.translate( radius, radius);
		canvas.getMatrix(this.matrix);
		canvas.drawCircle(x, y, radius, this.paint); 
		canvas.restore();
	}
	
	/**
	 * Draws characters 0 to textLen of text with the baseline at y.
	 */
	public final void drawText(Canvas canvas, float x, float y, CharSequence text, int textLen) {
		if (canvas == null || text == null)
			return;
		
		canvas.getMatrix(this.matrix);
		canvas.drawText(text, 0, textLen, x, y, this.paint);
	}
}
