/*
 * Draws pinned section headers over a RecyclerView by delegating to a StickyHeaderDecoration built
 * for the list's current adapter. A new one is built whenever the adapter instance changes, so
 * nothing tied to the old adapter carries over.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

/**
 * Pins the header of the top row's section over a list whose adapter is a SectionAdapter; the
 * adapter is taken from the list when drawing, so the decoration can be added before it.
 */
public final class SectionItemDecoration extends RecyclerView.ItemDecoration {

    private RecyclerView.Adapter decoratedAdapter;
    private StickyHeaderDecoration stickyHeaders;

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // A list whose adapter is missing or is not a SectionAdapter gets no pinned header.
        if (!(adapter instanceof SectionAdapter)) {
            return;
        }
        if (adapter != decoratedAdapter) {
            decoratedAdapter = adapter;
            stickyHeaders = new StickyHeaderDecoration((SectionAdapter) adapter);
        }
        stickyHeaders.onDrawOver(canvas, parent, state);
    }
}
