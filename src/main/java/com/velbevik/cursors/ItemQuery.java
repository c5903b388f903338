/*
 * Returns the share POIs for the share id carried in key, or null when no DAO is given, ignoring
 * every other argument.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;

import java.util.ArrayList;
import java.util.Date;

public final class ItemQuery implements CursorProvider {
    @Override
    public final Cursor query(
        ArrayList<Integer> ids, int mode, String searchText, Date startDate, Date endDate,
        MtripDao dao, int dayIndex, String locale, int tripId, Object key,
        int offset, String sortOrder, SubjectInfo activity, int dayCount, boolean flag) {
        // key must be an Integer here, otherwise the cast throws ClassCastException, which is not
        // caught.
        return null != dao ? Poi.querySharePois(dao, (Integer) key) : null;
    }
}
