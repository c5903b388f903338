/*
 * Shows a list of points of interest queried by distance for a stored category, with a search
 * field over it. On activity creation an AsyncTask binds the views on the UI thread and reads
 * saved preferences and the current location in the background. It then restores the saved search
 * once through a progress callback, and finally restarts loader 0, whose cursor is swapped into
 * the sectioned adapter. Two flags move together in openSearch and closeSearch: searchCollapsed
 * means the search UI is shown, and searchOpen means openSearch may act. Subclasses supply the
 * adapter and the map button. Search edits, location updates and city or option changes all end in
 * reloadData.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.OperationHour;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.model.SubjectInfo;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.adapter.decorator.GridSpacingDecoration;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.browse.dialog.CityFragment;
import com.velbevik.view.fragment.browse.dialog.SubjectOptionsDialog;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.LabelSource;

import java.util.Calendar;
import java.util.Date;

public  abstract class  CheckInBrowseFragment extends BaseLocationFragment implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, SubjectOptionsDialog.OptionsListener, CityFragment.CityListener,
        BaseMtripFragment.DialogActionListener, DialogResultHelper.ResultListener, LabelSource {

    /**
     * When true, onPause does not store the first visible list position.
     */
    protected boolean skipSavePosition = false;
    private Trip settings;

    protected AddRemoveButtonTextView addRemoveButton;

    /**
     * True while the search UI is shown. openSearch sets it and closeSearch clears it only as its
     * last step. The text watcher, key listener, search icon and location updates all check it.
     */
    protected boolean searchCollapsed = false;
    /**
     * Cleared by the first onLoadFinished that receives a non-null cursor, which then applies the
     * restored search layout.
     */
    protected boolean firstLoad = true;

    /**
     * Guard for the two search transitions. openSearch acts only while it is true and then sets it
     * false; closeSearch acts only while it is false and then sets it true. After either call has
     * acted it equals !searchCollapsed.
     */
    boolean searchOpen = false;


    InputMethodManager inputMethodManager;
    protected LayoutInflater layoutInflater;
    protected StickyListHeadersRecyclerGridView recyclerList;
    protected boolean hasHardwareKeyboard;
    protected View cancelSearchButton;
    protected View displayButtonLayout;
    protected EditText searchEditText;
    private TextView municipalityTextView;
    protected View topBanner;
    private StaggeredGridLayoutManager gridLayoutManager;
    /**
     * Filter passed to the POI query. It is null until the saved state is restored and empty when
     * no search is active.
     */
    protected String searchText;

    protected Date lastUpdated;
    private View addPoiInListLayout;
    protected int lightGreyColor;
    private final boolean keepState = true;
    protected int mainColor;
    protected int selectedCategory;
    protected int gridColumns;
    protected int gridSpacing;
    protected int gridOrientation;
    protected boolean sortByDistance;
    protected Location currentLocation;


    /**
     * Cache for isOpenAt, keyed by operation-hours id.
     */
    private SparseBooleanArray expandedSections = new SparseBooleanArray();
    protected View mapButton;
    protected SubjectInfo municipality;
    /**
     * City chosen through CityFragment, stored under the title() key and shown on the municipality
     * label.
     */
    String selectedMunicipality;

    /**
     * Swaps in the new cursor and re-enables the display button that onStartLoading disabled. A
     * null cursor returns before the first-load step, so firstLoad stays true until a real result
     * arrives.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final Cursor cursor = (Cursor) data;
        getClass().getName();
        new EmptyHolder();
        if(!this.isActivityUnavailable()){
            adapter.swapCursor(cursor);
            if(cursor != null && !isActivityUnavailable() && recyclerList!=null) {
                if(!isActivityUnavailable())
                    displayButtonLayout.setEnabled(true);
                // The add-POI hint shows only when the search UI is up, the text is non-empty and
                // the query found nothing; for example, text "xyz" with 0 items shows it, and 3
                // items hide it.
                if (addPoiInListLayout != null && searchCollapsed
                        && searchText.length() > 0
                        && adapter.getItemCount() <= 0) {
                    addPoiInListLayout.setVisibility(View.VISIBLE);
                } else {
                    if (addPoiInListLayout != null)
                        addPoiInListLayout.setVisibility(View.GONE);
                }
            }else{
                if(!isActivityUnavailable())
                    displayButtonLayout.setEnabled(true);
                return;
            }

            // Applies the restored search state once. searchOpen is forced true first because
            // openSearch does nothing otherwise; closeSearch(false) changes nothing while
            // searchOpen is already true.
            if (firstLoad) {

                firstLoad = false;


                if (searchCollapsed) {
                    searchOpen = true;
                    openSearch();
                } else
                    closeSearch(false);

            }

        }
    }


    /**
     * A dialog rejection reopens the search UI, still subject to the searchOpen guard in
     * openSearch.
     */
    @Override
    public final boolean onReject() {
        openSearch();
        return false;
    }

    /**
     * Hides the banner and display button, shows cancel and focuses the field. Example: from
     * searchOpen true and searchCollapsed false, one call leaves false and true, and a second call
     * returns at once.
     */
    protected final void openSearch() {
        if(!searchOpen)
            return;
        else{
            displayButtonLayout.setVisibility(View.GONE);
            cancelSearchButton.setVisibility(View.VISIBLE);
            topBanner.setVisibility(View.GONE);
            searchEditText.requestFocusFromTouch();
            searchEditText.requestFocus();
            searchCollapsed = true;
            searchOpen = false;
        }
    }

    /**
     * Looks up the input method service and the two colours once, reading the colours through the
     * application context.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final Context applicationContext = getActivity().getApplicationContext();
        lightGreyColor = AppUtils.getColor(applicationContext, R.color.TGLightGreyColor);
        mainColor = AppUtils.getColor(applicationContext, R.color.mainColor);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_browser_list_activity_check_in_mode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getClass().getName();
        new EmptyHolder();
        // Steps run in this order: onPreExecute binds views on the UI thread; doInBackground loads
        // state and publishes 2 once the category checks pass; onProgressUpdate then restores
        // search and attaches the adapter; onPostExecute starts the query only when the background
        // step returned TRUE.
        new AsyncTask() {
            @Override
            protected void onPostExecute(Object result) {
                if (!isActivityUnavailable() && (Boolean) result) {
                    reloadData();
                }
            }

            @Override
            protected void onPreExecute() {

                // With no view present, nothing is bound and later steps find the view fields
                // unset.
                final View view = getView();
                if(view!=null) {

                    view.findViewById(R.id.doneBtn).setOnClickListener(new FirstActionClickListener(CheckInBrowseFragment.this));

                    recyclerList = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);

                    recyclerList.setBackgroundColor(AppUtils.getColor(getActivity().getApplicationContext(), R.color.light_light_gray));
                    recyclerList.setHasFixedSize(false);
                    // One vertical span; the header and spacing decorations added below both read
                    // from the same adapter.
                    gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                    gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
                    recyclerList.setLayoutManager(gridLayoutManager);


                    recyclerList.setItemAnimator(null);
                    //com provisao de adapter vazio
                    if (adapter == null) {
                        // createAdapter runs only when no adapter exists; onDestroy resets the
                        // field to null.
                        adapter = createAdapter();
                    }


                    StickyHeaderDecoration decoration = new StickyHeaderDecoration(adapter);
                    recyclerList.addItemDecoration(decoration);
                    recyclerList.addItemDecoration(new GridSpacingDecoration((int) getResources().getDimension(R.dimen.md_icon_margin), adapter));

                    mapButton = view
                            .findViewById(R.id.mapBtn);

                    searchEditText = (EditText) view.findViewById(R.id.searchEditText);


                    displayButtonLayout = view
                            .findViewById(R.id.displayBtnLL);
                    displayButtonLayout
                            .setOnClickListener(new SecondActionClickListener(CheckInBrowseFragment.this));
                    View searchIcon = view.findViewById(R.id.searchITV);

                    searchIcon
                            .setOnClickListener(new ThirdActionClickListener(CheckInBrowseFragment.this));

                    topBanner = view.findViewById(R.id.TopBanner);
                    cancelSearchButton = view.findViewById(R.id.cancelSearchBtn);
                    cancelSearchButton
                            .setOnClickListener(CheckInBrowseFragment.this);

                    searchEditText
                            .setOnTouchListener(new SearchTouchListener(CheckInBrowseFragment.this));

                    addPoiInListLayout = view
                            .findViewById(R.id.searchAddPoiInListLL);
                    addPoiInListLayout.setVisibility(View.GONE);
                    addPoiInListLayout.setOnClickListener(CheckInBrowseFragment.this);
                    view.findViewById(R.id.searchAddPoiBtn).setOnClickListener(CheckInBrowseFragment.this);

                    searchEditText.setOnKeyListener(new SearchKeyListener(CheckInBrowseFragment.this));

                    municipalityButtonLayout = view.findViewById(R.id.municipalityBtnLL);
                    municipalityTextView = (TextView) view.findViewById(R.id.textDisplayMuniBtnTV);

                    // The municipality selector stays hidden in this list.
                    if (municipalityButtonLayout != null)
                        municipalityButtonLayout.setVisibility(View.GONE);

                }
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                if(!isActivityUnavailable()) {
                    if (values != null && values.length > 0 && values[0] != null) {
                        try {
                            // Only progress value 2 is handled; a value that does not parse as an
                            // integer is caught and logged.
                            final int i = Integer.valueOf(values[0].toString());
                            if (i == 2) {
                                // restore the saved search state only once
                                if (!stateRestored) {
                                    stateRestored = true;
                                    // Reads the saved text and the search-shown flag, then blanks
                                    // the stored text so it is restored only on this pass.
                                    searchText = activityHelper.getString(messageKey(), "");
                                    searchCollapsed = activityHelper.getBoolean(searchOpenKey(), false);
                                    searchOpen = !searchCollapsed;

                                    activityHelper.setSecureString2(messageKey(), "");
                                    // The text is appended before the watcher is added below, so
                                    // restoring it does not trigger a reload.
                                    searchEditText.append(searchText);
                                    final View clearButton = getView().findViewById(R.id.cleanITV);
                                    clearButton.setOnClickListener(CheckInBrowseFragment.this);

                                    searchEditText.addTextChangedListener(new SearchTextWatcher(CheckInBrowseFragment.this, clearButton));

                                }
                                // The adapter is attached only here, after the location was read,
                                // and subclasses then set up the map button.
                                adapter.setSections(getSections());
                                recyclerList.setAdapter(adapter);
                                setupMapButton(mapButton);
                            }
                        } catch (Exception ex) {
                            AppUtils.logException(ex, false);
                        }
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                if(!isActivityUnavailable()) {
                    loadState();
                    // Parsed as municipality == null || (selectedCategory <= 0 &&
                    // !isSpecialCode()), since && binds tighter. Example: category 0 passes only
                    // with a special-code area. On failure no progress is published, so search is
                    // not restored and no query starts.
                    if(municipality==null ||selectedCategory<=0 && !municipality.isSpecialCode())
                        return Boolean.FALSE;

                    currentLocation = LocationCache.getInstance().getFreshLocation();
                    publishProgress(2);

                    //buscando trips
                    settings = Trip.getMainTrip(getDatabase());
                    gridColumns = settings.currentDayNumber;
                    gridSpacing = settings.currentPeriod;
                    gridOrientation = settings.dbId;
                    BoundingBox.current(getDatabase());

                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        }.execute();
	}

    /**
     * Runs on the background thread from doInBackground. selectedCategory must be read before
     * title(), because that key embeds the category; for example, category 7 reads
     * current_municipality_key_..._7_....
     */
    public final void loadState() {
        lastUpdated = Calendar.getInstance().getTime();
        sortByDistance = GuideCache.get(getActivity().getApplicationContext()).metricDistance;
        hasHardwareKeyboard = activityHelper.isHardwareKeyboardPresent();


        selectedCategory = activityHelper.getInt(subtitle());
        selectedMunicipality = activityHelper.getString(title(), "");

        // A missing area leaves municipality null, which makes doInBackground return FALSE.
        municipality = CityAreaModel.loadCityArea(getDatabase(), selectedCategory);

    }

    /**
     * Always uses loader id 0; restartLoader drops any running load, so the current searchText,
     * location and category are used.
     */
    protected  final void reloadData(){

        getLoaderManager().restartLoader(0, null, this);
    }




    /**
     * Every preference key here joins the list activity's class name with the app name; this one
     * holds the selected category id.
     */
    @Override
    public final String subtitle(){
        final String num = GuideBrowserCheckInListActivity.class.getName();
        //NAO ALTERAR
        AppSession.getInstance(getActivity().getApplicationContext());
        return  "KY_CURRENT_SUBJECT_"+num+"_"+AppSession.getAppName();
    }

    private String searchOpenKey() {
        final String num = GuideBrowserCheckInListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "is_search_open_"+num+"_"+ AppSession.getAppName();
    }

    private String messageKey() {
        final String num = GuideBrowserCheckInListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "mess_"+num+"_"+ AppSession.getAppName();
    }

    /**
     * This key includes selectedCategory, so it names a different entry for each category and
     * depends on loadState having run.
     */
    @Override
    public final String shortTitle(){
        final String num = GuideBrowserCheckInListActivity.class.getName();
        //NAO ALTERAR
        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_category_key_"+num+"_"+selectedCategory+"_"+ AppSession.getAppName();
    }

    /**
     * Key for the first visible list position written in onPause.
     */
    public final String selectionKey() {
        final String num = GuideBrowserCheckInListActivity.class.getName();

        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_selection_"+num+"_"+ AppSession.getAppName();
    }

    @Override
    public final String description(){
        final String num = GuideBrowserCheckInListActivity.class.getName();

        //NAO ALTERAR
        AppSession.getInstance(getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_"+num+"_"+ AppSession.getAppName();
    }


    @Override
    public final String title(){
        final String num = GuideBrowserCheckInListActivity.class.getName();

        //NAO ALTERAR
        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_municipality_key_"+num+"_"+selectedCategory+"_"+ AppSession.getAppName();
    }


    /**
     * Created lazily from the activity's service on first use and reused until onDestroy clears
     * it.
     */
    public final LayoutInflater getInflater(){
        if(layoutInflater==null)
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return this.layoutInflater;
    }

    /**
     * Removes the search flag, the search text and three category keys. shortTitle and title use
     * the current selectedCategory, so only that category's entries are removed.
     */
    protected final void saveState() {

        activityHelper.removeKeys(searchOpenKey(), messageKey(), shortTitle(), subtitle(),title());
    }

    /**
     * Ignores null fixes and fixes that MapUtils treats as the same place. A new fix is always
     * stored, but the list is requeried only while the search UI is hidden; otherwise the next
     * search reload uses it.
     */
    @Override
    public final void onLocationResult(int id, int errorCode,
                                       Location location) {
        if(!isActivityUnavailable() && location!=null) {
            if (MapUtils.sameLocation(currentLocation, location)) {
                return;
            } else {
                currentLocation = location;
                if (searchCollapsed)
                    return;
                else
                    reloadData();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables the display button in case a load left it disabled.
        if(this.displayButtonLayout!=null)
            this.displayButtonLayout.setEnabled(true);
    }




    @Override
    public void onPause() {
        if (!skipSavePosition) {


            // Stores the position only when it is above 0, so returning to the top leaves the
            // earlier stored value in place.
            if (recyclerList != null && recyclerList.getFirstVisiblePosition() > 0) {
                activityHelper.setInt(selectionKey(), recyclerList.getFirstVisiblePosition());
            }

        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        lastUpdated = null;
        // Destroys loader 0 and drops view and data references; the adapter is detached from the
        // list before the list is released.
        getLoaderManager().destroyLoader(0);
        adapter = null;
        currentLocation = null;


        if(recyclerList!=null){
            recyclerList.detachAdapter();
            recyclerList=null;
        }
        addRemoveButton = null;
        searchEditText = null;
        settings = null;
        searchText = null;
        layoutInflater = null;
        cancelSearchButton = null;
        topBanner = null;
        displayButtonLayout = null;
        mapButton = null;

        addPoiInListLayout =null;
        if(expandedSections!=null)
        {
            expandedSections.clear();
            expandedSections = null;
        }
        inputMethodManager = null;
        gridLayoutManager = null;
        municipality =null;
        selectedMunicipality = null;
        municipalityTextView=null;
        municipalityButtonLayout = null;


    }

    /**
     * Makes the saved search state restore at most once per fragment instance.
     */
    private boolean stateRestored = false;
    protected View municipalityButtonLayout;

    /**
     * Memoises OperationHour.isOpenAt per operation-hours id. The date is not part of the key, so
     * the first answer for an id is returned for every later date until onDestroy clears the
     * cache.
     */
    public final boolean isOpenAt(final Date date, MtripDao db, final int operationHoursId) {
        if(expandedSections.indexOfKey(operationHoursId)>=0)
            return expandedSections.get(operationHoursId);
        else {
            final boolean openAt = OperationHour.isOpenAt(date, db, operationHoursId, this);
            expandedSections.put(operationHoursId, openAt);
            return openAt;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(getActivity()) {

            @Override
            protected void onStartLoading() {
                // Disables the display button until onLoadFinished or onResume enables it again.
                displayButtonLayout.setEnabled(false);
                super.onStartLoading();
            }

            @Override
            public Object loadInBackground() {
                // Passes a null point when no location is known. Category, location and searchText
                // are read when the load runs, not when the loader is created.
                return AppUtils.toLoaderResult(Poi.queryPoisByDistance(getDatabase(), selectedCategory,
                        (currentLocation != null) ? new org.mapsforge.a.a.a_2(currentLocation) : null,
                        searchText));
            }
        };

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the adapter's cursor on reset unless the activity is gone.
        if(isActivityUnavailable())
            return;

        this.displayButtonLayout.setEnabled(false);
        adapter.swapCursor(null);
    }


    /**
     * Restores the banner and display button, hides cancel, removes the stored search flag,
     * empties the text and drops keyboard focus. searchCollapsed is reset only at the end, so the
     * setText call still passes the text watcher's check and, if the watcher is attached, reloads
     * on its own; status true adds one more reload.
     */
    protected final void closeSearch(boolean status) {
        if(searchOpen)
            return;
        else{
        topBanner.setVisibility(View.VISIBLE);
        displayButtonLayout.setVisibility(View.VISIBLE);

        cancelSearchButton.setVisibility(View.GONE);

        activityHelper.removeKey(searchOpenKey());

        searchText = "";
        searchEditText.setText("");

        // With a hardware keyboard, no soft keyboard is hidden.
        if (!hasHardwareKeyboard)
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        searchEditText.clearFocus();
        topBanner.requestFocus();
        if(status)
            reloadData();

        searchCollapsed = false;
        searchOpen = true;
    }}


    // Called by the click listeners of the done, display and search buttons
    void onDoneClicked() {
        ((BaseMtripActivity) getActivity()).handleBackButton();
    }

    void showSubjectOptions() {
        // Opens the options dialog with the current category and city.
        SubjectOptionsDialog.showOptions(getChildFragmentManager(), selectedCategory, selectedMunicipality);
    }

    void onSearchIconClicked() {
        // Acts only while the search UI is hidden.
        if (!searchCollapsed)
            openSearch();
    }

    /**
     * Called from onProgressUpdate after the adapter is attached.
     */
    abstract void setupMapButton(final View mapBtn);

    @Override
    public final void onAccepted(int requestCode, String tag, Object result) {

    }

    /**
     * Called only when adapter is null.
     */
    abstract SectionedAdapter createAdapter();

    /**
     * The check-in list is one flat list sorted by distance (no header query runs), so it has no
     * sections.
     */
    SparseArray<SectionedAdapter.SectionInfo> getSections() {
        return new SparseArray<SectionedAdapter.SectionInfo>();
    }

    /**
     * Shared with the header and spacing decorations added in onActivityCreated.
     */
    public SectionedAdapter adapter;



    @Override
    public final void onResult2(int requestCode, String tag, Object result) {

    }

    @Override
    public final void onSelectionChanged() {
        // Any options change requeries the list.
        reloadData();
    }

    @Override
    public final void onDismissed(int requestCode) {
    }


    /**
     * Stores the city under the category-specific title() key and requeries. For the label, a null
     * or empty city shows All cities, and one equal to the none string, ignoring case, shows
     * Others.
     */
    @Override
    public final void onCitySelected(String city) {
        activityHelper.setSecureString2(title(), city);
        selectedMunicipality = city;
        reloadData();
        final TextView textView = municipalityTextView;
        if (textView != null) {
            if (CommonUtils.isNullOrEmpty(city)) {
                city = getString(R.string.All_cities);
            } else if (city.equalsIgnoreCase(getString(R.string._none_))) {
                city = getString(R.string.Others);
            }
            textView.setText(city);
        }
    }

    @Override
    public final String getSelectedCity() {
        return selectedMunicipality;
    }

    @Override
    public void onClick(final View v) {
        // Views other than the three handled ids end without action; any exception is logged
        // instead of thrown.
        try {
            if(v==null){
                return;
            }
            switch (v.getId()) {

                case R.id.upgradeBtn:
                    final Context applicationContext = getActivity().getApplicationContext();
                    AppSession.getInstance(applicationContext);
                    showMessage(AppSession.getInstallId(applicationContext));
                    return;


                case R.id.cleanITV:
                    // Emptying the field fires the text watcher, which reloads while the search UI
                    // is shown.
                    searchEditText.setText("");
                    return;



                case R.id.cancelSearchBtn:
                    closeSearch(true);
                    return;

            }

        } catch (final Exception ex) {
            AppUtils.logException(ex, false);
        }
    }

}
