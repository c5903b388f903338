/*
 * Sizes a label box from word-wrapped lines but draws only the first line, ellipsized when more
 * lines exist. The box sits on a translucent rounded background rotated -45 degrees about the
 * label's position. The constructor sets the colors and padding and then lays the text out; layout
 * fills the line list and box size that getWidth, getHeight and draw read.
 */
package com.velbevik.ar.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;

import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * Draws a text label in a rounded box, rotated by -45 degrees
 */
public final class RotatedLabel extends OverlayShape {

	private float maxWidth = 0.0f;
	private float textHeight = 0.0f;
	private int backgroundColor = Color.argb(160, 0, 0, 0);
	private float textSize = 12.0f;
	private ArrayList<CharSequence> lines = null;
	private float lineHeight = 0.0f;
	private float longestLineWidth = 0.0f;
	private float padding = 0.0f;
	private int textColor = Color.rgb(255, 255, 255);
	private CharSequence text = null;
	private float boxWidth = 0.0f;
	private float boxHeight = 0.0f;
	
	private RotatedLabel(CharSequence text, float textSize, int backgroundColor, int textCOlor) {		
		if (text == null)
			return;
		
		this.backgroundColor = backgroundColor;
		this.textColor = textCOlor;
		// Padding equals the ascent of the paint before any setTextSize call, so it follows the
		// paint's starting size, not the textSize argument.
		this.padding = getTextAscent();
		this.setText(text, textSize, 800.0f);
	}
	
	public RotatedLabel(CharSequence text, float textSize) {
		this(text, textSize, Color.argb(128, 0, 0, 0), Color.rgb(255, 255, 255) );
	}
	
	public final void setText(CharSequence text, float textSize, float maxWidth) {
		if (text == null)
			return;	
		
		// Layout always uses a limit of 800, not the maxWidth argument; any exception is
		// discarded, leaving whatever fields layout had already set.
		try {
			layoutText(text, textSize, 800.0f);
		} catch (Exception e) {;}
		
	}
	
	private void layoutText(CharSequence text, float textSize, float maxWidth) {
		if (text == null)
			return;
		
		setTextSize(textSize);
		this.text = text;
		this.textSize = textSize;
		this.maxWidth = maxWidth - this.padding;
		
		this.lineHeight = getTextAscent() + getTextDescent();
 		
		if (this.lines == null) {
			this.lines = new ArrayList<CharSequence>();
		} else
			this.lines.clear();
		
		float width = 0;	
		
		int start = 0;
	    // walk the text, building lines as we go
	    BreakIterator wordBreaker = BreakIterator.getWordInstance();
	    wordBreaker.setText(this.text.toString());
	    int lastBreakIndex = wordBreaker.first();
	    int breakIndex = wordBreaker.next();
	    
	    // Grows a line word by word. Once the text from start to the current break is wider than
	    // the limit, the text up to the previous break becomes a line and the next line starts
	    // there. A first word wider than the limit gives an empty segment, which is skipped, so
	    // that word stays on the current line.
	    while(breakIndex != BreakIterator.DONE) {
	    	CharSequence subLine = this.text.subSequence(start, breakIndex);
	    	CharSequence endSpace = this.text.subSequence(start, lastBreakIndex);
	    	width = measureTextWidth(subLine);
	    	
	    	if(width > this.maxWidth) {
	    		if(endSpace.length() > 0)
	    			this.lines.add(endSpace);

			    start = lastBreakIndex;
	    	}
	    	
		    lastBreakIndex = breakIndex;
		    breakIndex = wordBreaker.next();
	    }
	    
		
		
		// After the loop, lastBreakIndex is the final boundary, so this adds the rest of the text
		// as the last line.
		CharSequence remainder = this.text.subSequence(start, lastBreakIndex);
		this.lines.add(remainder);
		
		// Box width is the longest line plus room for '...' when there are several lines; for
		// example, lines 'Hello big ' and 'world' give width('Hello big ') + width('...') + 2 *
		// padding.
		this.longestLineWidth = 0.0f;
		for (CharSequence line : this.lines) {
			width = measureTextWidth(line);
			if (this.longestLineWidth < width)
				this.longestLineWidth = width;
		}
		
		// append some room for the ellipsis
		this.maxWidth = this.longestLineWidth + ( ( (this.lines.size() > 1) ? measureTextWidth("...") : 0.0f ) ); 
		
		this.textHeight = lineHeight; 
		
		boxWidth = this.maxWidth + this.padding * 2.0f;
		boxHeight = this.textHeight + this.padding * 2.0f;
		
	}
	
	@Override
	public final float getWidth() {
		return this.boxWidth;
	}

	@Override
	public final float getHeight() {
		return this.boxHeight;
	}

	@Override
	public final void draw(Canvas canvas) {
		if (canvas == null || lines == null)
			return;
		
		if (this.lines.isEmpty())
			return;
		
		
		canvas.save();
		canvas.translate(this.positionX, this.positionY);
		
		canvas.rotate(-45.0f);
		
		float cursorX = 0.0f;
		float cursorY = 0.0f;
		
		// draw background box
		setTextSize(textSize);
		setFilled(true);
		setColor(this.backgroundColor);
		
		drawRoundedRect(canvas, cursorX, cursorY, this.boxWidth, this.boxHeight);
		
		float textCursorX = cursorX + padding;
		float textCursorY = cursorY + padding + getTextAscent();
		
		String textLine = this.lines.get(0).toString();
		
		// With several lines, the first is cut at its last space and '...' is appended, so 'Hello
		// big ' becomes 'Hello big...'; a line whose last space is at index 0 or 1 is left
		// unchanged.
		if ( (this.lines.size() > 1) && (textLine.lastIndexOf(" ") > 1) ) {
			// ellipsize
			textLine = textLine.substring(0, textLine.lastIndexOf(" ")) + "...";
		}
		
		setStrokeWidth(0.0f);
		setColor(this.textColor);
		
		drawText(canvas, textCursorX, textCursorY + (0 * lineHeight), textLine, textLine.length());
		canvas.restore();
	}
}
