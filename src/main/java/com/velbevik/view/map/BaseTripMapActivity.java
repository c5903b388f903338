/*
 * Runs a trip itinerary screen that pairs a map fragment with a horizontal pager of the active
 * trip's visits for one day, and keeps the pager, the map markers, the date strip and stored
 * preferences in step. Data arrives through loaders that all run the same day query. Loader 0
 * fills the pager, and loader 3 refills it after a day change or a visit delete and then starts
 * loader 4, whose cursor goes to the map fragment. Swiping to a row moves that row's marker and
 * stores its id. Tapping a row writes the day, period and selection to the database and
 * preferences before the visit dialog opens. tripSession is shared by all of these and is loaded
 * inside the loader when it is still null.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.PoiQuery;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.types.NavigationMode;
import com.velbevik.types.ViewMode;
import com.velbevik.view.adapter.CursorPagerAdapter;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.rating.ReviewListDialog;
import com.velbevik.view.datepicker.DateChangeListener;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.dialog.PoiVisitedDialog;
import com.velbevik.view.trip.dialog.TripPoiDialog;

/**
 * Subclasses supply the concrete map fragment type T. This class answers the loader, date-strip,
 * map and visit-dialog callbacks itself, so one activity instance is the listener for all of them.
 */
public abstract class BaseTripMapActivity<T extends MapViewFragment> extends BaseMapViewActivity<T>
        implements LoaderManager.LoaderCallbacks<Cursor>, DateChangeListener,
        MapViewFragment.MapListener, TripPoiDialog.PoiActionListener {

    /**
     * Horizontal pager of visit rows. It is set in setupMapFragment and set to null in onDestroy.
     */
    protected BannerGallery gallery;
    /**
     * Visit whose poiId marks the highlighted row in bindView. After an accommodation delete it is
     * replaced by the default Poi, or by null when none exists.
     */
    protected Poi dayVisit;
    /**
     * Active trip. When it is null, the loader's background query loads it, and getCurrentDay
     * falls back to day 1.
     */
    protected Trip tripSession;
    /**
     * Read once from the poi key in startBackgroundServices. bindCursor and rebindCursor reset it
     * to -1.
     */
    protected int savedPosition;
    /**
     * Read from the zoomKey preference, which a row click fills with the map zoom level. It is -1
     * when nothing was stored, and the key is removed right after reading.
     */
    protected int savedPoiIndex;
    /**
     * When true, the next handled page selection moves the marker without centring the map.
     * onPageSelected then resets it to false.
     */
    protected boolean suppressSelection = false;
    /**
     * Starts true and is set true again by reloadTrip, so the next page-selected event only clears
     * it. bindCursor and rebindCursor clear it before selecting page 0.
     */
    boolean ignorePageChange = true;
    /**
     * A row click sets it to the _id of the row before the clicked one, through getIdAtPosition.
     * It starts at -1 and keeps its last value when row 1 is clicked. onVisitedClicked passes it
     * on as the day number.
     */
    int selectedRowIndex = -1;
    /**
     * True when the last clicked row was row 1. onVisitedClicked passes both it and its negation.
     */
    boolean isFirstDay;
    /**
     * Copied from the trip's current day on the loader thread each time a query runs.
     */
    int currentDay = 0;
    /**
     * initialized is set once startBackgroundServices has read the preferences. mapModeEnabled
     * copies the GuideCache flag at that moment.
     */
    protected boolean initialized, mapModeEnabled;
    /**
     * Row width in pixels: seven eighths of the screen width, using integer division. For a 1080
     * px screen it is 1080 - 135 = 945.
     */
    private int rowWidth;
    /**
     * Column names of the visit query. onDestroy clears the array and drops it.
     */
    private String[] cursorProjection = new String[]{ "_id",
			"ZA_ZRATING", "ZA_ZNAME", "ZA_ZPICTURE",
			"ZCATEGORY_ZNAME", "ZVISIT_ZDAYNUMBER", "ZVISIT_ZPERIODTYPE",
			"ZA_ZLATITUDE", "ZA_ZLONGITUDE", "ZVISIT_ZORDERINPERIOD",
			"ZA_ZIDMTRIP", "ZCITYAREA_ZNAME", "ZA_ZSUBJECT" };

    /**
     * Every loader result goes through dispatchLoadResult, which routes it by loader id.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        dispatchLoadResult(loader, data);
    }

    /**
     * The three date-strip callbacks behave the same way. Once the map fragment exists, they store
     * the newly shown day and reload its visits; before that they do nothing.
     */
    @Override
    public final void onDateSettled(int position) {
        if (mapFragment == null)
            return;
        reloadTrip();
    }

    @Override
    public final void onDateSwipedBack(int position) {
        if (mapFragment == null)
            return;

        reloadTrip();
    }

    @Override
    public final void onDateChanged(int position) {
        if (mapFragment == null)
            return;

        reloadTrip();
    }

    /**
     * The page guard is raised first, so the next page-selected event is ignored.
     * tripSession.currentDayNumber is then set before loader 3 restarts, because loadInBackground
     * queries that field. The database call stores the same day together with the trip's ids.
     */
    private void reloadTrip() {
        ignorePageChange = true;
        if (tripSession != null) {
            // The date strip's displayed position is used directly as the day number.
            tripSession.currentDayNumber = dateFragment.getDisplayPosition();
            // save in db
            Trip.setCurrentDayInRange(MtripDao.getInstance(getApplicationContext()),
                    tripSession.currentDayNumber, tripSession.dbId,
                    tripSession.shareId);
        }
        // When loader 3 finishes it also restarts loader 4, so one reload refreshes both the pager
        // and the map markers. onCreateLoader never reads the args bundle.
        Bundle args = new Bundle();
        args.putBoolean("facebook-session", true);
        // reload the list with the new day selected
        getSupportLoaderManager().restartLoader(3, args, this);
    }

    /**
     * Set in setupMapFragment. reloadTrip reads its displayed position, so it must be set before
     * any date callback reaches reloadTrip.
     */
    private TripDateFragment dateFragment;

    /**
     * Destroys loaders 0, 3 and 4, the ids this class starts. It then detaches the gallery adapter
     * and drops the inflater, the visit, the projection array and the trip session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().destroyLoader(3);
        getSupportLoaderManager().destroyLoader(4);
        inflater = null;
        if (gallery != null) {
            gallery.setAdapter(null);
            gallery = null;
        }
        dayVisit = null;
        CommonUtils.clearArray(cursorProjection);
        cursorProjection = null;
        tripSession = null;

    }

    /**
     * Only RESULT_OK is handled here. Any other result, and every request code except 30 and 43,
     * still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (resultCode == RESULT_OK) {
            // Codes 30 and 43 rebuild the activity and return early, without calling super.
            if (requestCode == 30 || requestCode == 43) {
                recreateActivity();
                return;
            }
            // Code 249 shows the journal toast when IS_NEW_ENTRY is true. Codes 645 and 923 reopen
            // the map for routing from the returned start coordinates to the stored end poi; each
            // coordinate defaults to -500.0 when its extra is absent.
            if (requestCode != 249) {
                if (requestCode == 645 || requestCode == 923) {
                    // re calculate route after change the start poi
                    AppNavigator.openMapWithPoi(AppSettings.getEndPoiId(getApplicationContext()),
                            new org.mapsforge.a.a.a_2(
                                    data.getDoubleExtra("start_lat", -500.0),
                                    data.getDoubleExtra("start_lon", -500.0)),
                            NavigationMode.ROUTAGE, this);
                }
            } else if (data != null && data.getBooleanExtra("IS_NEW_ENTRY", false)) {
                // returning from the journal page
                GuideUtils.showShortToastById(this, R.string.Added_to_your_Journal);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First-start work: tracks the screen unless the activity is finishing, records map mode in
     * preferences, takes the one-shot saved selection and computes the row width.
     */
    @Override
    protected void startBackgroundServices(Bundle savedState) {
        super.startBackgroundServices(savedState);
        if (!isFinishing())
            trackScreenView("Itinerary/Map", true, false);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs.setBoolean("IS_MAP_MODE", true);

        // Both keys are removed right after they are read, so each stored value serves one start
        // only, unless a row click writes it again.
        savedPosition = prefs.getInt(getPoiKey());
        savedPoiIndex = prefs.getInt(zoomKey(), -1);
        prefs.removeKeys(new String[]{getPoiKey(), zoomKey()});
        GuideCache s = GuideCache.get(getApplicationContext());
        int screenWidth = prefs.screenWidth;
        mapModeEnabled = s.mapModeEnabled;
        rowWidth = screenWidth - (screenWidth / 8);
        initialized = true;

    }

    /**
     * Key built from the activity class name; it holds the zoom level saved on a row click. With
     * the default getActivityClass it reads
     * "id_poi_zoom_key_of_br_com.velbevik.view.trip.TripActivity".
     */
    public final String zoomKey() {
        return "id_poi_zoom_key_of_br_"
                + getActivityClass().getName();
    }

    /**
     * Wires up the date strip, the pager and the list button. The pager listener is attached here,
     * so swipes move the marker only after this has run.
     */
    @Override
    protected void setupMapFragment() {
        dateFragment = (TripDateFragment) getSupportFragmentManager()
                .findFragmentById(R.id.tripDateFragment);
        gallery = (BannerGallery) findViewById(R.id.horzListView1);
        gallery.setPageChangeListener(pageChangeListener);
        findViewById(R.id.listBtn).setOnClickListener(
                new ExitEditModeClickListener(this));
    }

    /**
     * Swipe handler that keeps the map marker on the visible row. It ignores scroll and
     * scroll-state events.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageScrollStateChanged(int state) {
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public final void onPageSelected(int position) {
            if (isFinishing())
                return;
            // While the guard is set, the selection only clears it and has no other effect.
            if (ignorePageChange) {
                ignorePageChange = false;
                return;
            }
            // Each row carries its cursor position as its plain tag, so the current item's Integer
            // finds the row view created for that position. No match, or a row without a holder,
            // ends the handler.
            View boundView = gallery
                    .findViewWithTag(gallery.getCurrentItem());
            if (boundView == null)
                return;
            PoiTag holder = (PoiTag) boundView
                    .getTag(-111);

            if (holder == null)
                return;
            double latitude = holder.latitude;
            double longitude = holder.longitude;
            // A row with invalid coordinates leaves the map unchanged and stores no selection.
            if (!MapUtils.isValidCoordinate(latitude, longitude))
                return;
            Location loc = new Location("");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
            // The marker label is the 1-based row number as text; row index 2 is labelled "3".
            mapFragment.updateLocationDisplay(loc, "" + holder.position,
                    holder.subjectId, holder.mainColor,
                    holder.symbol, true, holder.id, false);
            // ignorePageChange is always false here, because the true case returned above, so
            // suppressSelection alone decides whether to centre. The flag is then reset, so it
            // affects one selection only.
            if (!ignorePageChange && !suppressSelection)
                mapFragment.centerOnLocation(loc);
            suppressSelection = false;
            // The selected visit id goes under the poi key that startBackgroundServices later
            // reads into savedPosition.
            prefs.setInt(getPoiKey(), holder.id);
            ignorePageChange = false;
        }
    };

    /**
     * The key builders share one form: a prefix, the activity class name and the app name, for
     * example "KY_CURRENT_SUBJECT_" + class name + "_" + app name. The session instance is fetched
     * before the static getAppName is read.
     */
    @Override
    public String subtitle() {
        String name = getActivityClass().getName();
        AppSession.getInstance(getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + name + "_"
                + AppSession.getAppName();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class getActivityClass() {
        return TripActivity.class;
    }

    @Override
    public String title() {
        return null;
    }

    @Override
    public String getMessKey() {
        String name = getActivityClass().getName();
        AppSession.getInstance(getApplicationContext());
        return "mess_" + name + "_"
                + AppSession.getAppName();
    }

    @Override
    public String getSelectionKey() {
        String name = getActivityClass().getName();
        AppSession.getInstance(getApplicationContext());
        return "current_selection_" + name + "_"
                + AppSession.getAppName();
    }

    /**
     * Unlike the other keys, this one names TripActivity directly, so it stays the same even when
     * a subclass changes getActivityClass.
     */
    @Override
    public String getPoiKey() {
        return "id_poi_key_of_br_"
                + TripActivity.class.getName();
    }

    @Override
    public String description() {
        String name = getActivityClass().getName();
        AppSession.getInstance(getApplicationContext());
        return "CURRENT_POSITION_POI_" + name + "_"
                + AppSession.getAppName();
    }

    private LayoutInflater inflater;

    /**
     * Clears the edit-mode flag in preferences before the trip screen is opened.
     */
    protected void exitEditMode() {
        prefs.setBoolean("trip_is_edit_mode", false);
        AppNavigator.openTrip(this, true);
    }

    /**
     * Clears all five per-screen keys, then opens the suggested itinerary in either hasVisit case.
     * Any exception, such as a NullPointerException from a null tripSession, falls back to the
     * guide screen.
     */
    @Override
    public void handleBackButton() {
        try {
            prefs.removeKeys(getPoiKey(), zoomKey(), subtitle(),
                    getSelectionKey(), description());
            if (tripSession.hasVisit) {
                AppNavigator.openSuggestedItinerary(this);
            } else {
                AppNavigator.openSuggestedItinerary(this);
            }
        } catch (Exception e) {
            AppNavigator.startGuideActivity((Context) this);
        }
    }

    /**
     * Handles only the delete-visit confirmation and passes every other action id to super. A
     * blank value, or a visit id of 0 or less, is consumed and nothing happens.
     */
    @Override
    public final void onAccepted(int actionId, String value,
                                 Object additionalParams) {
        if (actionId == R.string.Do_you_want_to_delete_this_visit_from_your_trip__
                && !CommonUtils.isBlank(value)) {
            // value must be a decimal integer, because Integer.valueOf throws
            // NumberFormatException otherwise.
            int visitId = Integer.valueOf(value);
            if (visitId > 0) {
                int periodType = tripSession.currentPeriod;
                int dayNumber = tripSession.currentDayNumber;
                boolean processed;
                MtripDao db = MtripDao.getInstance(getApplicationContext());
                // for an accommodation period all accommodation visits are deleted
                if (PeriodTypeQueries.isAccommodationPeriodType(db, periodType)) {
                    processed = Visit.deleteAccommodationVisits(
                            tripSession.dbId, db);
                    if (processed) {
                        Poi anotherAccommodation = Poi
                                .loadDefault(db);
                        // When there is no default Poi, the old dayVisit's poiId is set to -8
                        // before dayVisit becomes null. With dayVisit null, bindView highlights no
                        // row.
                        if (anotherAccommodation == null && dayVisit != null) {
                            dayVisit.poiId = -8;
                        }
                        dayVisit = anotherAccommodation;
                    }
                } else {
                    // Any other period removes only this visit, for the current day and period.
                    processed= Visit.removeVisit (
                            visitId, dayNumber, periodType, true, true,
                            tripSession.dbId, true, this, db);
                }
                // After a successful delete, loader 3 reloads the pager, and through it loader 4
                // refreshes the map.
                if (processed) {
                    GuideUtils.showShortToastById(this, R.string.Removed_from_your_itinerary);
                    Bundle args = new Bundle();
                    args.putBoolean("facebook-session", true);
                    getSupportLoaderManager()
                            .restartLoader(3, args, this);
                }
            }
            return;
        }
        super.onAccepted(actionId, value, additionalParams);
    }

    /**
     * Returns day 1 when no trip session has been loaded yet.
     */
    protected final int getCurrentDay() {
        if (tripSession == null)
            return 1;
        return tripSession.currentDayNumber;
    }

    /**
     * The day number passed on is selectedRowIndex, as the last row click left it. isFirstDay and
     * its negation fill the two flag arguments.
     */
    @Override
    public final void onVisitedClicked(final int poiId) {
        int dayNumber = selectedRowIndex;
        int subjectId = Poi.findSubjectId(dayNumber,
                (Database) MtripDao.getInstance(getApplicationContext()));
        AppNavigator.showDownloadOrBundle(poiId,
                dayNumber, subjectId, this, isFirstDay, !isFirstDay,
                ViewMode.TRIP, getSupportFragmentManager());
    }

    /**
     * Opens the visit in the paged poi dialog at the given position, with the subject id and the
     * flag true.
     */
    @Override
    public final void onMoreInfoClicked(int visitId, int subjectId, int position) {
        PoiDialogFragment.showPoiWithPager(getSupportFragmentManager(),
                21000, visitId, subjectId, true,
                position);
    }

    /**
     * Toggles the visited flag off the main thread. It opens the visited dialog only when the poi
     * has just been marked as visited.
     */
    @Override
    public final void onVisitRemoveClicked(final int id) {
        new AsyncTask<Void, Void, Boolean>() {

            // Returns TRUE only after marking an unvisited poi as visited. Un-marking a visited
            // poi, or any exception (which is logged), returns FALSE.
            private Boolean toggleVisit(int id) {
                try {
                    if (!MtripDao.getInstance(getApplicationContext())
                            .hasVisitedMainTrip(id)) {
                        MtripDao.getInstance(getApplicationContext()).saveVisit(
                                true, id, tripSession.dbId);
                        return Boolean.TRUE;
                    }
                    MtripDao.getInstance(getApplicationContext()).saveVisit(
                            false, id, tripSession.dbId);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return Boolean.FALSE;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return toggleVisit(id);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // result is never null, because toggleVisit returns only TRUE or FALSE, so this
                // unboxing cannot throw.
                if (result) {
                    PoiVisitedDialog.open(getSupportFragmentManager(), id);
                }
            }
        }.execute();
    }

    /**
     * Opens the review list dialog for poiId with the flag false. No permission is requested here.
     */
    @Override
    public final void requestLocationPermission(int poiId) {
        ReviewListDialog.showReviewListDialog(getSupportFragmentManager(),
                poiId, false);
    }

    /**
     * Every loader id gets the same query, since id and args are ignored. Loaders 0, 3 and 4
     * differ only in how dispatchLoadResult uses their cursors.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(this) {

            @Override
            public Cursor loadInBackground() {
                // Runs on the loader's background thread and may set tripSession there. With no
                // active trip it returns null, which bindCursor and rebindCursor treat as an empty
                // list.
                if (tripSession == null) {
                    tripSession = Trip
                            .getActiveTrip(MtripDao
                                    .getInstance(getApplicationContext()));
                }
                if (tripSession == null) {
                    return null;
                }
                // The query is limited to the trip's current day and its database id, and the
                // cursor is wrapped by AppUtils.wrapCursor before delivery.
                currentDay = tripSession.currentDayNumber;
                PoiQuery query = new PoiQuery();
                return AppUtils.wrapCursor(query.query(null, -1, null, null, null,
                        MtripDao.getInstance(getApplicationContext()), 0, null,
                        tripSession.currentDayNumber, null, -1, null, null,
                        tripSession.dbId, false));
            }
        };
    }

    /**
     * Results that arrive while the activity is finishing are dropped. In this class loader 4
     * starts only from loader 3's result, so the markers refresh after a pager reload, not after
     * the first bind by loader 0.
     */
    public void dispatchLoadResult(Loader<Cursor> loader, Cursor data) {
        if (this.isFinishing())
            return;
        if (loader.getId() == 0) {
            bindCursor(data);
        }
        if (loader.getId() == 3) {
            getSupportLoaderManager().restartLoader(4, null,
                    this);
            rebindCursor(data);
        }
        if (loader.getId() == 4) {
            mapFragment.onCursorLoaded(data);
        }
    }

    /**
     * Installs a new adapter and shows page 0. The pager is hidden when the cursor is null or the
     * adapter reports no pages.
     */
    public final void bindCursor(Cursor data) {
        gallery.setAdapter(new TripPoiAdapter(data));
        ignorePageChange = false;
        gallery.setSelection(0);
        savedPosition = -1;
        gallery.setVisibility(View.VISIBLE);
        if (data == null || gallery.getCount() <= 0) {
            gallery.setVisibility(View.GONE);
        }
    }

    /**
     * Same as bindCursor, except that the guard is cleared before the adapter is swapped.
     */
    public final void rebindCursor(Cursor data) {
        ignorePageChange = false;
        gallery.setAdapter(new TripPoiAdapter(data));
        gallery.setSelection(0);
        savedPosition = -1;
        gallery.setVisibility(View.VISIBLE);
        // This checks the cursor's row count, whereas bindCursor checks the adapter's page count.
        // Both hide the pager for a null cursor.
        if (data == null || data.getCount() <= 0) {
            gallery.setVisibility(View.GONE);
        }
    }

    /**
     * Only a reset of loader 0 detaches the adapter. Resets of loaders 3 and 4 leave the pager as
     * it is.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (this.isFinishing())
            return;
        if (loader.getId() == 0) {
            gallery.setAdapter(null);
        }

    }

    /**
     * Starts or restarts loader 0 with the flag false; its result reaches bindCursor through
     * dispatchLoadResult.
     */
    public void refreshList() {
        Bundle args = new Bundle();
        args.putBoolean("facebook-session", false);
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Height the pager needs: the row minimum height plus the default margin plus 60 px, or the
     * measured height when that is larger. With dimensions of 120 px and 16 px, the minimum is 120
     * + 16 + 60 = 196.
     */
    public final int getGalleryHeight() {
        int minHeight = (int) getResources().getDimension(R.dimen.trip_activity_row_min_height)
                + (int) getResources().getDimension(R.dimen.md_default_margin) + 30 + 30;
        if (gallery != null) {
            return Math.max(minHeight, gallery.getMeasuredHeight());
        }
        return minHeight;
    }

    /**
     * Pager adapter that builds one row per visit and fills it from the cursor. Column indexes are
     * looked up once per cursor, and its helper methods move the shared cursor for a moment and
     * then put it back.
     */
    protected final class TripPoiAdapter extends CursorPagerAdapter {

        int idColumn, pictureColumn, nameColumn, ratingColumn, latColumn,
                lonColumn, tripIdColumn, subjectColumn, categoryColumn,
                periodTypeColumn, symbolColumn, mainColorColumn, yelpColumn;

        public TripPoiAdapter(Cursor cursor) {
            super(cursor);
            initColumns(cursor);
        }

        /**
         * Skipped for a null cursor or a finishing activity, and the indexes then stay unchanged.
         * getColumnIndex gives -1 for any column that the query did not return.
         */
        @Override
        public final void initColumns(Cursor data) {
            if (data != null && !isFinishing()) {
                idColumn = data.getColumnIndex("_id");
                ratingColumn = data.getColumnIndex("ZA_ZRATING");
                nameColumn = data.getColumnIndex("ZA_ZNAME");
                pictureColumn = data.getColumnIndex("ZA_ZPICTURE");
                categoryColumn = data.getColumnIndex("ZCATEGORY_ZNAME");
                periodTypeColumn = data.getColumnIndex("ZVISIT_ZPERIODTYPE");
                tripIdColumn = data.getColumnIndex("ZIDMTRIP");
                subjectColumn = data.getColumnIndex("ZA_ZSUBJECT");
                latColumn = data.getColumnIndex("ZA_ZLATITUDE");
                lonColumn = data.getColumnIndex("ZA_ZLONGITUDE");
                symbolColumn = data.getColumnIndex("ZSYMBOL");
                mainColorColumn = data.getColumnIndex("ZA_MAINCOLOR");
                yelpColumn = data.getColumnIndex("ZA_HAS_YELP");
            }

        }

        /**
         * Builds one row sized to rowWidth. The holder goes under tag -111 and the cursor position
         * becomes the plain tag, which onPageSelected matches against the pager's current item.
         */
        @Override
        public final View newView(Cursor data, ViewGroup aroot) {
            View poiRowLayout = inflater.inflate(
                    R.layout.trip_activity_map_row, aroot, false);
            poiRowLayout.getLayoutParams().width = rowWidth;
            final RowHolder holder = new RowHolder(poiRowLayout);
            holder.pictureView.setVisibility(View.VISIBLE);
            final View goneView = poiRowLayout
                    .findViewById(R.id.pictureCanBeGoneLL);
            // The picture container is shown when the image loads and hidden when it fails; the
            // failure callback returns true.
            holder.pictureView.setImageCallBack(new ImageCallback() {
                @Override
                public final void onImageLoaded() {
                    goneView.setVisibility(View.VISIBLE);
                }

                @Override
                public final boolean onImageFailed() {
                    goneView.setVisibility(View.GONE);
                    return true;
                }

            });

            // A click saves the selection on a background thread. The dialog opens in
            // onPostExecute, after saveVisit has written the day, the period and the preference
            // keys.
            poiRowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // save the selection, then show the poi dialog
                    final int visitId = holder.id;
                    // A row whose holder id is negative ignores clicks.
                    if ((visitId >= 0)) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... p) {
                                return saveVisit();
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // The dialog is skipped while the activity is finishing, but it
                                // still opens after saveVisit has logged an exception.
                                if (!isFinishing()) {
                                    TripPoiDialog.show(getSupportFragmentManager(),
                                            holder.subjectId, visitId,
                                            holder.yelpId, holder.cursorPosition);
                                }
                            }

                            // Writes the clicked row's period and the current day to the active
                            // trip. It stores the visit id, zoom level, subject id and cursor
                            // position under the screen keys, and records which row was clicked.
                            private Void saveVisit() {
                                try {
                                    Trip trip = Trip.getActiveTrip(MtripDao
                                            .getInstance(getApplicationContext()));
                                    // The day comes from tripSession through getCurrentDay, and
                                    // the period comes from the clicked row.
                                    trip.currentDayNumber = getCurrentDay();
                                    trip.currentPeriod = holder.dayPeriod;
                                    Trip.updateCurrentPosition(trip.currentDayNumber,
                                            trip.currentPeriod,
                                            trip.dbId, trip.shareId,
                                            MtripDao.getInstance(getApplicationContext()));
                                    prefs.setInt(getPoiKey(), visitId);
                                    prefs.setInt(zoomKey(), mapFragment.getZoomLevel2());
                                    prefs.setInt(subtitle(), holder.subjectId);
                                    prefs.setInt(description(), holder.cursorPosition);
                                    // For row 3, selectedRowIndex becomes the _id of cursor row 1,
                                    // through getIdAtPosition(2). Row 1 leaves the previous value
                                    // in place.
                                    isFirstDay = holder.position == 1;
                                    if (!isFirstDay) {
                                        selectedRowIndex = getIdAtPosition(holder.position - 1);
                                    }
                                    // A null tripSession throws here, after the writes above, and
                                    // the exception is only logged.
                                    tripSession.currentPeriod = holder.dayPeriod;
                                } catch (Exception e) {
                                    AppUtils.logError(e, false);
                                }
                                return null;
                            }
                        }.execute();
                    }
                }

            });
            // Holder stored under key -111; bindView and onPageSelected read it back from there.
            poiRowLayout.setTag(-111, holder);
            poiRowLayout.setTag(Integer.valueOf(data.getPosition()));
            return poiRowLayout;
        }

        /**
         * Copies the cursor row into the holder first (ids, symbol, colour, coordinates and
         * period), where the click and swipe handlers read it. The display part below runs only
         * for an _id above 0.
         */
        @Override
        public final void bindView(View view, Cursor cursor) {
            final RowHolder holder = (RowHolder) view
                    .getTag(-111);
            Context context = getApplicationContext();
            int id = cursor.getInt(idColumn);
            // When the trip column reads 0, the subject column supplies the value stored as
            // subjectId.
            int poiId = cursor.getInt(tripIdColumn);
            if (poiId == 0)
                poiId = cursor.getInt(subjectColumn);
            // position
            holder.cursorPosition = cursor.getPosition();
            holder.subjectId = poiId;
            holder.symbol = cursor.getString(symbolColumn);
            holder.mainColor = AppUtils.parseColor(cursor
                    .getString(mainColorColumn));
            holder.latitude = cursor.getDouble(latColumn);
            holder.longitude = cursor.getDouble(lonColumn);
            holder.hasLocation = MapUtils.isValidCoordinate(
                    cursor.getDouble(latColumn), cursor.getDouble(lonColumn));
            holder.id = id;
            holder.dayPeriod = cursor.getInt(periodTypeColumn);
            holder.positionView.setVisibility(View.VISIBLE);
            if (id > 0) {
                int index = cursor.getPosition();
                // The display number is 1-based, so cursor index 0 shows 1.
                int position = index + 1;

                PositionImageView thumb = holder.pictureView;
                // The row whose id equals dayVisit's poiId shows the category symbol in the
                // subject font, with 4 px padding and thumb position -1. Every other row shows its
                // number in the secondary font, with no padding.
                boolean poiVisited = dayVisit != null && id == dayVisit.poiId;
                thumb.setBackgroundColor(AppUtils.getColor(context,
                        R.color.shadow_light_light));
                thumb.placeholderText = cursor.getString(symbolColumn);
                if (poiVisited) {
                    // set background for the visit
                    holder.positionView.setBackgroundColor(holder.mainColor);
                    holder.positionView.setTypeface(FontProvider
                            .getMtripSubjectsFont(context));
                    holder.positionView.setText(thumb.placeholderText);
                    holder.positionView.setPadding(4, 4, 4, 4);
                    thumb.setPosition(-1);
                } else {
                    holder.positionView.setPadding(0, 0, 0, 0);
                    holder.positionView.setBackgroundColor(holder.mainColor);
                    holder.positionView.setTypeface(FontProvider
                            .getSecondaryArabicFont(context));
                    holder.positionView.setText(String.format("%d", Integer.valueOf(position)));
                    thumb.setPosition(position);
                }
                // An OutOfMemoryError while loading the picture is logged, and the rest of the row
                // is still filled.
                String url = cursor.getString(pictureColumn);
                try {
                    thumb.setVisibility(View.VISIBLE);
                    thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                    ImageLoader.loadImageByMode(url, thumb, false);
                } catch (OutOfMemoryError e) {
                    AppUtils.logError(e, false);
                }
                holder.titleView.setText(cursor.getString(nameColumn));
                holder.yelpId = cursor.getString(yelpColumn);
                holder.ratingView.setVisibility(View.VISIBLE);
                holder.ratingView.setRating(cursor.getFloat(ratingColumn));
                String strSubTitle = cursor.getString(categoryColumn);
                holder.addressView.setText(strSubTitle);
                holder.walkView.setVisibility(View.INVISIBLE);
                holder.position = position;
                holder.timeView.setText("");
                org.mapsforge.a.a.a_2 firstPoi = null;
                // The first row shows the walking time from the day's accommodation, if there is
                // one. Later rows show the walking time from the previous row.
                if (position == 1) {
                    // The first row gets a walking time only when it is not the dayVisit row, has
                    // valid coordinates and dayVisit passes its i() check. The computed value is
                    // cast to int before it is formatted.
                    if (!poiVisited && dayVisit != null && holder.hasLocation
                            && dayVisit.i()) {
                        int distance = (int) MapUtils
                                .metersToDegrees(dayVisit
                                        .b(cursor.getDouble(latColumn),
                                                cursor.getDouble(lonColumn)));
                        String formattedDistance = AppUtils.formatDuration(
                                distance, context);
                        holder.walkView
                                .setVisibility(CommonUtils.isBlank(formattedDistance) ? View.INVISIBLE
                                        : View.VISIBLE);
                        holder.timeView.setText(formattedDistance);
                    }
                } else {
                    // The previous row's coordinates are read by moving the shared cursor back one
                    // row. The position is saved first and restored afterwards, because the lines
                    // below read the current row's coordinates again.
                    if (index > 0 && getCount() > 1) {
                        Cursor data = getCursor();
                        savePosition();
                        AppUtils.collectGarbage();
                        data.moveToPosition(index - 1);
                        int previousId = data
                                .getInt(idColumn);
                        // A previous row with a negative _id gives no starting point, so no time
                        // is shown for this row.
                        if (previousId >= 0) {
                            firstPoi = new org.mapsforge.a.a.a_2(
                                    data.getDouble(latColumn),
                                    data.getDouble(lonColumn));
                        }
                        restorePosition();
                    }
                    // walkView becomes visible only when formatDuration returns non-blank text;
                    // otherwise it stays INVISIBLE, as set above.
                    if (firstPoi != null && holder.hasLocation
                            && MapUtils.isValidPoint(firstPoi)) {
                        int distance = (int) MapUtils
                                .metersToDegrees(firstPoi.b(
                                        cursor.getDouble(latColumn),
                                        cursor.getDouble(lonColumn)));
                        String formattedDistance = AppUtils.formatDuration(
                                distance, context);
                        holder.walkView
                                .setVisibility(CommonUtils.isBlank(formattedDistance) ? View.INVISIBLE
                                        : View.VISIBLE);
                        holder.timeView.setText(formattedDistance);

                    }
                }
            }
        }

        /**
         * rowNumber is 1-based: 1 gives the _id of cursor row 0, and 0 gives -1. An out-of-range value
         * also gives -1.
         */
        public final int getIdAtPosition(int rowNumber) {
            if (rowNumber == 0)
                return -1;
            int id = -1;
            Cursor data = getCursor();
            savePosition();
            AppUtils.collectGarbage();
            // The cursor moves to -1 first and then to rowNumber - 1, so rowNumber 4 reads cursor
            // row 3. restorePosition then puts it back.
            data.moveToPosition(-1);
            if (data.moveToPosition(rowNumber - 1)) {
                id = data.getInt(data
                        .getColumnIndex("_id"));
            }
            restorePosition();
            return id;
        }

        /**
         * Position stored by savePosition. It starts at 0 and keeps its old value when
         * savePosition finds no cursor.
         */
        private int savedCursorPosition;

        private void savePosition() {
            Cursor data = getCursor();
            if (data != null) {
                savedCursorPosition = data.getPosition();
            }
        }

        private void restorePosition() {
            // Restores only positions from 0 to getCount() - 1. A saved -1, or a position past the
            // end, leaves the cursor where the lookup left it.
            if ((savedCursorPosition >= 0)
                    && (savedCursorPosition < getCount())) {
                Cursor data = getCursor();
                AppUtils.collectGarbage();
                if (data != null)
                    data.moveToPosition(savedCursorPosition);
            }
        }

        /**
         * Returns the cursor index of the row whose _id equals id, or -1 when id is 0 or less or
         * there is no match. A match returns before restorePosition runs, so the cursor stays on
         * the matched row.
         */
        public final int findPositionOfId(int id) {
            if (id <= 0)
                return -1;
            Cursor data = getCursor();
            if (data == null)
                return -1;
            savePosition();
            AppUtils.collectGarbage();
            data.moveToPosition(-1);
            int count = getCount();
            // The scan moves to each index explicitly, so it does not depend on the start
            // position. When nothing matches, restorePosition puts the cursor back.
            for (int cx = 0; cx < count; cx++) {
                AppUtils.collectGarbage();
                data.moveToPosition(cx);
                if ((data.getInt(idColumn)) == id) {
                    return data.getPosition();
                }
            }
            restorePosition();
            return -1;
        }
    }

    /**
     * Holder kept under tag -111: view references looked up once per row, plus the PoiTag data
     * filled in by bindView. toString gives the title text when there is a title view.
     */
    static final class RowHolder extends PoiTag {
        public TextView timeView, titleView, addressView, positionView;
        public View walkView;
        public RatingTextView ratingView;
        public PositionImageView pictureView;

        public RowHolder(View view) {
            timeView = (TextView) view.findViewById(R.id.poiTimeTV);
            titleView = (TextView) view.findViewById(R.id.poiTitleTV);
            ratingView = (RatingTextView) view
                    .findViewById(R.id.poiRatingBarRB);
            addressView = (TextView) view.findViewById(R.id.poiAdressTV);
            pictureView = (PositionImageView) view.findViewById(R.id.pictureThumbPIV);
            positionView = (TextView) view.findViewById(R.id.positionTV);
            walkView = view.findViewById(R.id.walkIV);
        }

        @Override
        public final String toString() {
            if (titleView != null) {
                return titleView.getText().toString();
            }
            return super.toString();
        }
    }

    /**
     * Per-row data read by the swipe and click handlers: id and period, coordinates, subject id,
     * symbol, colour, the 1-based position and the cursor index.
     */
    private static class PoiTag {
        public int id, dayPeriod;
        public double longitude, latitude;
        public int subjectId;
        protected String symbol;
        protected String yelpId;
        protected int mainColor;
        boolean hasLocation;
        int position, cursorPosition;

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append("position: ").append(position);
            result.append(" id ").append(id);
            result.append(" dayPeriod : ").append(dayPeriod);
            return result.toString();
        }
    }

    /**
     * Map events are not consumed here, since false is always returned.
     */
    @Override
    public boolean onMapEvent(int event) {
        return false;
    }

    /** The map fragment has set up its map: the day's visits load (gallery, then markers). */
    @Override
    public void onMapDismissed() {
        refreshList();
    }

    public String stUri() {
        return null;
    }

    @Override
    public String getExtraKeyM() {
        return null;
    }

    @Override
    public String getExtraKeyN() {
        return null;
    }

    @Override
    public String getExtraKeyL() {
        return null;
    }
}
