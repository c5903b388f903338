/*
 * Same sticky arrangement as SynchronizedScrollView, but matched on bottoms and with
 * notifications. Scrolling to or past the view's current top pins it at the visible top and, with
 * a handler set, sends message 1 once. Scrolling back above it realigns it to the anchor's bottom
 * and sends message 0 once. topNotified records which of the two was last sent.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view that keeps a synchronized view aligned with the bottom of an anchor view
 * and pins it to the top once scrolled past; the handler gets message 1 when it is
 * pinned and message 0 when it is released.
 */
public class SynchronizedScrollViewBottomAnchor extends ScrollView {
    public SynchronizedScrollViewBottomAnchor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SynchronizedScrollViewBottomAnchor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View anchorView;
    private View syncView;

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        alignBottoms();
    }

    private void alignBottoms() {
        if (anchorView != null && syncView != null) {
            // This makes both bottom edges equal. A view bottom at 200 and an anchor bottom at 500
            // give an offset of 300.
            int distance = anchorView.getBottom() - syncView.getBottom();
            syncView.offsetTopAndBottom(distance);
        }
    }

    public void setSynchronizedView(View syncView) {
        this.syncView = syncView;
        alignBottoms();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        alignBottoms();
    }

    private boolean topNotified;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (anchorView != null && syncView != null) {
            int syncDistance = this.getScrollY() - syncView.getTop();
            // A negative value means the view's top lies below the visible top. A view pinned at
            // top 520 and then scrolled to 510 gives -10, so the view returns to the anchor.
            if (syncDistance < 0) {
                if (topNotified && handler != null) {
                    handler.sendEmptyMessage(0);
                }
                topNotified = false;
                alignBottoms();
            } else {
                syncView.offsetTopAndBottom(syncDistance);
                // Without a handler the flag stays false, so a handler set later still gets
                // message 1 on the next pinned scroll.
                if (!topNotified && handler != null) {
                    topNotified = true;
                    handler.sendEmptyMessage(1);
                }

            }
        }
    }

    /**
     * Messages are posted with sendEmptyMessage, so they are handled later on the handler's
     * looper, not inside this scroll callback.
     */
    Handler handler;

    public void setOnSyncViewOnTop(Handler handler) {
        this.handler = handler;
    }

}
