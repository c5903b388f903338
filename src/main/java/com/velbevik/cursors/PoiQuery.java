/*
 * Returns trip visits by passing tripId, dayIndex, dayCount and the DAO unchanged to
 * Visit.queryTripVisitsByDay. Other arguments are ignored, and exceptions are not caught here.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Visit;

import java.util.ArrayList;
import java.util.Date;

public final class PoiQuery implements CursorProvider {
    @Override
    public final Cursor query(
        ArrayList<Integer> ids, int mode, String searchText, Date startDate, Date endDate,
        MtripDao dao, int dayIndex, String locale, int tripId, Object key,
        int offset, String sortOrder, SubjectInfo activity, int dayCount, boolean flag) {
        return Visit.queryTripVisitsByDay(tripId, dayIndex, dayCount, dao);
    }
}
