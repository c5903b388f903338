/*
 * Both views are moved with offsetTopAndBottom, so the alignment is reapplied after every layout
 * and scroll. Nothing happens until both views have been set, in either order.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view that keeps a synchronized view aligned with the top of an anchor view
 * and pins it to the top once the anchor has scrolled past it.
 */
public class SynchronizedScrollView extends ScrollView {
    public SynchronizedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SynchronizedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected View anchorView;
    protected View syncView;

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        alignViews();
    }

    private void alignViews() {
        if (anchorView != null && syncView != null) {
            // An anchor at top 300 and a view at top 0, for example, give an offset of 300.
            int distance = anchorView.getTop() - syncView.getTop();
            syncView.offsetTopAndBottom(distance);
        }
    }

    public void setSynchronizedView(View syncView) {
        this.syncView = syncView;
        alignViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout pass puts children back at their laid-out positions and undoes earlier offsets,
        // so the alignment is applied again afterwards.
        super.onLayout(changed, l, t, r, b);
        alignViews();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (anchorView != null && syncView != null) {
            int distance = anchorView.getTop() - this.getScrollY();
            int syncDistance = this.getScrollY() - syncView.getTop();
            // distance turns negative once the anchor's top is above the scroll position. With
            // scrollY at 350 and the view's top at 300, the offset of 50 puts its top at 350, the
            // visible top.
            if (distance < 0) {
                syncView.offsetTopAndBottom(syncDistance);
            } else {
                alignViews();
            }
        }
    }

}
