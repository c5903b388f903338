/*
 * ViewPager with list-style helpers. It tracks one page-change listener of its own, so setting a
 * new one removes the old. It can jump to a page without animation and reports the adapter's page
 * count.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Horizontal gallery of banner pages (one page at a time) with a single page-change listener.
 */
public class BannerGallery extends ViewPager {

    private OnPageChangeListener pageChangeListener;

    public BannerGallery(Context context) {
        super(context);
    }

    public BannerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the listener set before; null removes it.
     */
    public void setPageChangeListener(OnPageChangeListener listener) {
        if (pageChangeListener != null) {
            // Only the listener set through this method is removed; listeners added directly with
            // addOnPageChangeListener stay attached.
            removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = listener;
        if (listener != null) {
            addOnPageChangeListener(listener);
        }
    }

    /**
     * Jumps to the page without the scroll animation.
     */
    public void setSelection(int position) {
        setCurrentItem(position, false);
    }

    /**
     * Number of pages; 0 without an adapter.
     */
    public int getCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }
}
