/*
 * Draws a pinned section header over a RecyclerView after its children are drawn. onDrawOver takes
 * the first visible child and, if it is not a header, swaps in the header view that
 * StickyHeaderViewProvider returns for its section. It then looks down the visible children for
 * the next header with a different id. If that header has reached the top, it is drawn instead; if
 * it lies within the pinned header's height, the canvas is shifted up so the next header pushes
 * the pinned one out.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velbevik.tools.EmptyHolder;
import com.velbevik.view.adapter.decorator.header.HeaderViewProvider;
import com.velbevik.view.adapter.decorator.header.StickyHeaderViewProvider;

public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final SectionAdapter adapter;
    private final HeaderViewProvider headerProvider;

    public StickyHeaderDecoration(SectionAdapter adapter) {
        this.adapter = adapter;
        headerProvider = new StickyHeaderViewProvider(adapter);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(canvas, recyclerView, state);
        getClass().getName();
        new EmptyHolder();

        // The type and hasSections checks use the RecyclerView's current adapter, while the
        // lookups below use the adapter given at construction.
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

            // The section of the top child decides which header id is pinned.
            int sectionPosition = adapter.getSectionIndex(childPosition);
            int headerId = (int) adapter.getHeaderId(sectionPosition);

            if (!adapter.isHeader(childPosition)) {
                // A header already at the top is drawn as itself; otherwise the provider supplies
                // the header view for the section.
                topChild = headerProvider.getHeaderView(recyclerView, headerId, sectionPosition);
            }


            View currentHeader;
            // Starts at index 1 because index 0 is the pinned child, and stops before the last
            // child.
            for (int i = 1; i < recyclerView.getChildCount() - 1; ++i) {
                currentHeader = recyclerView.getChildAt(i);

                childPosition = recyclerView.getChildAdapterPosition(currentHeader);

                if (adapter.isHeader(childPosition)) {
                    if (headerId != adapter.getHeaderId(adapter.getSectionIndex(childPosition))) {

                        int yOffset = currentHeader.getTop();

                        if (yOffset <= 0) {
                            currentHeader.draw(canvas);
                            return;
                        }

                        // Push the sticky header up while the next header reaches it.
                        int bottomTopViewMargin = topChild.getHeight();
                        if (yOffset <= bottomTopViewMargin) {
                            // Example: a header height of 48 and a next-header top of 30 give a
                            // shift of -18, so the pinned header's bottom meets the next header.
                            canvas.translate(0, yOffset - bottomTopViewMargin);
                        }
                        break;
                    }
                }
            }

            // Drawn after any translation, so the shift applies to it.
            topChild.draw(canvas);
        }
    }
}
