/*
 * Extends RecyclerView with list-style helpers: it reads the first and last visible positions from
 * a linear or staggered grid layout manager, scrolls to a position, and keeps an optional empty
 * view in step with the adapter's item count. setAdapter moves one AdapterDataObserver from the
 * old adapter to the new one. That observer recomputes the empty view whenever items are reset,
 * inserted or removed. detachAdapter and release drop both the adapter and the empty view. The
 * nested ParallaxScrollListener sums vertical scroll deltas, moves a header at half that distance
 * and passes the running total to an optional listener.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.ScrollViewParallaxAnim;

/**
 * RecyclerView that reports visible positions for linear and staggered grid layouts
 * and shows an empty view while its adapter has no items.
 */
public class StickyListHeadersRecyclerGridView extends RecyclerView {

    public StickyListHeadersRecyclerGridView(Context context) {
        super(context);
    }

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the adapter position of the first visible item. It returns 0 when there is no layout
     * manager, when the layout manager is another kind, or when a lookup throws. For a staggered
     * grid it takes the first span's first completely visible item; for a linear layout it takes
     * the first item that is at least partly visible. A real position 0 and a failed lookup both
     * give 0.
     */
    public int getFirstVisiblePosition() {
        try {
            final LayoutManager layout = getLayoutManager();
            if (layout != null) {
                if (layout instanceof StaggeredGridLayoutManager) {
                    final int[] firstPos = (((StaggeredGridLayoutManager) layout).findFirstCompletelyVisibleItemPositions(positions));
                    if (firstPos != null && firstPos.length > 0) {
                        return firstPos[0];
                    } else {
                        return 0;
                    }
                } else if (layout instanceof LinearLayoutManager) {
                    return ((LinearLayoutManager) layout).findFirstVisibleItemPosition();
                }
            }
        } catch (Exception ex) {
            // Any exception during the lookup is swallowed and reported as position 0.
            return 0;
        }
        return 0;
    }


    /**
     * Scroll to new position
     */
    public void setSelection(int position) {
        final LayoutManager layout = getLayoutManager();
        // Positions at or past the item count are ignored: with 10 items, 9 scrolls and 10 does
        // nothing. The count comes from the layout manager, not the adapter.
        if (layout != null && position < getLayoutManager().getItemCount()) {
            layout.scrollToPosition(position);
        }
    }

    /**
     * Passed as the output array to the staggered grid position lookups.
     */
    private int[] positions;

    /**
     * Scroll to new position
     */
    public void setSelectionNew(int position) {
        // Unlike setSelection, this does no bounds check and aligns the item with the top edge.
        scrollToPositionTop(position);
    }

