/*
 * Supplies the views for pinned section headers. getHeaderView looks the header id up in a cache.
 * On a miss it asks the adapter for a header holder, binds it once for the given position,
 * measures and lays it out with headerWidth and headerLeft, and stores it. Subclasses change only
 * those two hooks, and invalidate empties the cache.
 */
package com.velbevik.view.adapter.decorator.header;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.view.adapter.decorator.SectionAdapter;

/**
 * Makes header views with the adapter's header holder and keeps one per header id, so a pinned
 * header is built once. The header spans the list's full width.
 */
public class StickyHeaderViewProvider implements HeaderViewProvider {

    private final SectionAdapter adapter;
    /**
     * Keyed by header id, with one holder per section. Entries are removed only by invalidate.
     */
    private final SparseArray<RecyclerView.ViewHolder> headers = new SparseArray<RecyclerView.ViewHolder>();

    public StickyHeaderViewProvider(SectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getHeaderView(RecyclerView parent, int headerId, int position) {
        RecyclerView.ViewHolder holder = headers.get(headerId);
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent);
            if (holder == null) {
                // The adapter offers no header holder. Nothing is cached, so the next call asks
                // the adapter again.
                return null;
            }
            // Binding happens only when a header is built, so later rows with the same id reuse
            // this content until invalidate is called.
            adapter.onBindHeaderViewHolder(holder, position);
            layoutHeader(parent, holder.itemView);
            headers.put(headerId, holder);
        } else if (holder.itemView.getWidth() != headerWidth(parent)) {
            layoutHeader(parent, holder.itemView);
        }
        return holder.itemView;
    }

    /**
     * Width available to the header.
     */
    protected int headerWidth(RecyclerView parent) {
        return parent.getWidth();
    }

    /**
     * Left edge of the header.
     */
    protected int headerLeft(RecyclerView parent) {
        return 0;
    }

    private void layoutHeader(RecyclerView parent, View header) {
        // Headers without layout params get ones that make them fill the width and wrap their
        // height.
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int width = headerWidth(parent);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        // UNSPECIFIED lets the header take the height its content needs, so the list height only
        // serves as a size hint.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, 0, header.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, 0, header.getLayoutParams().height);
        header.measure(childWidth, childHeight);
        int left = headerLeft(parent);
        // The header is laid out at top 0; its vertical position on screen is decided where it is
        // drawn.
        header.layout(left, 0, left + header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    /**
     * Forgets the built headers, e.g. after the data changed.
     */
    public void invalidate() {
        headers.clear();
    }
}
