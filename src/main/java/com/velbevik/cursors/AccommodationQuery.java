/*
 * Builds a one-row cursor with columns _id, ZA_ZIDSHARE and ZTYPE, holding the constructor's row
 * id, its share id and the fixed type text "accommodation". Every argument of query is ignored. If
 * building the cursor throws, the error is reported and null is returned.
 */
package com.velbevik.cursors;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class AccommodationQuery implements CursorProvider {
    private int rowId;
    private int shareId;

    public AccommodationQuery(int rowId, int shareId) {
        this.rowId = rowId;
        this.shareId = shareId;
    }

    @Override
    public final Cursor query(
        ArrayList<Integer> ids, int mode, String searchText, Date startDate, Date endDate,
        MtripDao dao, int dayIndex, String locale, int tripId, Object key,
        int offset, String sortOrder, SubjectInfo activity, int dayCount, boolean flag) {
        Cursor result;
        try {
            // The second argument is only the initial row capacity, which matches the single row
            // added.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "ZA_ZIDSHARE", "ZTYPE"}, 1);
            cursor.addRow(new Object[]{rowId, shareId, "accommodation"});
            result = cursor;
        } catch (Exception e) {
            AppUtils.reportError(e, false);
            result = null;
        }

        return result;
    }
}
