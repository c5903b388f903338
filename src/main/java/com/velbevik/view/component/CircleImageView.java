/*
 * Image view that draws its drawable clipped to a circle inset by paddingHack. Without a drawable,
 * it draws a light grey disc with the placeholder glyph centred on it. Both setters only store a
 * value and invalidate, and all geometry is worked out in onDraw from the current size.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velbevik.tools.FontProvider;

/**
 * Image view clipped to a circle. Without an image it shows a placeholder glyph of the Mtrip
 * icon font (setNoImageIcon) on a grey disc.
 */
public class CircleImageView extends ImageViewWithCallBack {

    private final Path clipPath = new Path();
    private Paint discPaint;
    private Paint iconPaint;
    private String noImageIcon;
    /** Inset of the circle from the view bounds, in pixels. */
    private float paddingHack;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // clipPath needs software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The paints are made once here and reused on every draw.
        discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        discPaint.setColor(Color.LTGRAY);
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setTextAlign(Paint.Align.CENTER);
        if (!isInEditMode()) {
            iconPaint.setTypeface(FontProvider.getMtripFont(getContext().getApplicationContext()));
        }
    }

    /**
     * Glyph drawn while no image is shown.
     */
    public void setNoImageIcon(String icon) {
        this.noImageIcon = icon;
        invalidate();
    }

    /**
     * Moves the circle edge inwards by the given number of pixels.
     */
    public void setPaddingHack(float padding) {
        this.paddingHack = padding;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example: a 100 by 80 view with paddingHack 4 gives centre (50, 40) and radius 40 - 4 =
        // 36. A padding larger than half the smaller side gives radius 0.
        float radius = Math.max(0f, Math.min(cx, cy) - paddingHack);
        if (getDrawable() == null) {
            canvas.drawCircle(cx, cy, radius, discPaint);
            if (noImageIcon != null && !noImageIcon.isEmpty()) {
                // The glyph size follows the radius, so the placeholder scales with the view.
                iconPaint.setTextSize(radius);
                Rect bounds = new Rect();
                iconPaint.getTextBounds(noImageIcon, 0, noImageIcon.length(), bounds);
                // The baseline is pushed down by half the glyph's height to centre it vertically
                // around cy.
                canvas.drawText(noImageIcon, cx, cy + bounds.height() / 2f, iconPaint);
            }
            // Returns without calling super.onDraw, so only the disc and the glyph are drawn in
            // this case.
            return;
        }
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore keep the circular clip from affecting later drawing on the canvas.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
