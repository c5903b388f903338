/*
 * Narrows the pinned header to the list's content area. It overrides the width and left edge that
 * StickyHeaderViewProvider's layout uses.
 */
package com.velbevik.view.adapter.decorator.header;

import android.support.v7.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.SectionAdapter;

/**
 * Header provider for lists drawn inside padding: the header keeps within the list's left and
 * right padding, in line with the rows.
 */
public class OffsetHeaderViewProvider extends StickyHeaderViewProvider {

    public OffsetHeaderViewProvider(SectionAdapter adapter) {
        super(adapter);
    }

    @Override
    protected int headerWidth(RecyclerView parent) {
        // Example: a width of 1080 with padding 32 on each side gives 1016, placed at left 32.
        // Padding wider than the list gives 0.
        return Math.max(0, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
    }

    @Override
    protected int headerLeft(RecyclerView parent) {
        return parent.getPaddingLeft();
    }
}
