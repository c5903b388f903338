/*
 * Drives a map screen whose places come from loader 0. The map fragment is found or created first,
 * and the places load only once it reports it is ready (onMapDismissed). At that point the subject
 * and text filter are read from preferences. The background query built by createPlaceQuery uses
 * tripId, filterText and the municipality preference, and its cursor goes to
 * mapFragment.onCursorLoaded. A new location or a changed visit restarts loader 0, so the query
 * runs again with the current field values. Preference keys are built from the list class name and
 * the app name, and some also from tripId, so tripId must be set before they are read.
 */
package com.velbevik.view.map;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.CheckBox;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Visit;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.map.locate.BrowseMapFragment;
import com.velbevik.view.loader.AsyncCursorLoader;

/**
 * Map counterpart of a guide POI list (view/browse): the places of the list's subject, filtered
 * like the list, are shown on a BrowseMapFragment. The map shares the list's state: its
 * preference keys are built from getListClass() and the subject is the one the list stored.
 * Checking a place adds it to or removes it from the trip (onItemChecked, in the subclasses); a
 * place that seems closed is added anyway once the user confirms.
 */
public abstract class BaseGuideBrowserMapActivity extends BaseMapViewActivity<MapViewFragment>
        implements LoaderManager.LoaderCallbacks<Cursor>, MapViewFragment.MapListener {

    /**
     * A place of the map with its check box.
     */
    public static final class MapItem {
        public final int poiId;
        /** mTrip id of the place. */
        public final int location;
        public final CheckBox checkBox;
        /**
         * The only mutable field; poiId, location and checkBox are fixed when the item is built.
         */
        public boolean selected;

        public MapItem(int poiId, int location, CheckBox checkBox, boolean selected) {
            this.poiId = poiId;
            this.location = location;
            this.checkBox = checkBox;
            this.selected = selected;
        }
    }

    /**
     * Visit values used by the map screens, the same as the list screens use: trip index 0 (the
     * main trip) and day 0.
     */
    static final class VisitDefaults {
        static final int FLAG = 0;
        static final int CATEGORY = 0;

        private VisitDefaults() {
        }
    }

    /**
     * Shows or hides the waiting indicator of the map.
     */
    protected final class MapHelper {
        /**
         * Both states use message 95: true sends it at once with sendEmptyMessage, false passes it
         * to postMessage.
         */
        public void setLoading(boolean loading) {
            if (loading) {
                sendEmptyMessage(95);
            } else {
                postMessage(95);
            }
        }
    }

    /**
     * An inner class, so the helper can reach this activity's message methods.
     */
    protected final MapHelper mapHelper = new MapHelper();

    /** Subject shown (stored by the list under getCurrentSubjectKey()). */
    protected int tripId = -1;
    /**
     * Last known device position. restoreState fills it from LocationCache only while it is null,
     * and onLocationResult replaces it with each non-null fix.
     */
    protected Location location;
    /** Text filter of the list. */
    protected String filterText;
    /**
     * Day and period passed to Visit.addVisitAtBestPosition when the user confirms adding a place
     * that seems closed.
     */
    protected int currentDayNumber;
    protected int periodType;
    // the place waiting for the "closed, add it anyway?" answer
    protected int pendingPoiId = -1;
    /**
     * Check box of pendingPoiId. After a confirmed add it is unchecked. Like pendingPoiId, it is
     * cleared after every answer, whatever the outcome, and again in onDestroy.
     */
    protected CheckBox pendingCheckBox;

    /** The list screen this map belongs to. */
    public abstract Class getListClass();

    /** Query of the places shown. */
    public abstract CursorProvider createPlaceQuery();

    /** Opens the list view of the same places. */
    abstract void openListView();

    protected abstract void onPoiSelected(int position, int poiId);

    public abstract void onItemChecked(MapItem item);

    protected abstract void onFilterSelected(int id, int poiId, String tag);

    @Override
    public Class getActivityClass() {
        return getListClass();
    }

    @Override
    protected int getLayoutId() {
        // A plain container: the exploration layout's own map fragment would sit beside the browse map.
        return R.layout.guide_browser_map_activity;
    }

    @Override
    protected MapViewFragment createMapFragment() {
        // After the activity is recreated, the fragment manager may already hold a MapViewFragment
        // in map_ex_fragment; reusing it avoids adding a second map.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_ex_fragment);
        if (fragment instanceof MapViewFragment) {
            return (MapViewFragment) fragment;
        }
        MapViewFragment mapViewFragment = new BrowseMapFragment();
        // commit is asynchronous, so the fragment returned here may not be attached yet when this
        // method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.map_ex_fragment, mapViewFragment).commit();
        return mapViewFragment;
    }

    @Override
    protected void setupMapFragment() {
        // Only reads state here; the loader is started later, in onMapDismissed, once the map can
        // show the places.
        restoreState();
    }

    /**
     * Reads the list's subject and filter. Returns false when the places can't be loaded.
     */
    protected boolean restoreState() {
        // tripId must be read first, because getMunicipalityKey and the other per-trip keys embed
        // it.
        tripId = prefs.getInt(getCurrentSubjectKey());
        filterText = prefs.getString(getMessageKey());
        if (location == null) {
            // A location that is already set, for example by onLocationResult, is kept rather than
            // replaced by the cached one.
            location = LocationCache.getInstance().getFreshLocation();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 0 is the only loader id this class uses with initLoader and restartLoader. The pending
        // check box is dropped so the view is not held after destroy.
        getSupportLoaderManager().destroyLoader(0);
        pendingCheckBox = null;
    }

    // =======
    // LOADING
    // =======

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The anonymous loader reads tripId, filterText and prefs only when loadInBackground runs
        // on a background thread, so every restart picks up their current values.
        return new AsyncCursorLoader(this) {
            @Override
            public final Object loadInBackground() {
                try {
                    // The per-trip municipality preference and the city info of tripId vary
                    // between loads; the remaining arguments are literals.
                    return createPlaceQuery().query(null, tripId, GuideUtils.getDefaultSortField(), null, null,
                            MtripDao.getInstance(getApplicationContext()), 0, filterText, 1, null, 0,
                            prefs.getString(getMunicipalityKey()),
                            CityAreaModel.loadCityInfo(MtripDao.getInstance(getApplicationContext()), tripId), -1, false);
                } catch (Exception e) {
                    // A failed query gives a null cursor instead of failing the load;
                    // onLoadFinished then hands null to the map fragment.
                    AppUtils.logException(e, false);
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A result that arrives while the activity is finishing, or before the map fragment
        // exists, is dropped.
        if (isFinishing() || mapFragment == null) {
            return;
        }
        mapFragment.onCursorLoaded(data);
    }

    /**
     * Nothing to clear here: this class keeps no reference to the cursor it passed on.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /** Reloads the places after the visit of a place changed. */
    protected final void updateSelection(int poiId) {
        // restartLoader drops the running load and queries again, so the map shows the changed
        // visit.
        if (!isFinishing()) {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onLocationResult(int requestOrigin, int requestCode, Location newLocation) {
        // A null fix is ignored and the last location is kept.
        if (newLocation == null || isFinishing()) {
            return;
        }
        location = newLocation;
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    // ===========
    // MAP EVENTS
    // ===========

    /** A place was tapped on the map (BrowseMapFragment's MapListener). */
    public boolean onMapEvent(int poiId) {
        onPoiSelected(-1, poiId);
        return true;
    }

    /** The map has been set up (BrowseMapFragment's MapListener). */
    public void onMapDismissed() {
        mapHelper.setLoading(false);
        // The places are loaded once the map is there to show them.
        if (restoreState()) {
            // initLoader reuses loader 0 if it already exists, so repeated ready callbacks don't
            // start extra queries.
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onResult2(int requestCode, String data, Object object) {
        super.onResult2(requestCode, data, object);
        // "closed for this day and period, add it anyway?": the user chose to add it
        if (requestCode == R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__
                && pendingPoiId > 0) {
            // The request code is the dialog's string resource id. pendingPoiId > 0 ignores
            // answers that arrive while no place is waiting; -1 is the idle value.
            try {
                // When addVisitAtBestPosition returns false, neither the check box nor the map
                // changes, but the pending state is still cleared below.
                if (Visit.addVisitAtBestPosition(pendingPoiId, currentDayNumber, periodType, VisitDefaults.FLAG, this,
                        MtripDao.getInstance(getApplicationContext()))) {
                    if (pendingCheckBox != null) {
                        pendingCheckBox.setChecked(false);
                    }
                    updateSelection(pendingPoiId);
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            // Clearing happens after success, after a false result and after an exception, so one
            // answer never applies to a later place.
            pendingPoiId = -1;
            pendingCheckBox = null;
        }
    }

    // ====
    // KEYS
    // ====

    private String listName() {
        AppSession.getInstance(getApplicationContext());
        return getListClass().getName();
    }

    /** The map fragment reads the subject under subtitle(): the key the list stored it under. */
    @Override
    public String subtitle() {
        return getCurrentSubjectKey();
    }

    public String getCurrentSubjectKey() {
        // Example: for list class com.x.ListA and app name G the key is
        // KY_CURRENT_SUBJECT_com.x.ListA_G; the map and the list share the value only if both
        // build the same string.
        return "KY_CURRENT_SUBJECT_" + listName() + "_" + AppSession.getAppName();
    }

    public String getMessageKey() {
        return "mess_" + listName() + "_" + AppSession.getAppName();
    }

    /**
     * Until restoreState runs, tripId is -1, so the per-trip keys name a different entry than the
     * list's.
     */
    public String getStartDateKey() {
        return "optComp_new_startdate_" + listName() + "_" + tripId + "_" + AppSession.getAppName();
    }

    public String getEndDateKey() {
        return "optComp_new_enddate_" + listName() + "_" + tripId + "_" + AppSession.getAppName();
    }

    public String getOptCompKey() {
        return "optComp_new_" + listName() + "_" + tripId + "_" + AppSession.getAppName();
    }

    public String getCategoryKey() {
        return "current_category_key_" + listName() + "_" + tripId + "_" + AppSession.getAppName();
    }

    public String getCurrentPositionPoiKey() {
        return "CURRENT_POSITION_POI_" + listName() + "_" + AppSession.getAppName();
    }

    public String getMunicipalityKey() {
        return "current_municipality_key_" + listName() + "_" + tripId + "_" + AppSession.getAppName();
    }
}
