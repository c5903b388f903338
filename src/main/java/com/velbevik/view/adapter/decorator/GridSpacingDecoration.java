/*
 * Sets item offsets for a sectioned RecyclerView list or grid, using a spacing value in pixels and
 * the span count read once from the SectionAdapter. With one span, each row gets a bottom gap of a
 * quarter of the spacing. With more spans, positions the adapter reports as headers get no
 * offsets. Full-width items get side spacing only when the adapter reports sections, and the other
 * cells get a quarter of the spacing on each side.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Supplies the span count, header checks and in-section positions, and is queried again on
     * every offset call.
     */
    private final SectionAdapter adapter;

    private int spanCount;
    private int spacing;

    public GridSpacingDecoration(int gridSpacing, SectionAdapter adapter) {
        this.adapter = adapter;
        spacing = gridSpacing;
        // Read only here, so a later span change in the adapter does not reach this decoration.
        spanCount = adapter.getSpanCount();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int childPosition = parent.getChildAdapterPosition(view);
        int spanCount = this.spanCount;

        if (spanCount <= 1) {
            // Integer division: spacing 16 gives a 4 px bottom gap, and spacing 3 gives 0.
            outRect.bottom = spacing / 4;
            outRect.left = 0;
            outRect.right = 0;

            // Only the first position gets a top value: none when sections exist, since a header
            // leads the list, otherwise a quarter of the spacing.
            if (childPosition == 0) {
                if (adapter.hasSections()) {
                    outRect.top = 0;
                } else {
                    outRect.top = spacing / 4;
                }
            }
        } else {
            if (adapter.isHeader(childPosition)) {
                return;
            }

            // From here the position counts from the start of its section, so the column fallback
            // below restarts in each section.
            childPosition = adapter.getPositionInSection(childPosition);

            int spanSize = 1;
            int column;
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

            if (lp instanceof GridLayoutManager.LayoutParams) {
                GridLayoutManager.LayoutParams glp = (GridLayoutManager.LayoutParams) lp;
                spanSize = glp.getSpanSize();
                column = glp.getSpanIndex();
            } else {
                // Fallback without grid params: position 5 in a 3-span grid lands in column 2.
                column = childPosition % this.spanCount;
            }

            boolean includeAllEdges = adapter.hasSections();

            // Invalid span data leaves the offsets untouched.
            if (spanSize <= 0 || column < 0) {
                return;
            }

            if (spanSize == this.spanCount) {
                if (!includeAllEdges) {
                    return;
                }
                outRect.left = spacing;
                outRect.right = spacing;
            } else {
                {
                    outRect.bottom = 0;
                    if (this.spanCount < 2) {
                        if (childPosition == 0) {
                            outRect.top = 0;
                        } else {
                            outRect.left = spacing;
                            outRect.right = spacing;
                        }
                    } else {
                        // With spacing 16, neighbouring cells each add 4 px, giving 8 px between
                        // them.
                        outRect.bottom = spacing / 4;
                        if (childPosition < this.spanCount) {
                            outRect.top = spacing / 4;
                            outRect.left = spacing / 4;
                            outRect.right = spacing / 4;
                        } else {
                            outRect.left = spacing / 4;
                            outRect.right = spacing / 4;
                            outRect.top = spacing / 4;
                        }
                    }
                }
            }
        }
    }
}
