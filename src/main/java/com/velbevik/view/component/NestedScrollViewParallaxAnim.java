/*
 * Scroll view that, while animations are on, shifts the view with id pictureRL by a share of the
 * scroll offset and reports each new offset to a listener. setup decides once, at construction,
 * whether the effect runs; onScrollChanged then looks the view up lazily and keeps the reference
 * for later scrolls.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.tools.AppUtils;

/**
 * NestedScrollView counterpart of ScrollViewParallaxAnim: while scrolling, the picture view
 * (R.id.pictureRL) moves up to 200 px for a parallax effect and the ScrollListener hears the
 * scroll position.
 */
public class NestedScrollViewParallaxAnim extends NestedScrollView {

    private int parallaxViewId = -1;
    private View parallaxView;
    private ScrollViewParallaxAnim.ScrollListener listener;

    public NestedScrollViewParallaxAnim(Context context) {
        super(context);
        setup();
    }

    public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        // With animations off the id stays -1, so onScrollChanged returns early and the listener
        // is never told about scrolls either.
        if (!AppUtils.isAnimationEnabled()) {
            return;
        }
        setFadingEdgeLength(0);
        // The view is looked up on the first scroll because children may not exist yet.
        parallaxViewId = R.id.pictureRL;
    }

    public void setOnScrollChangedListener(ScrollViewParallaxAnim.ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!AppUtils.isAnimationEnabled() || parallaxViewId == -1) {
            return;
        }
        if (parallaxView == null) {
            parallaxView = findViewById(parallaxViewId);
        }
        if (parallaxView == null) {
            return;
        }
        // The translation is t * 200 / max: with max 1000 and t 250 the picture moves 50 px. Once
        // t reaches max it is no longer updated and keeps its last offset.
        int max = getMaxScrollAmount();
        if (max > 0 && t < max) {
            parallaxView.setTranslationY(t * 200.0f / max);
        }
        if (listener != null) {
            listener.onScroll(t);
        }
    }
}
