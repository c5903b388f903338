/*
 * Returns the point-of-interest cursor for the given locale, passing the held location wrapped in
 * a_2 when one is set. Every other query argument is ignored.
 */
package com.velbevik.cursors;

import android.database.Cursor;
import android.location.Location;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.mapsforge.a.a.a_2;

public final class LocationCursorSource implements CursorProvider {
    private Location location;

    public LocationCursorSource(Location location) {
        this.location = location;
    }

    @Override
    public Cursor query(ArrayList<Integer> voyageIds, int selectDay, String voyageRefId, Date currentTime, Date previousTime, MtripDao dao, int offset, String locale,
                        int userId, Object voyageQueryBuilder, int limit, String countryIso, SubjectInfo activityOption, int activeCategory, boolean isTravelGuideCurrentDate) {
        Cursor cursor = null;
        try {
            // A null location passes null instead of a wrapper. Any exception is logged, and the
            // method then returns null rather than throwing.
            cursor = Poi.querySubjectPois(locale, location != null ? new a_2(location) : null, dao);
        } catch (Exception ex) {
            AppUtils.logException(ex, false);
        }
        return cursor;
    }
}
