/*
 * Draws a pinned section header the same way, but takes headers from OffsetHeaderViewProvider and
 * adds a fixed offset to each header's top before comparing it with the top edge. onDrawOver
 * resolves the header for the first visible child and scans the following visible children for the
 * next header with another id. Once that header reaches the shifted top, it is drawn alone.
 * Otherwise the canvas is translated to push the pinned header up, and then the pinned header is
 * drawn.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.adapter.decorator.header.HeaderViewProvider;
import com.velbevik.view.adapter.decorator.header.OffsetHeaderViewProvider;

public final class StickyHeaderOffsetDecoration extends RecyclerView.ItemDecoration {

    private final SectionAdapter adapter;
    private final HeaderViewProvider headerProvider;
    /**
     * Added to each candidate header's top in onDrawOver; a positive value makes headers count as
     * reaching the top earlier.
     */
    private float offset;
    /**
     * Read only by equals.
     */
    private final int headerSpan;

    public StickyHeaderOffsetDecoration(SectionAdapter adapter, float offset, int headerSpanWithSpacings) {
        this.adapter = adapter;
        headerProvider = new OffsetHeaderViewProvider(adapter);
        this.offset = offset;
        headerSpan = headerSpanWithSpacings;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(canvas, recyclerView, state);
        getClass().getName();
        new EmptyHolder();

        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null && recyclerAdapter.getItemCount() > 0) {
            if (!(recyclerAdapter instanceof SectionAdapter)) {
                return;
            }

            if (!((SectionAdapter) recyclerAdapter).hasSections()) {
                return;
            }

            View topChild = recyclerView.getChildAt(0);

            int childPosition = recyclerView.getChildAdapterPosition(topChild);

            int headerId;

            if (!adapter.isHeader(childPosition)) {
                // This lookup and the provider call take the adapter position directly, not a
                // section index.
                headerId = (int) adapter.getHeaderIdForPosition(childPosition);
                topChild = headerProvider.getHeaderView(recyclerView, headerId, childPosition);
            } else {
                // A header at the top passes its own adapter position to getHeaderId.
                headerId = (int) adapter.getHeaderId(childPosition);
            }

            View currentHeader;
            for (int i = 1; i < recyclerView.getChildCount() - 1 && adapter != null; ++i) {
                currentHeader = recyclerView.getChildAt(i);

                childPosition = recyclerView.getChildAdapterPosition(currentHeader);

                if (adapter.isHeader(childPosition)) {
                    if (headerId != adapter.getHeaderId(adapter.getSectionIndex(childPosition))) {

                        // Example: an offset of 20 and a header top of -10 give 10, so no swap
                        // happens yet; with a header height of 48, the canvas shifts by -38.
                        float yOffset = currentHeader.getTop() + this.offset;
                        if (yOffset <= 0) {
                            currentHeader.draw(canvas);
                            return;
                        }

                        // Push the sticky header up while the next header reaches it.
                        float bottomTopViewMargin = topChild.getHeight();
                        if (yOffset <= bottomTopViewMargin) {
                            canvas.translate(0,  yOffset - bottomTopViewMargin);
                        }
                        break;
                    }
                }
            }

            topChild.draw(canvas);
        }
    }

    /**
     * Two instances are equal whenever their headerSpan matches, whatever adapter or offset they
     * hold, which affects equals-based lookups such as removing a decoration from a list.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StickyHeaderOffsetDecoration) {
            StickyHeaderOffsetDecoration other = (StickyHeaderOffsetDecoration) obj;
            return (headerSpan == other.headerSpan);
        } else {
            return false;
        }
    }
}
