/*
 * Keeps the two text views of a related-place row, looked up once, next to the entry values that
 * TravelRowClickListener reads back when the row is tapped.
 */
package com.velbevik.view.fragment.poi.list;

import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;

/**
 * Row of a place related to a travel activity (the trip's travel rows): its title and subtitle,
 * and the place it stands for.
 */
public final class TravelRowHolder {

    private TravelRowHolder() {
    }

    /**
     * Views of one row, kept as the row's tag, with the values of the entry bound last.
     */
    public static final class Views {
        public final TextView titleView;
        public final TextView subtitleView;
        /** Id of the place of the row. */
        public int itemId;
        /** Position of the row in its list. */
        public int position;
        /** Sort order of the place in the activity. */
        public int sortOrder;

        public Views(final View row) {
            // Both views are found by id inside the row; a layout without titleTV or subtitleTV
            // leaves that field null.
            this.titleView = (TextView) row.findViewById(R.id.titleTV);
            this.subtitleView = (TextView) row.findViewById(R.id.subtitleTV);
        }
    }
}
