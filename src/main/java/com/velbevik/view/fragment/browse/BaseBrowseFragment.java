/*
 * Base for list screens that browse guide entries for one municipality, loading them through a
 * restartable cursor loader into a sectioned adapter. When the activity is created, a background
 * task reads the stored municipality and current subject and resolves the display type. Progress
 * steps 2 and 3, run on the UI thread, then attach the adapter and apply the stored filter; if no
 * subject qualifies, the host activity's back handling runs instead. Filter, date, city and
 * selection changes all update fields and restart loader 0, whose background query reads those
 * fields at load time. State persists through activityHelper under keys built from the runtime
 * class name, often the municipality id, and the app name.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.settings.AppState;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.GuideType;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browse.dialog.CityFragment;
import com.velbevik.view.fragment.browse.dialog.DateFilterFragment;
import com.velbevik.view.fragment.browse.dialog.SubjectOptionsDialog;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.util.Date;

public abstract class BaseBrowseFragment extends BaseLocationFragment implements LoaderManager.LoaderCallbacks, AbsListView.OnScrollListener, SubjectOptionsDialog.OptionsListener, CityFragment.CityListener, DateFilterFragment.DateFilterListener, BaseMtripFragment.DialogActionListener, LabelSource {
    protected boolean keepScrollOnPause = false;
    protected boolean firstLoad = true;
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private Date startDate;
    private Date endDate;
    /**
     * Makes the one-time restore in progress step 2 run only once per fragment instance, so a
     * later pass through the task does not overwrite live values with stored ones.
     */
    private boolean initialized = false;
    /**
     * List position to restore on the next finished load; -1 means none, and onLoadFinished resets
     * it to -1 after use, so later loads start at the top unless something sets it again.
     */
    private int scrollPosition = -1;
    private boolean scrolling = true;
    private TextView cityLabel;
    public SectionedAdapter adapter;
    protected String browseType;
    protected StickyListHeadersRecyclerGridView listView;
    protected boolean optionEnabled;
    protected LayoutInflater inflater;
    protected int municipalityId;
    protected String municipalityName;
    protected SubjectInfo currentTrip;
    private Trip calendar;
    protected Location location;
    protected View topBanner;
    protected int firstVisibleItem;
    protected int visibleItemCount;
    protected int scrollState;

    public BaseBrowseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_browser_coupon_list_activity_new, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        (new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                if (BaseBrowseFragment.this.isActivityUnavailable()) {
                    return Boolean.valueOf(false);
                } else {
                    BaseBrowseFragment.this.refreshContext();
                    if (BaseBrowseFragment.this.currentTrip != null && (BaseBrowseFragment.this.municipalityId > 0 || BaseBrowseFragment.this.currentTrip.isGlobal())) {
                        this.publishProgress(2);
                        BaseBrowseFragment.this.calendar = Trip.getMainTrip(BaseBrowseFragment.this.getDatabase());
                        BaseBrowseFragment.this.browseType = UiHelper.resolveDisplayType(BaseBrowseFragment.this.municipalityId, BaseBrowseFragment.this.currentTrip.isEvent(), BaseBrowseFragment.this.calendar, BaseBrowseFragment.this.getOptionKey(), BaseBrowseFragment.this.getDatabase());
                        BoundingBox.current(BaseBrowseFragment.this.getDatabase());
                        this.publishProgress(3);
                        return Boolean.valueOf(true);
                    } else {
                        return Boolean.valueOf(false);
                    }
                }
            }

            @Override
            protected final void onPreExecute() {
                BaseBrowseFragment.this.showSnackbar(95);
                BaseBrowseFragment.this.listView = (StickyListHeadersRecyclerGridView) BaseBrowseFragment.this.getView().findViewById(R.id.recyclerViewList);
                UtilsRecyclerView.applySpeedyLayout(BaseBrowseFragment.this.listView, BaseBrowseFragment.this.getActivity().getApplicationContext(), false, 1);
                if (BaseBrowseFragment.this.adapter == null) {
                    BaseBrowseFragment.this.adapter = BaseBrowseFragment.this.createAdapter();
                }

                BaseBrowseFragment.this.topBanner = BaseBrowseFragment.this.getView().findViewById(R.id.TopBanner);
                BaseBrowseFragment.this.cityLabel = (TextView) BaseBrowseFragment.this.getView().findViewById(R.id.textDisplayMuniBtnTV);
            }

            @Override
            protected final void onProgressUpdate(Object... values) {
                if (!BaseBrowseFragment.this.isActivityUnavailable()) {
                    if (values != null && values.length > 0 && values[0] != null) {
                        try {
                            int step = Integer.valueOf(values[0].toString());
                            switch (step) {
                                case 2:
                                    // title() includes municipalityId, so the stored city name is
                                    // read correctly only because refreshContext has already set
                                    // the id in the background step.
                                    if (!BaseBrowseFragment.this.initialized) {
                                        BaseBrowseFragment.this.initialized = true;
                                        BaseBrowseFragment.this.scrollPosition = BaseBrowseFragment.this.activityHelper.getInt(BaseBrowseFragment.this.getCurrentSelectionKey());
                                        BaseBrowseFragment.this.municipalityName = BaseBrowseFragment.this.activityHelper.getString(BaseBrowseFragment.this.title(), "");
                                        BaseBrowseFragment.this.activityHelper.setSecureString2(BaseBrowseFragment.this.getMessKey(), "");
                                    }

                                    // The footer shows only with an internet connection and a
                                    // municipality id other than 900001.
                                    BaseBrowseFragment.this.adapter.setFooterEnabled(BaseBrowseFragment.this.municipalityId != 900001 && BaseBrowseFragment.this.isInternetConnected());
                                    BaseBrowseFragment.this.listView.setAdapter(BaseBrowseFragment.this.adapter);
                                    break;
                                case 3:
                                    // For the two date-based types, compared ignoring case, stored
                                    // start and end times default to -1 when absent and become a
                                    // range through GuideUtils.getDateRange with the main trip;
                                    // every other type filters with null dates.
                                    if (!"trip_dates".equalsIgnoreCase(BaseBrowseFragment.this.browseType) && !"ac_date".equalsIgnoreCase(BaseBrowseFragment.this.browseType)) {
                                        BaseBrowseFragment.this.applyFilter(BaseBrowseFragment.this.browseType, (Date) null, (Date) null, BaseBrowseFragment.this.optionEnabled);
                                    } else {
                                        long start = BaseBrowseFragment.this.activityHelper.getLong(BaseBrowseFragment.this.getStartDateKey(), -1L);
                                        long end = BaseBrowseFragment.this.activityHelper.getLong(BaseBrowseFragment.this.getEndDateKey(), -1L);
                                        Trip trip = BaseBrowseFragment.this.calendar;
                                        if (BaseBrowseFragment.this.currentTrip != null) {
                                            BaseBrowseFragment.this.currentTrip.isEvent();
                                        }

                                        Date[] dates = GuideUtils.getDateRange(start, end, trip);
                                        BaseBrowseFragment.this.applyFilter(BaseBrowseFragment.this.browseType, dates[0], dates[1], BaseBrowseFragment.this.optionEnabled);
                                    }
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                        }

                    }
                }
            }

            @Override
            protected final void onPostExecute(Object result) {
                Boolean loaded = (Boolean) result;
                if (!BaseBrowseFragment.this.isActivityUnavailable()) {
                    if (!loaded.booleanValue()) {
                        ((BaseMtripActivity) BaseBrowseFragment.this.getActivity()).handleBackButton();
                    } else {
                        BaseBrowseFragment.this.showError(95);
                    }
                }
            }
        }).execute();
    }

    /**
     * Reads the freshest cached location, the municipality id that saveState(true) stored under
     * subtitle(), and the current subject for that id. It is called from the background task, so
     * its database reads happen off the UI thread.
     */
    public final void refreshContext() {
        this.location = LocationCache.getInstance().getFreshLocation();
        this.getClass().getName();
        new EmptyHolder();
        this.municipalityId = this.activityHelper.getInt(this.subtitle());
        this.currentTrip = CityAreaModel.loadCurrentTrip(this.getDatabase(), this.municipalityId);
    }

    /**
     * Fields are set before the loader restarts because loadInBackground reads them at load time.
     * Dates are stored only when both are non-null, so a dateless filter leaves earlier stored
     * dates in place.
     */
    public final void applyFilter(String filter, Date startDate, Date endDate, boolean option) {
        this.browseType = filter;
        this.optionEnabled = option;
        this.startDate = startDate;
        this.endDate = endDate;
        this.reloadLoader();
        this.activityHelper.setSecureString2(this.getOptionKey(), this.browseType);
        this.activityHelper.setBoolean(this.getOption2Key(), option);
        if (startDate != null && endDate != null) {
            this.activityHelper.setLong(this.getStartDateKey(), startDate.getTime());
            this.activityHelper.setLong(this.getEndDateKey(), endDate.getTime());
        }

    }

    /**
     * Key holding the saved municipality id, so it cannot itself contain the id; for example,
     * class com.a.B gives KY_CURRENT_SUBJECT_com.a.B_ followed by the app name.
     */
    @Override
    public String subtitle() {
        String className = this.getBrowserClassName();
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + className + "_" + AppSession.getAppName();
    }

    public String getSearchOpenKey() {
        String className = this.getBrowserClassName();
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "is_search_open_" + className + "_" + AppSession.getAppName();
    }

    public String getMessKey() {
        String className = this.getBrowserClassName();
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "mess_" + className + "_" + AppSession.getAppName();
    }

    /**
     * The date, option and title keys embed municipalityId, so each municipality keeps its own
     * filter, and they resolve to different keys before and after refreshContext updates the id.
     */
    public String getStartDateKey() {
        String className = this.getBrowserClassName();
        int municipality = this.municipalityId;
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "optComp_new_startdate_" + className + "_" + municipality + "_" + AppSession.getAppName();
    }

    public String getEndDateKey() {
        String className = this.getBrowserClassName();
        int municipality = this.municipalityId;
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "optComp_new_enddate_" + className + "_" + municipality + "_" + AppSession.getAppName();
    }

    public String getOptionKey() {
        String className = this.getBrowserClassName();
        int municipality = this.municipalityId;
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "optComp_new_" + className + "_" + municipality + "_" + AppSession.getAppName();
    }

    public String getCurrentSelectionKey() {
        String className = this.getBrowserClassName();
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "current_selection_" + className + "_" + AppSession.getAppName();
    }

    public String getPoiIdKey() {
        String className = this.getBrowserClassName();
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "id_poi_key_of_br_" + className + "_" + AppSession.getAppName();
    }

    @Override
    public String description() {
        String className = this.getBrowserClassName();
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + className + "_" + AppSession.getAppName();
    }

    @Override
    public String title() {
        String className = this.getBrowserClassName();
        int municipality = this.municipalityId;
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "current_municipality_key_" + className + "_" + municipality + "_" + AppSession.getAppName();
    }

    /**
     * Uses the runtime class, so each subclass gets its own set of stored keys.
     */
    public String getBrowserClassName() {
        return this.getClass().getName();
    }

    /**
     * Restarting loader 0 discards any load in progress and starts a new query with the current
     * field values.
     */
    private void reloadLoader() {
        this.getLoaderManager().restartLoader(0, (Bundle) null, this);
    }

    private String getOption2Key() {
        String className = this.getBrowserClassName();
        int municipality = this.municipalityId;
        AppSession.getInstance(this.getActivity().getApplicationContext());
        return "optComp_new2_" + className + "_" + municipality + "_" + AppSession.getAppName();
    }

    /**
     * Saves the municipality first so that refreshContext finds it on return. The POI id and
     * position are stored for every guide type except ACCOMODATION_GENIUS, and then the subclass
     * reacts.
     */
    protected final void applyViewState(int poiId, int position) {
        this.saveState(true);
        if (AppState.getInstance().guideType != GuideType.ACCOMODATION_GENIUS) {
            this.activityHelper.setInt(this.getPoiIdKey(), poiId);
            this.activityHelper.setInt(this.description(), position);
        }

        this.onItemSelected(poiId, position);
    }

    abstract void onItemSelected(int poiId, int position);

    /**
     * true stores municipalityId under subtitle(), the key refreshContext reads. false removes the
     * search-open, message, municipality-id and city-name keys.
     */
    protected final void saveState(boolean saved) {
        if (saved) {
            this.activityHelper.setInt(this.subtitle(), this.municipalityId);
        } else {
            this.activityHelper.removeKeys(this.getSearchOpenKey(), this.getMessKey(), this.subtitle(), this.title());
        }

    }

    /**
     * Fetched lazily through the "layout_inflater" system service and cached until onDestroy
     * clears it.
     */
    public final LayoutInflater getInflater() {
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.getActivity().getSystemService("layout_inflater");
        }

        return this.inflater;
    }

    @Override
    public final void onFilterChosen(String categoryId, Date startDate, Date endDate, boolean option) {
        if (!CommonUtils.isBlank(categoryId)) {
            this.browseType = categoryId;
            this.optionEnabled = option;
            this.startDate = startDate;
            this.endDate = endDate;
            this.reloadLoader();
            this.activityHelper.setSecureString2(this.getOptionKey(), this.browseType);
            this.activityHelper.setBoolean(this.getOption2Key(), option);
            if (startDate != null && endDate != null) {
                this.activityHelper.setLong(this.getStartDateKey(), startDate.getTime());
                this.activityHelper.setLong(this.getEndDateKey(), endDate.getTime());
            }

        }
    }

    @Override
    public final Date getStartDate() {
        return this.startDate;
    }

    @Override
    public final Date getEndDate() {
        return this.endDate;
    }

    @Override
    public final String getSelectedKey() {
        return this.browseType;
    }

    @Override
    public final void onLocationResult(int sourceId, int status, Location newLocation) {
        if (!this.isActivityUnavailable()) {
            boolean firstFix = this.location == null;
            if (!MapUtils.sameLocation(this.location, newLocation)) {
                this.location = newLocation;
                if (this.listView != null) {
                    this.scrollPosition = this.listView.getFirstVisiblePosition();
                }

                if (firstFix && "distance".equalsIgnoreCase(this.browseType)) {
                    this.reloadLoader();
                } else {
                    if (this.adapter != null) {
                        this.adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }

    @Override
    public void onPause() {
        if (!this.keepScrollOnPause && this.listView != null && this.listView.getFirstVisiblePosition() > 0) {
            this.activityHelper.setInt(this.getCurrentSelectionKey(), this.listView.getFirstVisiblePosition());
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getLoaderManager().destroyLoader(0);
        this.adapter = null;
        this.listView = null;
        this.location = null;
        this.browseType = null;
        this.calendar = null;
        this.startDate = null;
        this.endDate = null;
        this.inflater = null;
        this.topBanner = null;
        if (this.selectedItems != null) {
            this.selectedItems.clear();
            this.selectedItems = null;
        }

        this.currentTrip = null;
        this.municipalityName = null;
        this.cityLabel = null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrolling = scrollState != 0;
        this.scrollState = scrollState;
        boolean modified = false;
        if (this.scrollState == 0) {
            modified = true;
        } else if (this.listView != null) {
            if (this.firstVisibleItem + this.visibleItemCount > this.listView.getChildCount()) {
                modified = true;
            }
        }

        if (modified && this.listView != null) {
            this.listView.invalidate();
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(this.getActivity()) {
            @Override
            protected final void onStartLoading() {
                this.forceLoad();
                super.onStartLoading();
            }

            @Override
            public final Object loadInBackground() {
                CursorProvider query = BaseBrowseFragment.this.createDataSource();
                int municipality = BaseBrowseFragment.this.municipalityId;
                String type = BaseBrowseFragment.this.browseType;
                Date start = BaseBrowseFragment.this.startDate;
                Date end = BaseBrowseFragment.this.endDate;
                MtripDao database = BaseBrowseFragment.this.getDatabase();
                return AppUtils.wrapCursor(query.query(null, municipality, type, start, end, database, 0, "", 1, null, -1, BaseBrowseFragment.this.municipalityName, BaseBrowseFragment.this.currentTrip, -1, false));
            }
        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (!this.isActivityUnavailable()) {
            this.adapter.swapCursor(cursor);
            if (cursor != null && !this.isActivityUnavailable() && this.listView != null) {
                if (this.scrollPosition < 0) {
                    this.listView.setSelection(0);
                } else {
                    this.listView.setSelection(this.scrollPosition);
                }

                this.scrollPosition = -1;
                if (this.firstLoad) {
                    this.firstLoad = false;
                    this.topBanner.setVisibility(View.VISIBLE);
                    this.activityHelper.removeKey(this.getSearchOpenKey());
                }

            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (!this.isActivityUnavailable()) {
            this.adapter.swapCursor((Cursor) null);
        }
    }

    abstract SectionedAdapter createAdapter();

    public abstract CursorProvider createDataSource();

    @Override
    public final void onSelectionChanged() {
        this.reloadLoader();
    }

    @Override
    public final void onCitySelected(String city) {
        this.activityHelper.setSecureString2(this.title(), city);
        this.municipalityName = city;
        this.reloadLoader();
        if (this.cityLabel != null) {
            String text = city;
            if (CommonUtils.isBlank(city)) {
                text = this.getString(R.string.All_cities);
            } else if (city.equalsIgnoreCase(this.getString(R.string._none_))) {
                text = this.getString(R.string.Others);
            }

            this.cityLabel.setText(text);
        }

    }

    @Override
    public final String getSelectedCity() {
        return this.municipalityName;
    }
}
