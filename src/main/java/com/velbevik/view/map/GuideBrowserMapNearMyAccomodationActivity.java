/*
 * Map of places near the user's accommodation, built on a fallback query that takes no location.
 * Checking an item toggles a visit for the POI in the main trip for the current day and period. An
 * existing visit is removed, and a missing one is added only if the place is open. Otherwise a
 * confirmation dialog opens, and the POI and checkbox are remembered. Tapping a POI opens its
 * option dialog, and back and list view both go to the near-accommodation list.
 */
package com.velbevik.view.map;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.FallbackPoiQuery;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.types.PlaceCategory;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideBrowserMapNearMyAccomodationActivity extends BaseGuideBrowserMapActivity {


    @Override
    public final CursorProvider createPlaceQuery() {
        return new FallbackPoiQuery();
    }

    @Override
    final void openListView() {
        AppNavigator.openNearAccommodationList(this);
    }

    @Override
    protected final void onPoiSelected(int position, int poiId) {
        onFilterSelected(poiId, position, filterText);
    }

    /**
     * Does nothing once the activity is finishing, so no visit change or dialog starts during
     * teardown. Otherwise the checkbox is forced checked first, and each outcome then sets it and
     * the selected flag from whether the remove or add succeeded.
     */
    @Override
    public final void onItemChecked(final MapItem item) {

        if (isFinishing()) {
            return;
        }

        item.checkBox.setChecked(true);
        MtripDao dao = MtripDao.getInstance(getApplicationContext());
        if (item.selected) {
            // A selected item changes only when both a day and a period are set; otherwise only
            // the checkbox was touched.
            if (currentDayNumber >= 0 && periodType >= 0) {
                // True when a visit already exists for this POI, day and period; the tap then
                // removes it.
                boolean canAddVisit = Visit.hasVisitForPoi(dao, item.poiId, currentDayNumber, periodType, VisitDefaults.FLAG);

                if (canAddVisit) {
                    boolean isVisitRemoved = Visit.removeVisit(item.poiId, currentDayNumber, periodType, true, true, VisitDefaults.FLAG, true, this, dao);
                    if (isVisitRemoved) {
                        item.checkBox.setChecked(true);
                        item.selected = false;
                    }
                    updateSelection(item.poiId);
                } else {
                    Poi poiAffected = new Poi(item.poiId, item.location);
                    // The date is the trip start plus currentDayNumber - 1 days in GMT. Day 4 is
                    // three days after the start, while days 0 and 1 keep the start date.
                    Calendar tripCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    Trip trip = Trip.getMainTrip(MtripDao.getInstance(getApplicationContext()));
                    tripCal.setTimeInMillis(trip.getStartDate());
                    if (currentDayNumber >= 2) {
                        tripCal.add(Calendar.DAY_OF_MONTH, currentDayNumber - 1);
                    }

                    // Availability is checked for both the date and the period's PlaceCategory,
                    // unlike the date-only isOpenOn check for unselected items.
                    if (poiAffected.isAvailableAt(tripCal.getTime(), dao, PlaceCategory.fromId(this.periodType))) {

                        boolean isVisitAdded = Visit.addVisitAtBestPosition(item.poiId, currentDayNumber, this.periodType, VisitDefaults.FLAG, this, dao);
                        if (isVisitAdded) {
                            item.checkBox.setChecked(false);
                            item.selected = true;
                        }

                        updateSelection(item.poiId);
                    } else {
                        // The pending POI and checkbox say what the closed-place dialog refers to.
                        // The string resource id also serves as the dialog's identifier.
                        pendingPoiId = item.poiId;
                        pendingCheckBox = item.checkBox;
                        AppNavigator.showDialogWithButtons(
                                this,
                                getString(R.string.Cancel),
                                getString(R.string.Add_to_the_trip),
                                getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                                R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__
                        );
                    }
                }
            }
        } else {
            // An unselected item is added without the day and period guard, using the date-only
            // opening check.
            Poi poiAffected = new Poi(item.poiId, item.location);
            Calendar tripCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            Trip trip = Trip.getMainTrip(MtripDao.getInstance(getApplicationContext()));
            tripCal.setTimeInMillis(trip.getStartDate());
            if (currentDayNumber >= 2) {
                tripCal.add(Calendar.DAY_OF_MONTH, currentDayNumber - 1);
            }

            if (poiAffected.isOpenOn(tripCal.getTime(), dao)) {

                boolean isVisitAdded = Visit.addVisitAtBestPosition(item.poiId, currentDayNumber, periodType, VisitDefaults.FLAG, this, dao);
                if (isVisitAdded) {
                    item.checkBox.setChecked(false);
                    item.selected = true;
                }

                updateSelection(item.poiId);
            } else {
                pendingPoiId = item.poiId;
                pendingCheckBox = item.checkBox;
                AppNavigator.showDialogWithButtons(
                        this,
                        getString(R.string.Cancel),
                        getString(R.string.Add_to_the_trip),
                        getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                        R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__
                );
            }
        }
    }

    /**
     * Opens the POI dialog with request value 71000, passing the filter id, trip id, POI id and
     * tag.
     */
    @Override
    public final void onFilterSelected(int id, int poiId, String tag) {
        PoiDialogFragment.showPoiWithOption(getSupportFragmentManager(),
                71000, id, tripId, poiId, true, tag);
    }

    @Override
    public final Class getListClass() {
        return GuideBrowserNearAccomodationListActivity.class;
    }

    @Override
    public final void handleBackButton() {
        AppNavigator.openNearAccommodationList(this);
    }
}
