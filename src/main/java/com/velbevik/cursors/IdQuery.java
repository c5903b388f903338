/*
 * Adapts CursorProvider to Poi.queryTourPois. It passes the call's locale, mode, search text and
 * joinTags flag, together with the category id fixed at construction and the DAO. All other
 * arguments are unused.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class IdQuery implements CursorProvider {
    private final int categoryId;

    public IdQuery(int categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public final Cursor query(
        ArrayList<Integer> ids, int mode, String searchText, Date startDate, Date endDate,
        MtripDao dao, int dayIndex, String locale, int tripId, Object key,
        int offset, String sortOrder, SubjectInfo activity, int dayCount, boolean joinTags) {
        Cursor result;
        try {
            result = Poi.queryTourPois(locale, mode, searchText, joinTags, categoryId, dao);
        } catch (Exception e) {
            // A failed query yields null instead of an exception, so callers must check for null.
            AppUtils.reportError(e, false);
            result = null;
        }

        return result;
    }
}
