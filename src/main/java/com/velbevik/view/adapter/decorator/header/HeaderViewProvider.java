package com.velbevik.view.adapter.decorator.header;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives the header view drawn pinned over a sectioned list.
 */
public interface HeaderViewProvider {

    /**
     * The header with the given id, filled for the row at the position, measured and laid out
     * for the list's width.
     */
    View getHeaderView(RecyclerView parent, int headerId, int position);
}
