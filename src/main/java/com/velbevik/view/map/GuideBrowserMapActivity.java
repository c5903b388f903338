/*
 * Map screen of the guide browser whose behaviour depends on the guide type read from AppState.
 * Starting or restoring the screen loads that type and falls back to GUIDE when none is set. Each
 * preference key it builds embeds the type and the app name, and usually the trip id, so each
 * guide mode and trip keeps its own filters, dates and selection. Checking a map item does one of
 * three things by type: toggles a visit in the main trip for the current day and period, opens the
 * trip genius, or starts a background accommodation action. Date picks and request-45 results lead
 * back to the trip or trip genius screen.
 */
package com.velbevik.view.map;

import android.os.Bundle;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.LocationPoiQuery;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.settings.AppState;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.GuideType;
import com.velbevik.types.PlaceCategory;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.browse.BrowseUtils;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideBrowserMapActivity extends BaseGuideBrowserMapActivity implements DateSelectionDialog.DateSelectionListener {

    /**
     * Guide mode for this screen. It is set in startBackgroundServices and restoreState, read by
     * every key getter and by the switch in onItemChecked, and cleared in onDestroy.
     */
    private GuideType guideType;

    /**
     * Loads the guide type before the base class starts its services, so any key built during that
     * start already has a type. When the activity is finishing the field is left as it was, but
     * super is still called.
     */
    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        if (!isFinishing()) {
            guideType = AppState.getInstance().guideType;
            if (guideType == null) {
                guideType = GuideType.GUIDE;
            }
        }
        super.startBackgroundServices(savedInstanceState);
    }

    @Override
    public final Class getListClass() {
        return GuideBrowserListActivity.class;
    }

    /**
     * Reads the guide type straight from AppState instead of the defaulted field, so the list
     * opens with whatever AppState holds at that moment.
     */
    @Override
    public final void handleBackButton() {
        GuideType guideType = AppState.getInstance().guideType;
        int tripId = this.tripId;
        AppNavigator.openBrowserList(this, true, guideType, tripId, -1);
    }

    /**
     * After the base class handles the result, request code 45 sends ACCOMODATION_GENIUS mode to
     * the trip genius and every other mode to a trip reload from the DAO. Other request codes get
     * nothing extra here.
     */
    @Override
    public final void onResult2(int requestCode, String parameter, Object result) {
        super.onResult2(requestCode, parameter, result);

        if (requestCode == 45) {
            switch (guideType) {
                case ACCOMODATION_GENIUS:
                    AppNavigator.openTripGenius(this, true, -1);
                    return;
                default:
                    AppNavigator.loadTripFromDao(this, MtripDao.getInstance(getApplicationContext()));
                    break;
            }
        }
    }

    /**
     * The type is dropped after the base teardown; it is read from AppState again on the next
     * start or restore.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        guideType = null;
    }

    /**
     * Every key getter follows one pattern: touch AppSession, then join a fixed prefix, the guide
     * type text, a scope and the app name. This key and the two POI keys use the list activity's
     * class name as scope, so they are shared across trips. The others use the trip id; with trip
     * 7 the options key is "optComp_new_" + type + "_7_" + app name, so another trip gets its own
     * stored values.
     */
    @Override
    public final String getCurrentSubjectKey() {
        // Called only for its side effect; the returned session is not used before the static
        // getAppName call.
        AppSession.getInstance(getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + guideType.toString() + "_"
                + GuideBrowserListActivity.class.getName() + "_" + AppSession.getAppName();
    }

    @Override
    public final String getMessageKey() {
        AppSession.getInstance(getApplicationContext());
        return "mess" + guideType.toString() + "_"
                + AppSession.getAppName();
    }

    @Override
    public final String getStartDateKey() {
        AppSession.getInstance(getApplicationContext());
        return "optComp_new_startdate_" + guideType.toString() + "_" + tripId + "_"
                + AppSession.getAppName();
    }

    @Override
    public final String getEndDateKey() {
        AppSession.getInstance(getApplicationContext());
        return "optComp_new_enddate_" + guideType.toString() + "_" + tripId + "_"
                + AppSession.getAppName();
    }

    @Override
    public final String getOptCompKey() {
        AppSession.getInstance(getApplicationContext());
        return "optComp_new_" + guideType.toString() + "_" + tripId + "_"
                + AppSession.getAppName();
    }

    @Override
    public final String getCategoryKey() {
        AppSession.getInstance(getApplicationContext());
        return "current_category_key_" + guideType.toString() + "_" + tripId + "_"
                + AppSession.getAppName();
    }

    @Override
    public final String getSelectionKey() {
        AppSession.getInstance(getApplicationContext());
        return "current_selection_" + guideType.toString() + "_" + tripId + "_"
                + AppSession.getAppName();
    }

    @Override
    public final String getPoiKey() {
        AppSession.getInstance(getApplicationContext());
        return "id_poi_key_of_br_" + guideType.toString() + "_"
                + GuideBrowserListActivity.class.getName() + "_"
                + AppSession.getAppName();
    }

    @Override
    public final String getCurrentPositionPoiKey() {
        AppSession.getInstance(getApplicationContext());
        return "CURRENT_POSITION_POI_" + guideType.toString() + "_"
                + GuideBrowserListActivity.class.getName() + "_"
                + AppSession.getAppName();
    }

    @Override
    public final String getMunicipalityKey() {
        AppSession.getInstance(getApplicationContext());
        return "current_municipality_key_" + guideType.toString() + "_" + tripId + "_"
                + AppSession.getAppName();
    }


    /**
     * Places are queried around the location held by the base class.
     */
    @Override
    public final CursorProvider createPlaceQuery() {
        return new LocationPoiQuery(location);
    }


    /**
     * Uses the defaulted field, unlike handleBackButton.
     */
    @Override
    final void openListView() {
        AppNavigator.openBrowserList(this, true, guideType, tripId, -1);
    }

    /**
     * Same defaulting as startBackgroundServices, done before the base restore so the keys it
     * reads contain a type.
     */
    @Override
    protected final boolean restoreState() {
        guideType = AppState.getInstance().guideType;

        if (guideType == null) {
            guideType = GuideType.GUIDE;
        }

        return super.restoreState();
    }

    /**
     * A map POI tap goes through the same handler as a filter choice. The POI id fills the id slot
     * and the list position fills the poiId slot.
     */
    @Override
    protected final void onPoiSelected(int position, int poiId) {
        onFilterSelected(poiId, position, filterText);
    }


    /**
     * The guide type picks the behaviour, and types without a case do nothing. In the two
     * add-to-trip modes the checkbox is first forced checked. A selected item then loses its visit
     * for this day and period if it has one. Otherwise the POI is added only when it is open; if
     * it is not, a confirmation dialog opens.
     */
    @Override
    public final void onItemChecked(final MapItem item) {

        MtripDao dao = MtripDao.getInstance(this.getApplicationContext());
        switch (guideType) {
            case ADD_TO_MY_TRIP:
            case ADD_TO_MY_TRIP_FROM_FAVORITE:

                item.checkBox.setChecked(true);

                if (item.selected) {
                    // A selected item changes only after both a day and a period have been chosen;
                    // negative values mean none is set.
                    if (this.currentDayNumber >= 0 && this.periodType >= 0) {
                        // True when the POI already has a visit in this day and period, and in
                        // that case the tap removes it.
                        boolean canAddVisit = Visit.hasVisitForPoi(dao, item.poiId, currentDayNumber, periodType, VisitDefaults.FLAG);

                        if (canAddVisit) {
                            boolean isVisitRemoved = Visit.removeVisit(item.poiId, currentDayNumber, this.periodType, true, true, VisitDefaults.FLAG, true, this, dao);
                            if (isVisitRemoved) {
                                item.checkBox.setChecked(true);
                                item.selected = false;
                            }
                            updateSelection(item.poiId);
                        } else {
                            Poi poiAffected = new Poi(item.poiId, item.location);
                            // The visit date is the trip start plus currentDayNumber - 1 days,
                            // counted in GMT. Day 3 of a trip starting on the 10th gives the 12th,
                            // while days 0 and 1 both stay on the start date.
                            Calendar tripCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            Trip trip = Trip.getMainTrip(MtripDao.getInstance(getApplicationContext()));
                            tripCal.setTimeInMillis(trip.getStartDate());
                            if (currentDayNumber >= 2) {
                                tripCal.add(Calendar.DAY_OF_MONTH, currentDayNumber - 1);
                            }

                            // Checks opening for both the date and the period, converted to a
                            // PlaceCategory. The unselected branch below checks only the date.
                            if (poiAffected.isAvailableAt(tripCal.getTime(), dao, PlaceCategory.fromId(this.periodType))) {

                                boolean isVisitAdded = Visit.addVisitAtBestPosition(item.poiId, currentDayNumber, this.periodType, VisitDefaults.FLAG, this, dao);
                                if (isVisitAdded) {
                                    item.checkBox.setChecked(false);
                                    item.selected = true;
                                }

                                updateSelection(item.poiId);
                            } else {
                                // Records which POI and checkbox the closed-place dialog is about
                                // before showing it; no visit is added here. The message's
                                // resource id is also passed as the dialog's identifier.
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
                    // An unselected item is added without the day and period guard used above, so
                    // currentDayNumber and periodType reach addVisitAtBestPosition as they are.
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
                // Runs after either add-to-trip branch, including when a dialog was opened instead
                // of a change.
                mapHelper.setLoading(false);
                break;

            // Processes the POI's periods and jumps to the trip genius. It returns, so nothing
            // after the switch runs.
            case ACCOMODATION_GENIUS:
                //reuse this avtivity to show Accomodation geinus
                Poi.processPeriodsWithView(item.poiId, null, dao);
                AppNavigator.openTripGenius(this, true, -1);
                return;


            // Accommodation mode hands the POI to a background job with the default category
            // instead of editing visits here.
            case ACCOMODATION:
                item.checkBox.setChecked(true);
                BrowseUtils.runInBackground(item.poiId, VisitDefaults.CATEGORY, GuideBrowserMapActivity.this, guideType);
                break;


        }
    }


    /**
     * Delegates to BrowseUtils with the trip, guide type and fragment manager. The municipality
     * comes from the plain "current_municipality_key" preference, not from getMunicipalityKey().
     */
    @Override
    protected final void onFilterSelected(int id, int poiId, String tag) {
        BrowseUtils.handleAction(
                id,
                tripId,
                false,
                guideType,
                this,
                getSupportFragmentManager(),
                null,
                poiId,
                tag,
                prefs.getString("current_municipality_key")
        );
    }

    /**
     * Starts the date sync in the background and navigates right away, without waiting for it: to
     * the trip genius in that mode and to the trip screen otherwise.
     */
    @Override
    public final void onDatesSelected(int start, int end, int arrival) {
        UiHelper.syncTripInBackground(this, start, end, arrival);
        if (guideType == GuideType.ACCOMODATION_GENIUS) {
            AppNavigator.openTripGenius(this, true, -1);
        } else {
            AppNavigator.openTrip(this, true);
        }
    }
}
