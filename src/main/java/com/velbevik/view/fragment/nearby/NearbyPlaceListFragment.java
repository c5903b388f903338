/*
 * Finds the POI named by the inherited poiId and shows its nearby places as one entry per city
 * area. The entries are built from a CityAreaModel cursor, and each one becomes a
 * PointPoiListFragment tab. canLoadData must succeed before loadSubjects runs, because it stores
 * the POI that loadSubjects, openMap and createSubjectFragment all read.
 */
package com.velbevik.view.fragment.nearby;

import android.database.Cursor;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Poi;
import com.velbevik.model.SearchItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CharConstants;
import com.velbevik.tools.CommonUtils;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.fragment.poi.list.base.BasePoiListFragment;
import com.velbevik.view.fragment.poi.list.base.PointPoiListFragment;

import java.util.ArrayList;

public final class NearbyPlaceListFragment extends BaseNearbyFragment {

    /**
     * Set only by canLoadData; stays null when the lookup finds nothing.
     */
    private Poi nearbyPlace;

    @Override
    protected final void openMap() {
        // Nothing opens until canLoadData has found the POI.
        if (nearbyPlace != null) {
            AppNavigator.openMapCentered(NavigationMode.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_PLACE,
                    getActivity(), nearbyPlace.poiId);
        }
    }

    @Override
    protected final boolean canLoadData() {
        // The lookup result is kept, so a later call to canLoadData replaces or clears the POI the
        // other methods use.
        nearbyPlace = Poi.findPoi(poiId, getDatabase());
        return nearbyPlace != null;
    }

    @Override
    protected final ArrayList<SearchItem> loadSubjects() {

        final ArrayList<SearchItem> entries = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Needs nearbyPlace from canLoadData. If it is null, the exception lands in the outer
            // catch and an empty list is returned.
            cursor = CityAreaModel.queryCityArea(getDatabase(), getDatabase().context, nearbyPlace,
                    nearbyPlace.poiId);
            // A null cursor skips the loop, so the result is an empty list.
            while (cursor != null && cursor.moveToNext()) {
                // The per-row catch logs a bad row and moves on to the next one, so one bad row
                // does not drop the rest.
                try {
                    final SearchItem cityArea = new SearchItem();

                    final int idMtrip = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                    // This column holds a colour string that is parsed into the entry's kind, not
                    // a display name.
                    final String name = cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR"));
                    final String symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    final int color;
                    // A blank colour string falls back to the ultra-light grey resource; otherwise
                    // the string is parsed.
                    if (CommonUtils.isBlank(name)) {
                        color = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor);
                    } else {
                        color = AppUtils.parseColor(name);
                    }
                    // A blank symbol falls back to the shared default symbol character.
                    final String symbolChar = CommonUtils.isBlank(symbol) ? CharConstants.SYMBOL_CHAR : symbol;

                    cityArea.label = symbolChar;
                    cityArea.kind = color;
                    // The category count later travels to the tab fragment and decides whether
                    // rows show their category line.
                    cityArea.length = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_COUNT"));
                    // Every entry carries its own row position, which later becomes its tab view id.
                    cityArea.offset = cursor.getPosition();
                    cityArea.id = idMtrip;
                    entries.add(cityArea);

                } catch (Exception ex) {
                    AppUtils.logException(ex, false);
                }
            }

        } catch (Throwable t) {
            AppUtils.logException(t, false);
        } finally {
            // Closes the cursor on every path, including after a failure.
            AppUtils.closeQuietly(cursor);
        }

        return entries;
    }

    @Override
    final BasePoiListFragment createSubjectFragment(SearchItem item) {
        // The entry id becomes the subject id, the label becomes the symbol and the length becomes
        // the category count of the new tab.
        return PointPoiListFragment.newInstance(item.id, nearbyPlace,
                nearbyPlace.poiId, item.label, item.length);
    }

    /**
     * Always reports the event as not handled.
     */
    @Override
    public final boolean onAccept() {
        return false;
    }

    @Override
    public final boolean onReject() {
        return false;
    }

    @Override
    public final boolean isOffline() {
        return false;
    }
}
