package com.velbevik.ar.views.overlay;

import android.graphics.Canvas;

/**
 * Draws another OverlayShape translated, rotated and scaled
 */
public final class ScaledOverlay extends OverlayShape {

	private OverlayShape content = null;
	
	private float offsetX = 0f;
	private float offsetY = 0f;
	private float rotation = 0f;
	
	/**
	 * Stays 0 until setContent succeeds; a null overlay leaves scale 0 and content null, so draw
	 * does nothing.
	 */
	private float scale = 0f;
	private float contentWidth = 0f;
	private float contentHeight = 0f;

	public ScaledOverlay(OverlayShape overlay, float positionX, float positionY, float rotationDeg) {
		this.setContent(overlay, positionX, positionY, rotationDeg);
	}
		
	public final void setContent(OverlayShape content, float positionX, float positionY, float rotationDeg) {
		if (content == null)
			return;
		
		this.content = content;
		this.offsetX = positionX;
		this.offsetY = positionY;
		this.rotation = rotationDeg;
		this.scale = 1.0f;
		
		// Size is captured once here; later changes to the content's size are not seen.
		this.contentWidth = this.content.getWidth();
		this.contentHeight = this.content.getHeight();
	}
	
	@Override
	public final float getWidth() {
		return this.contentWidth;
	}

	@Override
	public final float getHeight() {
		return this.contentHeight;
	}

	@Override
	public final void draw(Canvas canvas) {
		if (canvas == null || this.content == null)
			return;
		
		OverlayShape content = this.content;
		float positionX = this.offsetX;
		float positionY = this.offsetY;
		float rotation = this.rotation;
		float scale = this.scale;
		
		if (canvas == null || content == null)
			return;
		
		canvas.save(); // Save the position of the canvas.
		canvas.translate(positionX, positionY); // Translate the position of the new drawing.
		canvas.rotate(rotation); // Rotate the canvas.
		// Scale is always 1 as set in setContent.
		canvas.scale(scale, scale);
		
		content.draw(canvas); // Draw the shape on the new canvas position.

		// copy the transformation matrix from the content
		this.matrix.set(content.matrix);

		// Restores the canvas so later shapes are not affected by this shape's transform.
		canvas.restore();
	}

	@Override
	public final String toString() {
		return " ";
	}
}
