/*
 * Reads the subject id from the adapter's cursor at tap time rather than when the listener is
 * made, so it uses whatever cursor the adapter holds by then.
 */
package com.velbevik.view.guide;

import android.database.Cursor;
import android.view.View;

import com.velbevik.cursors.GuideLauncher;
import com.velbevik.tools.AppUtils;

/**
 * The trailing "more" tile of the tours row: opens the browse list of the tour subject the tiles
 * come from (the ZIDMTRIP column of the first row). With no rows there is no subject, and the tap
 * does nothing.
 */
final class MoreClickListener implements View.OnClickListener {

    private final GuideTourFragment.MoreAdapter adapter;

    public MoreClickListener(GuideTourFragment.MoreAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        try {
            final Cursor cursor = adapter.getCursor();
            // A null, closed or empty cursor ends the tap here. moveToFirst also places the cursor
            // on the first row, which the read below relies on.
            if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
                return;
            }
            final int subjectColumn = cursor.getColumnIndex("ZIDMTRIP");
            // getColumnIndex gives -1 when the cursor has no ZIDMTRIP column.
            if (subjectColumn < 0) {
                return;
            }
            final int subjectId = cursor.getInt(subjectColumn);
            // Only positive ids are opened; 0 or a negative id does nothing.
            if (subjectId > 0) {
                GuideLauncher.openGuideById(subjectId, view.getContext());
            }
        } catch (Exception e) {
            // Any failure while reading the cursor or opening the guide is logged, and the tap is
            // dropped.
            AppUtils.logException(e, false);
        }
    }
}
