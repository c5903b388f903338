/*
 * Scroll view that shifts a picture view downward as its content scrolls, producing a parallax
 * effect, and passes each scroll offset to an optional listener. When AppUtils.isAnimationEnabled
 * is false, setup and every scroll callback return early, so nothing moves and the listener is not
 * called. The target is set by id, pictureRL by default, and is looked up by findViewById on the
 * first scroll and then cached.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

public class ScrollViewParallaxAnim extends ScrollView {

    public interface ScrollListener {
        void onScroll(int p);
    }

    public ScrollViewParallaxAnim(Context context) {
        super(context);
        setup();
    }

    public ScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public ScrollViewParallaxAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private int red;
    private int green;
    private int blue;

    private void setup() {
        if (!AppUtils.isAnimationEnabled()) {
            return;
        }
        setFadingEdgeLength(0);
        // In the layout editor the color resource is not read, so the background is left as it is.
        if (!isInEditMode()) {
            int color = AppUtils.getColor(getContext(), R.color.guideCellBkg);
            red = (color >> 16) & 0xFF;
            green = (color >> 8) & 0xFF;
            blue = (color >> 0) & 0xFF;

            setBackgroundColor(Color.argb(initialAlpha(), red, green, blue));
        }
        setParallaxView(R.id.pictureRL);
        
    }

    /**
     * Eight-bit alpha for a fully scrolled-up state, capped at 0.8.
     */
    private static int initialAlpha() {
        // Math.min(0, 0.8f) is 0, so this always yields 0 and the background starts fully
        // transparent.
        return Math.round(Color.alpha(-1) * Math.min(0, 0.8f));
    }

    private int parallaxViewId = -1;
    private View parallaxView;

    /**
     * Only the id is stored. Once a view has been resolved and cached it is kept, so an id set
     * afterwards is not looked up.
     */
    public void setParallaxView(int viewId) {
        this.parallaxViewId = viewId;
    }

    private ScrollListener listener;

    public void setOnScrollChangedListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!AppUtils.isAnimationEnabled()) {
            return;
        }
        // An id of -1 means no parallax view has been set.
        if (parallaxView == null && parallaxViewId == -1) {
            return;
        }
        if (parallaxView == null) {
            parallaxView = findViewById(parallaxViewId);
        }
        if (parallaxView == null) {
            return;
        }

        if (t < getMaxScrollAmount()) {
            // The translation grows linearly up to 200 pixels at the maximum scroll amount. With a
            // maximum of 400, a scroll of 100 moves the view down 50. Beyond that point the last
            // translation stays.
            parallaxView.setTranslationY(t * 200.0f / getMaxScrollAmount() * 1);
        }
        // The listener is only reached once the parallax view has been found.
        if (listener != null) {
            listener.onScroll(t);
        }
    }

}
