/*
 * Chooses the POI query from the sort mode and the optional a_2 center, and ignores most arguments
 * of the CursorProvider contract.
 */
package com.velbevik.cursors;

import android.database.Cursor;

import com.velbevik.dao.MtripDao;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;

import org.mapsforge.a.a.a_2;

import java.util.ArrayList;
import java.util.Date;

public final class PoiCursorProvider implements CursorProvider {
    private a_2 center;
    private final int sortMode;

    public PoiCursorProvider(a_2 center, int sortMode) {
        this.center = center;
        this.sortMode = sortMode;
    }

    @Override
    public final Cursor query(ArrayList<Integer> ids, int categoryId, String name, Date startDate, Date endDate,
            MtripDao dao, int type, String search, int page, Object extra, int mode, String orderBy,
            SubjectInfo activity, int count, boolean visibleOnly) {
        try {
            // Mode 2 sorts by name and mode 0 with a center queries nearby POIs. Every other case
            // sorts by distance when a center exists and by name when it does not; for example,
            // mode 1 with a center reaches the distance query.
            int currentMode = sortMode;
            if (currentMode != 0) {
                if (currentMode == 2) {
                    return Poi.querySubjectPois(categoryId, "name", null, search, false, dao);
                }
            } else if (center != null) {
                return Poi.queryNearbyPois(dao, categoryId, center, -1);
            }
            if (center == null && AppUtils.isGpsDisabled(dao.context)) {
                return Poi.querySubjectPois(categoryId, "name", null, search, false, dao);
            }
            if (center == null) {
                return Poi.querySubjectPois(categoryId, "name", null, search, false, dao);
            }
            return Poi.querySubjectPois(categoryId, "distance", center, search, false, dao);
        } catch (Exception e) {
            AppUtils.logException(e, false);
            // Errors are logged and the caller receives a null cursor.
            return null;
        }
    }
}
