/*
 * Looks up POIs by an id parsed from key's text form, so key may be an Integer, the String "42",
 * or any object whose toString gives a decimal integer. A null key yields null. A parse or query
 * failure is reported and also yields null.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public final class ParsedIdQuery implements CursorProvider {
    @Override
    public final Cursor query(
        ArrayList<Integer> ids, int mode, String searchText, Date startDate, Date endDate,
        MtripDao dao, int dayIndex, String locale, int tripId, Object key,
        int offset, String sortOrder, SubjectInfo activity, int dayCount, boolean flag) {
        Cursor result;
        if (key != null) {
            try {
                result = Poi.queryPoisById(dao, Integer.valueOf(key.toString()).intValue());
            } catch (Exception e) {
                AppUtils.reportError(e, false);
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }
}
