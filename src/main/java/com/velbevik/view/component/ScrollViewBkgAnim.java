/*
 * Scroll view whose background fades in as it scrolls. setup splits the guideCellBkg color into
 * channels and starts fully transparent. onScrollChanged then rebuilds the color with an alpha
 * that follows the scroll offset relative to getMaxScrollAmount, capped at 0.8 of opaque.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class ScrollViewBkgAnim extends ScrollView {

    public ScrollViewBkgAnim(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ScrollViewBkgAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private int red;
    private int green;
    private int blue;

    private void setup() {
        setFadingEdgeLength(0);
        int color = AppUtils.getColor(getContext(), R.color.guideCellBkg);
        // Channels are kept separately, so each scroll only has to rebuild the color with a new
        // alpha.
        red = (color >> 16) & 0xFF;
        green = (color >> 8) & 0xFF;
        blue = (color >> 0) & 0xFF;

        setBackgroundColor(Color.argb(toAlpha(0), red, green, blue));

    }

    /**
     * Converts a normalized alpha value, capped at 0.8, to an eight-bit integer.
     */
    private static int toAlpha(float lum) {
        // Color.alpha(-1) is 255, so 0.5 gives 128, and any value at or above 0.8 gives 204.
        return Math.round(Color.alpha(-1) * Math.min(lum, 0.8f));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (t < getMaxScrollAmount()) {
            // With a maximum scroll amount of 400, a scroll of 200 gives 0.5 and an alpha of 128.
            setBackgroundColor(Color.argb(toAlpha(1f * t / getMaxScrollAmount() * 1), red, green, blue));
        } else {
            setBackgroundColor(Color.argb(toAlpha(0.8f), red, green, blue));
        }
    }

}
