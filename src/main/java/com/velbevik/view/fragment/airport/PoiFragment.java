/*
 * Builds the airport guide's tab list from a database cursor and creates one AirportFragment per
 * tab. Each one gets the subject's id, symbol and count, plus the gate, airport code and side
 * taken from this fragment's arguments. It is also the Host of those subject lists: it answers the
 * location filter itself with the airport area and forwards map and position events to its own
 * parent when that parent is a Host.
 */
package com.velbevik.view.fragment.airport;

import android.database.Cursor;
import android.os.Bundle;

import com.velbevik.dao.MapPoiDao;
import com.velbevik.model.SearchItem;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.airport2.AirportFragment;
import com.velbevik.view.fragment.airport2.AirportFragment.Host;

import org.mapsforge.core.model.GeoPoint;

import java.util.ArrayList;

/**
 * The airport guide's places: one tab per subject with places in the selected guides, in the order
 * of MapPoiDao.querySubjectsWithPois. The airport map (PoiGateOverlay) reads the tab position this
 * fragment saves under its description() key and shows the places of the subject at that position
 * of the same query, so both must keep this order. Each tab lists its places around the gate given
 * in the arguments ("gate", "iata", "terminal", "is_arrival").
 */
public class PoiFragment extends AirportGuideListFragment {

    @Override
    protected ArrayList<SearchItem> loadSubjects() {
        ArrayList<SearchItem> subjects = new ArrayList<>();
        Cursor c = null;
        try {
            // A failure anywhere while reading rows is logged, and the subjects read so far are
            // still returned, so the tab list can be shorter than the query result.
            c = MapPoiDao.querySubjectsWithPois(getDatabase());
            // A null cursor gives an empty list rather than an error.
            while (c != null && c.moveToNext()) {
                SearchItem item = new SearchItem();
                item.id = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                item.label = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
                // the tab's background colour
                item.kind = AppUtils.parseColor(c.getString(c.getColumnIndex("ZA_MAINCOLOR")));
                // detail carries the symbol through to createFragment, which passes it to
                // AirportFragment.newInstance.
                item.detail = c.getString(c.getColumnIndex("ZSYMBOL"));
                subjects.add(item);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            // The cursor is closed on every path, including after an exception; c may still be
            // null here.
            AppUtils.closeCursor(c);
        }
        return subjects;
    }

    @Override
    AirportFragment createFragment(SearchItem subjectInfo) {
        // Without arguments, gate and iata are null and the side defaults to false.
        Bundle args = getArguments();
        return AirportFragment.newInstance(subjectInfo.id, subjectInfo.detail, subjectInfo.count,
                args != null ? args.getString("gate") : null,
                args != null ? args.getString("iata") : null,
                args != null && args.getBoolean("is_arrival"));
    }

    /** The places are listed around the departure gate. */
    @Override
    public boolean isGateBased() {
        return true;
    }

    /** Nothing is done on reject: false lets the caller go on. */
    @Override
    public boolean onReject() {
        return false;
    }

    // ---- Host of the subject lists: the airport's area filters them; the rest is handed on to
    // this fragment's own host (the airport screen with its map), if there is one.

    @Override
    public BoundingBox getLocationFilter() {
        return airportArea;
    }

    @Override
    public void onMapPointChanged(AirportPoint position) {
        // When the parent is not a Host the event is dropped; the same holds for the three methods
        // below.
        if (getParentFragment() instanceof Host) {
            ((Host) getParentFragment()).onMapPointChanged(position);
        }
    }

    @Override
    public void onGeoPointChanged(GeoPoint position) {
        if (getParentFragment() instanceof Host) {
            ((Host) getParentFragment()).onGeoPointChanged(position);
        }
    }

    @Override
    public void onHostRefresh() {
        if (getParentFragment() instanceof Host) {
            ((Host) getParentFragment()).onHostRefresh();
        }
    }

    @Override
    public void onPositionChanged(int rowId, int rowPosition) {
        if (getParentFragment() instanceof Host) {
            ((Host) getParentFragment()).onPositionChanged(rowId, rowPosition);
        }
    }
}
