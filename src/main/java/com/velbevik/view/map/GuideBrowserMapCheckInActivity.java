/*
 * Check-in variant of the guide map. Points are loaded by distance from the current location, and
 * tapping or checking one opens a journal note for it. An OK result for request 249 can flag the
 * POI for sharing and then opens the journal without base handling. Back and list navigation both
 * go to the check-in list.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.velbevik.AppNavigator;
import com.velbevik.cursors.LocationPoiQuery;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.loader.AsyncCursorLoader;

import org.mapsforge.a.a.a_2;

public class GuideBrowserMapCheckInActivity extends BaseGuideBrowserMapActivity {


    /**
     * Handles only request 249 with RESULT_OK. The POI is flagged only when the action equals
     * "send_by_fbk" ignoring case and the id extra is positive; -1 is the default when the extra
     * is missing.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        if (resultCode == Activity.RESULT_OK && requestCode == 249) {

            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("send_by_fbk")) {
                int poiId = intent.getIntExtra("ID_POI_KEY", -1);
                if (poiId > 0) {
                    prefs.setSouldShareOnFb(poiId);
                }
            }

            AppNavigator.openJournalMain(this, true);
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public final Class getListClass() {
        return GuideBrowserCheckInListActivity.class;
    }

    @Override
    public final void handleBackButton() {
        AppNavigator.openCheckInList(this);
    }

    /**
     * The loader queries POIs by distance for the trip id, using the stored message text as a
     * filter. It has no reference point when location is null. Any exception is logged and the
     * loader yields null instead of a cursor.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(this) {
            @Override
            public final Object loadInBackground() {
                return loadCursor();
            }

            private Cursor loadCursor() {

                try {
                    Cursor poiCursor;
                    MtripDao dao = MtripDao.getInstance(getApplicationContext());
                    int currentLocid = tripId;
                    a_2 currentLocationPoint = null;
                    if (location != null) {
                        currentLocationPoint = new a_2(location);
                    }
                    String message = prefs.getString(getMessageKey(), "");
                    prefs.getString(getMunicipalityKey(), "");
                    poiCursor = Poi.queryPoisByDistance(dao, currentLocid, currentLocationPoint, message);
                    return poiCursor;
                } catch (Exception e) {
                    AppUtils.logException(e, false);

                }

                return null;
            }
        };
    }

    @Override
    public final CursorProvider createPlaceQuery() {
        return new LocationPoiQuery(location);
    }


    @Override
    final void openListView() {
        AppNavigator.openCheckInList(this);
    }

    /**
     * A tap and a checkbox both open the note editor for the POI, so nothing is toggled on this
     * map.
     */
    @Override
    protected final void onPoiSelected(int position, int poiId) {
        AppNavigator.openJournalEditNote(this, false, poiId, true, -1);
    }

    @Override
    public final void onItemChecked(MapItem item) {
        AppNavigator.openJournalEditNote(this, false, item.poiId, true, -1);
    }

    /**
     * Filters have no effect on the check-in map.
     */
    @Override
    protected final void onFilterSelected(int id, int poiId, String tag) {
        // nothing to do on this screen
    }
}
