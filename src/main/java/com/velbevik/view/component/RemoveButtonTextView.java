/*
 * Square remove button drawn as one icon-font character over a drawable background, optionally
 * rotated 90 degrees about its center. It fills the init, refresh and isRotated hooks of
 * AddRemoveButtonTextView. onMeasure makes it square, and onDraw wraps the superclass drawing in a
 * save, rotate and restore.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.FontProvider;

public class RemoveButtonTextView extends AddRemoveButtonTextView{

	public RemoveButtonTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RemoveButtonTextView(Context context, AttributeSet attrs) {
		super(context, attrs); 
	}
	
	
	@Override
	protected final void init(){
		this.setText("k");
		invalidate();
		setBackgroundResource(0);
		setBackgroundResource(R.drawable.guide_html_remove_btn_bkg);
		setTypeface(FontProvider.getMtripFont(getContext()));
	}
	
	
	@Override
	public final void refresh() {
		invalidate();
	}

	@Override
	public final boolean isRotated() {
        // This reports the rotated field inherited from the superclass.
        return rotated;
	}
	
	
	
	@Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring keeps the rotation from affecting anything drawn on this canvas
        // afterwards.
        canvas.save();
        if(isRotated())
        	canvas.rotate(90, (getMeasuredWidth() / 2), (getMeasuredHeight() / 2));
        super.onDraw(canvas);
        canvas.restore();
	}
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measuring once gives the natural size; the larger side then defines a square, e.g. 40x60
        // becomes 60x60. The second super.onMeasure with EXACTLY specs lays the text out for that
        // square, and its result is what stays.
        int mValue = Math.max(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(mValue, mValue);
        super.onMeasure(MeasureSpec.makeMeasureSpec(mValue, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mValue, MeasureSpec.EXACTLY));
    }
}