    public final void scrollToPositionTop(int position) {
        // Scrolls so the item's top edge sits at offset 0 from the list's top. It does nothing for
        // a layout manager that is not a LinearLayoutManager, including
        // StaggeredGridLayoutManager.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Same lookup as getFirstVisiblePosition but from the end. A staggered grid gives the first
     * span's last completely visible item, and a linear layout gives its last item that is at
     * least partly visible. Every failure or unsupported layout gives 0.
     */
    public int getLastVisiblePosition() {
        try {
            final LayoutManager layout = getLayoutManager();
            if (layout != null) {
                if (layout instanceof StaggeredGridLayoutManager) {
                    final int[] pos = (((StaggeredGridLayoutManager) layout).findLastCompletelyVisibleItemPositions(positions));
                    if (pos != null && pos.length > 0) {
                        return pos[0];
                    } else {
                        return 0;
                    }
                } else if (layout instanceof LinearLayoutManager) {
                    return ((LinearLayoutManager) layout).findLastVisibleItemPosition();
                }
            }
        } catch (Exception ex) {
            return 0;
        }
        return 0;
    }

    /**
     * Differs from getLastVisiblePosition only for linear layouts, where a partly clipped last
     * item is left out. For example, if items 0 to 5 are on screen and 5 is cut off, this returns
     * 4 while getLastVisiblePosition returns 5.
     */
    public final int getLastCompletelyVisiblePosition() {
        try {
            final LayoutManager layout = getLayoutManager();
            if (layout != null) {
                if (layout instanceof StaggeredGridLayoutManager) {
                    final int[] pos = (((StaggeredGridLayoutManager) layout).findLastCompletelyVisibleItemPositions(positions));
                    if (pos != null && pos.length > 0) {
                        return pos[0];
                    } else {
                        return 0;
                    }
                } else if (layout instanceof LinearLayoutManager) {
                    return ((LinearLayoutManager) layout).findLastCompletelyVisibleItemPosition();
                }
            }
        } catch (Exception ex) {
            return 0;
        }
        return 0;
    }

    /**
     * Shown only while the attached adapter reports zero items; null means no empty-view handling
     * at all.
     */
    private View emptyView;
    /**
     * Only these three callbacks can change the item count, so only they recompute the empty view;
     * item changes and moves leave the count as it is and are not handled.
     */
    private final AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            updateEmptyView();
        }
    };

    public void setEmptyView(View emptyOrLoadingView) {
        this.emptyView = emptyOrLoadingView;
        // The view starts hidden and is shown only if an adapter is already set and empty; with no
        // adapter it stays gone until setAdapter runs.
        if (emptyOrLoadingView != null) {
            emptyOrLoadingView.setVisibility(View.GONE);
        }
        updateEmptyView();
    }

    final void updateEmptyView() {
        // Without an adapter the visibility is left as it is, so a view forced visible by
        // showEmptyView stays visible.
        if (emptyView != null && getAdapter() != null) {
            boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A manual override: the next reset, insert or remove event from the adapter recomputes
     * visibility and can undo it.
     */
    public final void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Like hideEmptyView, this holds only until the next adapter event recomputes the visibility.
     */
    public final void showEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public final void detachAdapter() {
        // setAdapter(null) first unregisters the observer from the current adapter, and its
        // updateEmptyView call does nothing without an adapter. Clearing emptyView afterwards
        // stops any later call from touching that view.
        setAdapter(null);
        emptyView = null;
    }

    /**
     * Same as detachAdapter, when the list is given up.
     */
    public final void release() {
        detachAdapter();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Removing the observer from the old adapter before replacing it stops that adapter's
        // later changes from toggling the empty view. Passing the same adapter again unregisters
        // and then re-registers it, so it is never registered twice. The empty view is recomputed
        // at once for the new adapter.
        try {
            Adapter oldAdapter = getAdapter();
            if (oldAdapter != null) {
                oldAdapter.unregisterAdapterDataObserver(adapterObserver);
            }
            super.setAdapter(adapter);
            if (adapter != null) {
                adapter.registerAdapterDataObserver(adapterObserver);
            }
            updateEmptyView();
        } catch (final Exception ex) {
            // Any exception is logged rather than thrown, and the steps after the failing one do
            // not run.
            AppUtils.logError(ex, false);
        }
    }

    // Parallax
    public static final class ParallaxScrollListener extends OnScrollListener {
        /**
         * Sum of every dy seen since this listener was created, in pixels; only onScrolled changes
         * it.
         */
        private int scrollOffset = 0;
        private final View headerView;

        public ParallaxScrollListener(View headerView) {
            this.headerView = headerView;
        }

        /**
         * Optional receiver of the running scroll offset, set through setParallaxListener, which
         * returns this listener for chaining.
         */
        private ScrollViewParallaxAnim.ScrollListener listener;

        public final ParallaxScrollListener setParallaxListener(ScrollViewParallaxAnim.ScrollListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            scrollOffset += dy;
            if (headerView != null) {
                // Integer division halves the offset before it becomes a float, so the header
                // moves half the scrolled distance. After scrolls of 10 and 5 pixels the offset is
                // 15 and the header is translated by 7.
                headerView.setTranslationY(scrollOffset / 2);
            }
            if (listener != null) {
                // The listener gets the full running offset, not the halved one and not this
                // call's dy.
                listener.onScroll(scrollOffset);
            }
        }
    }
}
