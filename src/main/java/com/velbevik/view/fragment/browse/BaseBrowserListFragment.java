/*
 * Drives a browsable list of place rows backed by a database cursor: it restores per-screen state
 * from activityHelper, queries rows through a subclass-supplied CursorProvider inside a loader,
 * and shows them in a sectioned, staggered grid with search, sort, date, city and category
 * filters. reloadData picks the loader: loader 1 runs a header query that builds section positions
 * and then restarts loader 0, which fetches the rows that handleLoadResult swaps into the adapter.
 * Filter choices, search text, scroll position and selected subject are stored under keys built
 * from the class name, sometimes the subject id, and the app name, so each subclass screen keeps
 * its own state. The nested PoiListAdapter picks a row holder for each cursor row from picture,
 * tour and layout flags, and the holders read column indexes the adapter caches on every
 * swapCursor. Add-to-trip actions, login and sync choices and dialog results arrive through the
 * implemented listener interfaces and mostly end in a reload.
 */
package com.velbevik.view.fragment.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.dao.Database;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.Category;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.CurrencyInfo;
import com.velbevik.model.OperationHour;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.model.Poi;
import com.velbevik.model.TagQueries;
import com.velbevik.model.Trip;
import com.velbevik.model.Visit;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.GuideType;
import com.velbevik.types.PlaceCategory;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.LabelSource;
import com.velbevik.view.adapter.decorator.GridSpacingDecoration;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browse.dialog.CityFragment;
import com.velbevik.view.fragment.browse.dialog.DateFilterFragment;
import com.velbevik.view.fragment.browse.dialog.SubjectOptionsDialog;
import com.velbevik.view.fragment.browse.dialog.TagFilterDialog;
import com.velbevik.view.fragment.browse.dialog.TourDialog;
import com.velbevik.view.fragment.browse.poi.PoiViewHolder;
import com.velbevik.view.fragment.browse.poi.SeparatorViewHolder;
import com.velbevik.view.fragment.browse.poi.ThumbnailHolder;
import com.velbevik.view.fragment.dialog.AddPlaceFragment;
import com.velbevik.view.fragment.dialog.DatePickerFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.dialog.ListDialogFragment;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.fragment.subject.SelectableSubjectDialog;
import com.velbevik.view.fragment.login.LoginSelectionDialog;
import com.velbevik.view.fragment.login.LoginSelectionFragment;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Subclasses supply the adapter (createAdapter), the query (createDataSource), section clicks
 * (bindSection), header and map clicks and the add-place screen; this class owns loading,
 * filtering, search state and persistence. Many fields hold views found in bindViews and are
 * nulled in onDestroy, so methods that touch them check isActivityUnavailable or null first.
 */
public abstract class BaseBrowserListFragment extends BaseLocationFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, SubjectOptionsDialog.OptionsListener, CityFragment.CityListener, DateFilterFragment.DateFilterListener, PoiViewHolder.Callbacks, BaseMtripFragment.DialogActionListener, AddPlaceFragment.AddPlaceListener, DatePickerFragment.OnDateChosenListener, SubjectCategoryDialog.CategorySelectionListener, SelectableSubjectDialog.OnSubjectsChangedListener, ListDialogFragment.ItemSelectionListener, DialogResultHelper.ResultListener, LoginSelectionFragment.OnSelectionListener, LabelSource {
    public SectionedAdapter adapter;
    protected int subjectId;
    protected int poiId;
    protected String sortField;
    protected boolean sortDescending;
    protected boolean showAll;
    protected boolean isSpecialSubject;
    protected boolean isSpecialCity;
    protected EditText searchEditText;
    protected View cancelSearchButton;
    protected boolean searchOpen = false;
    protected boolean isOnline;
    protected String searchText;
    protected String municipality;
    protected int subjectCount;
    protected int mainColor;
    protected int lightGrayColor;
    protected Location lastLocation;
    protected SubjectInfo cityInfo;
    protected boolean firstLoad = true;
    protected View addPoiButton;
    protected StickyListHeadersRecyclerGridView recyclerView;
    protected GuideType tripMode;
    View overviewLayout;
    View tourContainer;
    protected View sortButton;
    private Date startDate;
    private Date endDate;
    protected ViewGroup filterContainer;
    protected View displayButton;
    protected View municipalityButton;
    protected View topBanner;
    protected View mapButton;
    protected int tripDay;
    protected int tripPeriod;
    protected int tripIndex;
    protected boolean showPictures;
    protected Date selectedDate;
    protected boolean showTourContainer;
    protected boolean showOverview;
    protected ViewGroup noFavoritesLayout;
    private StaggeredGridLayoutManager layoutManager;
    protected LayoutInflater layoutInflater;
    private View searchAddPoiLayout;
    private InputMethodManager inputMethodManager;
    private TextView municipalityText;
    private TextView displayText;
    private TextView displayIcon;
    private DateFormat dateFormat;
    private final IntentFilter refreshFilter = new IntentFilter("com.velbevik.dl4");
    /**
     * Reacts to the "com.velbevik.dl4" local broadcast only while resumed, since it is registered in
     * onResume and unregistered in onPause.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (isActivityUnavailable()) {
                return;
            }
            // Dispatch on the broadcast's "fbMode" extra: 121 reloads the list; 122 looks at
            // "rq_code", where 14 reloads and shows the favourites-loaded toast, 12 only shows the
            // Done toast, and any other code falls through to the final reload. Any other mode,
            // including a missing extra read as -1, is ignored.
            int mode = intent.getIntExtra("fbMode", -1);
            if (mode != 121) {
                if (mode != 122) {
                    return;
                }
                int requestCode = intent.getIntExtra("rq_code", -1);
                if (requestCode == 14) {
                    reloadData();
                    GuideUtils.showShortToastById(getActivity(), R.string.Your_favorites_have_been_loaded);
                    return;
                }
                if (requestCode == 12) {
                    GuideUtils.showShortToastById(getActivity(), R.string.Done);
                    return;
                }
            }
            reloadData();
        }
    };
    /**
     * When true, onPause leaves the stored scroll position alone, so the next load does not jump
     * back to it.
     */
    protected boolean skipSaveScroll = false;
    /**
     * Guards attachSearchListeners so the saved search text is appended and the text watcher added
     * only once per fragment instance.
     */
    boolean listenersAttached = false;
    /**
     * Per-place cache of OperationHour.isOpenAt results used by isSelected; within this class only
     * onDestroy clears it.
     */
    private SparseBooleanArray cachedChecks = new SparseBooleanArray();
    TextView sortDateText;
    TextView subjectIconText;
    /**
     * Static, so it is shared by every instance: the latest initBrowserMode call decides which row
     * layouts all adapters inflate.
     */
    private static boolean useNewLayout = false;

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // Loader results always arrive as a Cursor here; the raw LoaderCallbacks type forces the
        // cast.
        final Cursor cursor = (Cursor) data;
        handleLoadResult(loader, cursor);
    }

    @Override
    public final boolean onReject() {
        openSearch();
        return false;
    }

    /**
     * Search mode hides the tour, overview, filter and banner areas and shows the cancel button;
     * resetSearch restores them. searchOpen is set last so handleLoadResult and onLocationResult
     * see the new mode.
     */
    protected final void openSearch() {
        if (isActivityUnavailable()) return;
        tourContainer.setVisibility(View.GONE);
        overviewLayout.setVisibility(View.GONE);
        filterContainer.setVisibility(View.GONE);
        cancelSearchButton.setVisibility(View.VISIBLE);
        topBanner.setVisibility(View.GONE);
        searchEditText.requestFocusFromTouch();
        searchEditText.requestFocus();
        searchOpen = true;
    }

    @Override
    public void onLocationResult(int requestCode, int resultCode, Location location) {
        if (isActivityUnavailable()) return;
        // Remembers whether this is the first fix before overwriting lastLocation, because a
        // distance sort needs a full reload once a location exists, while later fixes only rebind
        // rows so their distance text updates. A fix that MapUtils.sameLocation reports equal to
        // the previous one changes nothing.
        boolean locationWasNull = lastLocation == null;
        boolean demo = MapUtils.sameLocation(lastLocation, location);
        if (demo) {
            return;
        }
        lastLocation = location;
        // While search is open the new location is stored but the list is not refreshed.
        if (searchOpen) {
            // nothing for now
        } else if (locationWasNull && "distance".equalsIgnoreCase(sortField)) {
            reloadData();
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sortButton != null) {
            sortButton.setEnabled(true);
        }
        if (displayButton != null) {
            displayButton.setEnabled(true);
        }
        if (municipalityButton != null) {
            municipalityButton.setEnabled(true);
        }
        // Registered here and unregistered in onPause, so refresh broadcasts only reach a resumed
        // fragment.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(refreshReceiver, refreshFilter);
    }

    @Override
    public void onPause() {
        // Saves the first visible position before pausing so handleLoadResult can scroll back to
        // it; position 0 is not stored, which also leaves any older saved value in place.
        if (!skipSaveScroll && recyclerView != null && recyclerView.getFirstVisiblePosition() > 0) {
            activityHelper.setInt(getSelectionKey(), recyclerView.getFirstVisiblePosition());
        }
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSearchButton = null;
        overviewLayout = null;
        tourContainer = null;
        dateFormat = null;
        sortDateText = null;
        subjectIconText = null;
        selectedDate = null;
        // Destroys both loaders, the section loader (1) and the row loader (0), so no result is
        // delivered after the views are gone.
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(0);
        noFavoritesLayout = null;

        if (adapter != null) {
            adapter = null;
        }
        lastLocation = null;

        if (recyclerView != null) {
            recyclerView.detachAdapter();
            recyclerView = null;
        }
        sortField = null;
        searchEditText = null;
        addPoiButton = null;
        sortButton = null;
        searchText = null;
        municipality = null;
        startDate = null;
        endDate = null;
        layoutInflater = null;
        if (filterContainer != null) {
            filterContainer.removeAllViews();
            filterContainer = null;
        }
        topBanner = null;
        displayButton = null;
        municipalityButton = null;
        mapButton = null;
        searchAddPoiLayout = null;
        if (cachedChecks != null) {
            cachedChecks.clear();
            cachedChecks = null;
        }
        inputMethodManager = null;
        layoutManager = null;
        cityInfo = null;
        municipalityText = null;
        tripMode = null;
        displayText = null;
        displayIcon = null;
    }

    /**
     * The class name makes every storage key below unique per subclass screen.
     */
    public String getScreenKey() {
        return getClass().getName();
    }

    protected final void reloadData() {
        // Sorting by city area or municipality needs section headers, so loader 1 builds them
        // first and its completion restarts loader 0; any other sort turns sections off and
        // reloads rows directly through loader 0.
        if ("cityArea.name".equalsIgnoreCase(sortField) || "municipality".equalsIgnoreCase(sortField)) {
            getLoaderManager().restartLoader(1, null, this);
        } else {
            if (adapter != null) {
                adapter.setSectionsEnabled(false);
            }
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    protected final RecyclerView.ViewHolder createFooterHolder() {
        // Builds the holder for the footer view type -1003, binding the preview footer to the
        // hosting activity before wrapping it.
        final View view = getInflater().inflate(R.layout.preview_footer_fragment, null);
        PreviewFooterFragment.bindFooter(view, (BaseMtripActivity) getActivity());
        return new SectionedAdapter.FullSpanViewHolder(view);
    }

    public final LayoutInflater getInflater() {
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return layoutInflater;
    }

    @Override
    public final void onSubjectsChanged() {
        reloadData();
    }

    @Override
    public final void onFilterChosen(final String sortKey, final Date startDate, final Date endDate, final boolean descending) {
        // A blank key is ignored. Choosing distance without a known location takes the cached
        // fresh fix so the first query can compute distances.
        if (CommonUtils.isBlank(sortKey)) {
            return;// safety guard
        }
        if ("distance".equalsIgnoreCase(sortKey) && lastLocation == null) {
            lastLocation = LocationCache.getInstance().getFreshLocation();
        }
        // remove saved selection
        activityHelper.removeKey(getSelectionKey());
        sortField = sortKey;
        sortDescending = descending;
        this.startDate = startDate;
        this.endDate = endDate;
        reloadData();
        // The sort field and direction are persisted under subject-specific keys, so the choice
        // survives for this screen and subject; initState reads the direction back.
        activityHelper.setSecureString2(getFilterKey(), sortField);
        activityHelper.setBoolean(onSelectionChanged2(), sortDescending);
        // Dates are stored only as a pair; with either missing the previously stored range stays
        // as it was.
        if (startDate != null && endDate != null) {
            activityHelper.setLong(getStartDateKey(), startDate.getTime());
            activityHelper.setLong(getEndDateKey(), endDate.getTime());
        }
        if (sortDateText != null) {
            // Event subjects show the chosen start date in the sort button; others show the label
            // UiHelper loads for the sort field.
            if (cityInfo != null && cityInfo.isEvent() && startDate != null) {
                sortDateText.setText(getDateFormatter().format(startDate));
                sortDateText.requestLayout();
                sortDateText.invalidate();
            } else {
                UiHelper.loadTextIntoView((BaseMtripActivity) getActivity(), sortField, sortDateText);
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
        return sortField;
    }

    private String onSelectionChanged2() {
        // Key for the stored sort direction, e.g. "optComp_new2_" + class name + "_" + subject id
        // + "_" + app name.
        String screenKey = getScreenKey();
        int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return "optComp_new2_" + screenKey + "_" + subject + "_" + AppSession.getAppName();
    }

    private DateFormat getDateFormatter() {
        // Created lazily with the default locale's medium date style and reused until onDestroy
        // drops it.
        if (dateFormat == null) {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }
        return dateFormat;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.guide_browser_fragment, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sortDateText = (TextView) view.findViewById(R.id.textSortBtnTV);
        subjectIconText = (TextView) view.findViewById(R.id.iconSubjectITV);
        bindBackButton();
    }

    /** The header's title (the favourites list shows a fixed one). */
    final void setHeaderTitle(final String title) {
        ((TextView) getView().findViewById(R.id.titleGuideBrowserActivity)).setText(title);
    }

    protected void bindBackButton() {
        final View view = getView();
        if (view == null) return;
        // The back button's click goes through BrowserClickListener with this fragment.
        view.findViewById(R.id.backBtn).setOnClickListener(new BrowserClickListener(this));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // BrowserListLoadTask is started once the activity exists; the state and views it needs
        // come from initState and bindViews.
        new BrowserListLoadTask(this).execute();
    }

    public void initState() {
        // Restores everything a first query depends on: location, subject, search text and flags,
        // sort direction, municipality and the city info loaded for the subject.
        lastLocation = LocationCache.getInstance().getFreshLocation();
        getClass().getName();
        new EmptyHolder();
        if (isTitleHighlighted()) {
            this.selectedDate = Calendar.getInstance().getTime();
        }
        showPictures = GuideCache.get(getActivity().getApplicationContext()).metricDistance;
        isOnline = activityHelper.hasLegacyLayout();
        // SkipLineListFragment takes its subject and place ids from the fragment arguments; other
        // screens read them from the keys stored by earlier visits.
        if (this instanceof SkipLineListFragment) {
            Bundle b = getArguments();
            subjectId = b.getInt("SUBJECT_ID_MTRIP_1");
            poiId = b.getInt("ID_M_POI_KEY");
        } else {
            poiId = activityHelper.getInt(getPoiIdKey());
            subjectId = activityHelper.getInt(subtitle());
        }
        // The stored search text is read and then overwritten with an empty string at once, so it
        // is restored on one start only.
        searchText = activityHelper.getString(getMessageKey(), "");
        searchOpen = activityHelper.getBoolean(getSearchOpenKey(), false);
        // The sort direction stored by onFilterChosen (the first load applies it with the stored sort).
        sortDescending = activityHelper.getBoolean(onSelectionChanged2(), false);
        municipality = activityHelper.getString(this.title(), "");
        activityHelper.setSecureString2(getMessageKey(), "");
        cityInfo = CityAreaModel.loadCityInfo(getDatabase(), subjectId);
        // Subject 900001 is the same value isFavoriteHidden and several branches below test for.
        isSpecialSubject = subjectId == 900001;
        subjectCount = activityHelper.getInt(getTagKey());
        AppSession.getInstance(getActivity().getApplicationContext());
        final String appName = AppSession.getAppName();
        // isSpecialCity is true only when the app name is budapest or prague, ignoring case;
        // PriceRowHolder then multiplies booking prices by the current currency rate.
        isSpecialCity = "budapest".equalsIgnoreCase(appName) || "prague".equalsIgnoreCase(appName);
    }

    final boolean isFilteredOut(final MtripDao mtripDao) {
        // SkipLineListFragment checks unselected tags by place id. Otherwise a repeated city info
        // checks tags by subject (passing whether this is a PassTourListFragment), any other city
        // info checks that all its categories are selected, and a null city info is never filtered
        // out.
        if (this instanceof SkipLineListFragment) {
            return !(TagQueries.hasNoUnselectedTag(-1, false, this.poiId, mtripDao));
        }
        return cityInfo != null && cityInfo.isRepeated() ? !(TagQueries.hasNoUnselectedTag(subjectId, this instanceof PassTourListFragment, -1, mtripDao)) : cityInfo != null && !Category.allCategoriesSelected(cityInfo.code, mtripDao);
    }

    protected boolean isFilterEmpty() {
        // A positive subject count with a non-repeated city info means the filter has content;
        // otherwise the subject-900001 screen asks whether any city areas exist and others whether
        // the subject has several tags.
        if (subjectCount > 0 && cityInfo != null && !cityInfo.isRepeated()) {
            return false;
        }
        return isFavoriteHidden() ? CityAreaModel.hasCityAreas(getDatabase()) : Category.hasMultipleTags(subjectId, getDatabase());
    }

    public final void initBrowserMode() {
        // A missing guide type falls back to GUIDE, which is also the only mode that turns on the
        // new layout.
        tripMode = com.velbevik.settings.AppState.getInstance().guideType;
        if (tripMode == null) {
            tripMode = GuideType.GUIDE;
        }
        // we can just check for GUIDE mode.
        // For all other modes, old layout will be used.
        useNewLayout = isGuideMode();
    }

    protected final void bindViews() {
        getClass().getName();
        new EmptyHolder();

        View view = getView();
        overviewLayout = view.findViewById(R.id.overViewSubjectLL);
        tourContainer = view.findViewById(R.id.tour_container_id);
        // we hide those views by default
        tourContainer.setVisibility(View.GONE);
        overviewLayout.setVisibility(View.GONE);
        addPoiButton = view.findViewById(R.id.addNewPoiBtn);
        addPoiButton.setVisibility(View.GONE);
        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        recyclerView.setBackgroundColor(AppUtils.getColor(getActivity().getApplicationContext(), R.color.light_light_gray));
        recyclerView.setHasFixedSize(false);
        // In GUIDE mode the grid gets UiHelper's column count, otherwise one column; moving items
        // between spans lets the staggered grid close gaps when rows change height.
        int spanCount = getSpanCount();
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(layoutManager);
        // No item animator, so swapping a cursor redraws rows without change animations.
        recyclerView.setItemAnimator(null);
        mapButton = view.findViewById(R.id.mapBtn);

        // The adapter is created once and kept when views are rebuilt; both decorations take it so
        // they can tell headers from rows.
        if (adapter == null) {
            adapter = createAdapter();
        }
        // Sticky headers are added at index 0 and spacing at index 1, which fixes their drawing
        // order.
        recyclerView.addItemDecoration(new StickyHeaderDecoration(adapter), 0);
        recyclerView.addItemDecoration(new GridSpacingDecoration((int) getResources().getDimension(R.dimen.md_icon_margin), adapter), 1);
        noFavoritesLayout = (ViewGroup) view.findViewById(R.id.noFavLL);
        if (noFavoritesLayout != null) {
            noFavoritesLayout.setVisibility(View.GONE);
        }

        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        cancelSearchButton = view.findViewById(R.id.cancelSearchBtn);
        municipalityButton = view.findViewById(R.id.municipalityBtnLL);
        municipalityText = (TextView) view.findViewById(R.id.textDisplayMuniBtnTV);
        if (municipalityButton != null) {
            municipalityButton.setVisibility(View.GONE);
        }
        displayButton = view.findViewById(R.id.displayBtnLL);
        displayText = (TextView) view.findViewById(R.id.textDisplayBtnTV);
        displayIcon = (TextView) view.findViewById(R.id.iconDisplayITV);
        displayButton.setOnClickListener(this);
        sortButton = view.findViewById(R.id.sortBtn);
        sortButton.setOnClickListener(this);
        filterContainer = (ViewGroup) view.findViewById(R.id.filterLL);
        filterContainer.setVisibility(View.GONE);

        // A click anywhere in the search field's container is routed through
        // BrowserRefreshClickListener.
        AppUtils.setClickListener((ViewGroup) view.findViewById(R.id.searchEditBtnLL), new BrowserRefreshClickListener(this));
        topBanner = view.findViewById(R.id.TopBanner);
        view.findViewById(R.id.cancelSearchBtn).setOnClickListener(this);
        // Touching the search field opens search on ACTION_DOWN via onSearchTouched.
        searchEditText.setOnTouchListener(new BrowserTouchListener(this));

        searchAddPoiLayout = view.findViewById(R.id.searchAddPoiInListLL);
        searchAddPoiLayout.setVisibility(View.GONE);
        searchAddPoiLayout.setOnClickListener(this);
        view.findViewById(R.id.searchAddPoiBtn).setOnClickListener(this);

    }

    protected final void updateVisibilities(final Object[] data) {
        // Reads flags from data: index 1 shows the sort button, index 2 the display button, and
        // index 3 colours the display text green; anything that is not a true Boolean counts as
        // false. Index 3 is read only when index 2 is true.
        if (sortButton == null) {
            return;
        }
        if (data[1] instanceof Boolean && (Boolean) data[1]) {
            sortButton.setVisibility(View.VISIBLE);
        } else {
            sortButton.setVisibility(View.GONE);
        }
        if (displayButton == null) {
            return;
        }
        if (data[2] instanceof Boolean && (Boolean) data[2]) {
            displayButton.setVisibility(View.VISIBLE);
            setSearchTextColor(data[3] instanceof Boolean ? (Boolean) data[3] : false);
        } else {
            displayButton.setVisibility(View.GONE);
        }
    }

    public final void applyFilterWithText(final String sortKey, final Date startDate, final Date endDate, final String text, final boolean descending) {
        // Does what onFilterChosen does but shows the caller's text in the sort button, accepts a
        // blank key and keeps the saved scroll position.
        this.sortField = sortKey;
        this.sortDescending = descending;
        this.startDate = startDate;
        this.endDate = endDate;
        reloadData();
        activityHelper.setSecureString2(getFilterKey(), sortKey);
        activityHelper.setBoolean(onSelectionChanged2(), descending);
        if (startDate != null && endDate != null) {
            activityHelper.setLong(getStartDateKey(), startDate.getTime());
            activityHelper.setLong(getEndDateKey(), endDate.getTime());
        }
        if (sortDateText != null) {
            if (cityInfo != null && cityInfo.isEvent()) {
                sortDateText.setText(getDateFormatter().format(startDate));
            } else {
                sortDateText.setText(text);
            }
            sortDateText.requestLayout();
            sortDateText.invalidate();
        }
    }

    @Override
    public String subtitle() {
        // Key for the current subject id, shared by all subjects of this screen:
        // "KY_CURRENT_SUBJECT_" + class name + "_" + app name.
        String screenKey = getScreenKey();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + screenKey + "_" + AppSession.getAppName();
    }

    protected boolean isGuideMode() {
        return tripMode == GuideType.GUIDE;
    }

    protected int getSpanCount() {
        // Must match the layout manager's span count, so it uses the same GUIDE check.
        return tripMode == GuideType.GUIDE ? UiHelper.getGridColumnCount(getActivity().getApplicationContext()) : 1;
    }

    final void setSearchTextColor(boolean valid) {
        if (displayText == null || displayIcon == null || isActivityUnavailable()) {
            return;
        }
        // Green marks an active display filter and dark gray an inactive one; both the label and
        // its icon get the same colour list.
        if (valid) {
            ColorStateList color = AppUtils.getColorStateList(getContext(), R.drawable._txt_icon_green_color);
            displayText.setTextColor(color);
            displayIcon.setTextColor(color);
        } else {
            ColorStateList color = AppUtils.getColorStateList(getContext(), R.drawable._txt_icon_dark_gray_color);
            displayText.setTextColor(color);
            displayIcon.setTextColor(color);
        }
    }

    public String getSearchOpenKey() {
        // Search-open flag key, per screen and app but not per subject; resetSearch removes it.
        String screenKey = getScreenKey();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "is_search_open_" + screenKey + "_" + AppSession.getAppName();
    }


    public String getMessageKey() {
        String screenKey = getScreenKey();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "mess_" + screenKey + "_" + AppSession.getAppName();
    }

    public String getStartDateKey() {
        String screenKey = getScreenKey();
        int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return "optComp_new_startdate_" + screenKey + "_" + subject + "_" + AppSession.getAppName();
    }

    public String getEndDateKey() {
        String screenKey = getScreenKey();
        int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return "optComp_new_enddate_" + screenKey + "_" + subject + "_" + AppSession.getAppName();
    }

    public String getFilterKey() {
        // Sort-field key, per subject: for subject 7 it is "optComp_new_" + class name + "_7_" +
        // app name, so each subject keeps its own sort choice.
        String screenKey = getScreenKey();
        int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return "optComp_new_" + screenKey + "_" + subject + "_" + AppSession.getAppName();
    }

    @Override
    public String shortTitle() {
        String screenKey = getScreenKey();
        int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_category_key_" + screenKey + "_" + subject + "_" + AppSession.getAppName();
    }

    public String getSelectionKey() {
        // Scroll position key, shared by every subject of the screen; it is removed whenever a
        // filter or date change makes the old position meaningless.
        String screenKey = getScreenKey();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_selection_" + screenKey + "_" + AppSession.getAppName();
    }

    public String getPoiIdKey() {
        String screenKey = getScreenKey();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "id_poi_key_of_br_" + screenKey + "_" + AppSession.getAppName();
    }

    @Override
    public String description() {
        String screenKey = getScreenKey();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + screenKey + "_" + AppSession.getAppName();
    }

    public String getTagKey() {
        String screenKey = getScreenKey();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "KY_KEY_TAG_" + screenKey + "_" + AppSession.getAppName();
    }

    @Override
    public String title() {
        String screenKey = getScreenKey();
        int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_municipality_key_" + screenKey + "_" + subject + "_" + AppSession.getAppName();
    }

    @Override
    public final boolean onDeleteItem(final int id) {
        Poi.clearFavorite(getDatabase(), id);
        reloadData();
        return false;
    }

    @Override
    public final boolean isDeletable() {
        return showAll;
    }

    @Override
    public final boolean isFavoriteHidden() {
        return subjectId == 900001;
    }

    @Override
    public final boolean isSelected(final int id) {
        // The first check for a place queries its opening hours at selectedDate and stores the
        // answer; later calls return the stored value, even if selectedDate changes.
        if (cachedChecks.indexOfKey(id) >= 0) {
            return cachedChecks.get(id);
        }
        final boolean isOpen = OperationHour.isOpenAt(selectedDate, getDatabase(), id, this);
        cachedChecks.put(id, isOpen);
        return isOpen;
    }

    @Override
    public final void onItemClick2(final int sectionIndex, final int itemIndex, final int viewY) {
        // With subject 900001 and showAll set, a click only rebinds the rows; otherwise the
        // subclass handles it through bindSection with the current sort field.
        if (subjectId == 900001 && showAll) {
            adapter.notifyDataSetChanged();
        } else {
            bindSection(sectionIndex, itemIndex, sortField, viewY);
        }
    }

    @Override
    public final boolean isRatingShown() {
        return this.cityInfo != null && this.cityInfo.pinned;
    }

    private void saveScrollPosition() {
        // Stores the current first visible row and reloads, so handleLoadResult scrolls back there
        // when the new cursor arrives.
        activityHelper.setInt(getSelectionKey(), recyclerView.getFirstVisiblePosition());
        reloadData();
    }

    @Override
    public final void onAddToListChanged(final AddRemoveButtonTextView view, final int id, final boolean autoOpen, final int section) {
        final MtripDao dao = getDatabase();
        // Accommodation city info or either accommodation guide mode checks the button, processes
        // the place's periods and hands the rest to BrowseUtils.runInBackground; no trip-mode
        // handling follows.
        if ((this.cityInfo != null && "accommodation".equalsIgnoreCase(this.cityInfo.type)) || this.tripMode == GuideType.ACCOMODATION_GENIUS || this.tripMode == GuideType.ACCOMODATION) {
            view.setChecked(true);
            Poi.processPeriodsWithView(id, (BaseMtripActivity) getActivity(), dao);
            BrowseUtils.runInBackground(id, tripDay, (BaseMtripActivity) getActivity(), tripMode);
            return;
        }
        // Only the two add-to-trip modes change visits; every other mode does nothing.
        switch (this.tripMode) {
            case ADD_TO_MY_TRIP:
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                view.setChecked(true);
                if (autoOpen) {
                    // With autoOpen the button toggles: a negative day or period skips both adding
                    // and removing.
                    if (tripDay >= 0 && tripPeriod >= 0) {
                        // An existing visit for this place, day, period and trip is removed and
                        // the list reloaded at the same scroll position.
                        if (Visit.hasVisitForPoi(dao, id, tripDay, tripPeriod, tripIndex)) {
                            if (Visit.removeVisit(id, tripDay, tripPeriod, true, true, tripIndex, true, (BaseMtripActivity) getActivity(), dao)) {
                                view.setChecked(true);
                                saveScrollPosition();
                            }
                        } else {
                            Poi poi = new Poi(id, section);
                            // The visit day is counted from the trip start in GMT: days 0 and 1
                            // use the start date itself, day 3 adds 2 days.
                            Calendar poiVisitDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            poiVisitDate.setTimeInMillis(Trip.getMainTrip(dao).getStartDate());
                            if (tripDay >= 2) {
                                poiVisitDate.add(Calendar.DATE, tripDay - 1); // add day number to starting date of trip
                            }
                            // The place must be available on that day for the period's category;
                            // if adding succeeds the button is unchecked, and a period configured
                            // to close after selection loads the trip and leaves.
                            if (poi.isAvailableAt(poiVisitDate.getTime(), dao, PlaceCategory.fromId(tripPeriod))) {
                                if (Visit.addVisitAtBestPosition(id, tripDay, tripPeriod, tripIndex, (BaseMtripActivity) getActivity(), dao)) {
                                    view.setChecked(false);
                                }
                                if (PeriodTypeQueries.isCloseAddAfterSelection((Database) dao, tripPeriod)) {
                                    AppNavigator.loadTripFromDao(getActivity(), dao);
                                    return;
                                }
                            } else {
                                // A closed place gets a confirmation dialog whose request code is
                                // the message's string id and whose payload is the place id as
                                // text; onResult2 adds the visit when the user accepts.
                                AppNavigator.showOkDialog(
                                        getChildFragmentManager(),
                                        getString(R.string.Cancel),
                                        getString(R.string.Add_to_the_trip),
                                        getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                                        R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
                                        String.valueOf(id)
                                );
                            }
                        }
                    }
                } else {
                    // Without autoOpen there is no day and period range check, and availability is
                    // tested only by isOpenOn for the day.
                    Poi poi = new Poi(id, section);
                    Calendar poiVisitDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    poiVisitDate.setTimeInMillis(Trip.getMainTrip(dao).getStartDate());
                    if (tripDay >= 2) {
                        poiVisitDate.add(Calendar.DATE, tripDay - 1); // add day number to starting date of trip
                    }
                    if (poi.isOpenOn(poiVisitDate.getTime(), dao)) {
                        if (Visit.addVisitAtBestPosition(id, tripDay, tripPeriod, tripIndex, (BaseMtripActivity) getActivity(), dao)) {
                            view.setChecked(false);
                            if (PeriodTypeQueries.isCloseAddAfterSelection((Database) dao, tripPeriod)) {
                                AppNavigator.loadTripFromDao(getActivity(), dao);
                                return;
                            }
                            saveScrollPosition();
                        }
                    } else {
                        AppNavigator.showOkDialog(
                                getChildFragmentManager(),
                                getString(R.string.Cancel),
                                getString(R.string.Add_to_the_trip),
                                getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                                R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__,
                                String.valueOf(id)
                        );
                    }
                }
                // Redraws the button after its checked state may have changed.
                view.invalidate();
                break;
            default:
                break;
        }
    }

    @Override
    public final GuideType getListMode() {
        return tripMode;
    }

    @Deprecated
    protected void saveState(final boolean destroyed) {
        // true stores subject, search-open flag and search text for the next start; false removes
        // those keys together with the category, municipality and tag keys.
        if (destroyed) {
            activityHelper.setInt(subtitle(), subjectId);
            activityHelper.setBoolean(getSearchOpenKey(), searchOpen);
            activityHelper.setSecureString2(getMessageKey(), searchText);
        } else {
            activityHelper.removeKeys(getSearchOpenKey(), getMessageKey(), shortTitle(), subtitle(), this.title(), getTagKey());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The anonymous loader runs the query off the main thread; id 0 returns rows and any other
        // id builds section data.
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public final Object loadInBackground() {
                return loadCursor();
            }

            private Cursor loadCursor() {
                // Row query with every current filter: subject, sort field and direction, date
                // range, search text, subject count, municipality and city info.
                if (id == 0) {
                    CursorProvider query = createDataSource();
                    return AppUtils.wrapResult(query.query(null, subjectId, sortField, startDate, endDate, getDatabase(), 0, searchText, 1, getExtraData(), subjectCount, municipality, cityInfo, -1, sortDescending));
                }
                // Header query sorted by the matching "_header" field; each result row is one
                // section and carries its item count.
                SparseArray<SectionedAdapter.SectionInfo> sections = new SparseArray<SectionedAdapter.SectionInfo>();
                Cursor cursor = null;
                try {
                    cursor = createDataSource().query(
                            null,
                            subjectId,
                            "cityArea.name".equalsIgnoreCase(sortField) ? "cityArea.name_header" : "municipality_header",
                            startDate,
                            endDate,
                            getDatabase(),
                            0,
                            searchText,
                            1, getExtraData(), subjectCount, municipality, cityInfo, -1, sortDescending);
                    // startIndex counts items in earlier sections, so a header's adapter position
                    // is its cursor position plus that count: sections of 3 and 2 items give
                    // headers at 0 and 1 + 3 = 4.
                    int startIndex = 0;
                    int emptySectionsCount = 0;
                    while (cursor != null && cursor.moveToNext()) {
                        int sectionSize = cursor.getInt(cursor.getColumnIndex("ITEM_NUMBER_OF_SECTION"));
                        SectionedAdapter.SectionInfo info = new SectionedAdapter.SectionInfo(sectionSize, cursor.getPosition() + startIndex);
                        sections.put(cursor.getPosition(), info);
                        startIndex += sectionSize;
                        String value = cursor.getString(cursor.getColumnIndex("cityArea.name".equalsIgnoreCase(sortField) ? "ZCITYAREA_ZNAME" : "ZA_ZMUNICIPALITY"));
                        if (CommonUtils.isBlank(value) || getString(R.string._none_).equalsIgnoreCase(value)) {
                            emptySectionsCount++;
                        }
                    }
                    // When every section is blank or named as the "none" string, the list shows
                    // without headers.
                    if (emptySectionsCount == sections.size()) {
                        // we have only empty sections
                        sections.clear();
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                } finally {
                    // Sections are handed to the adapter on the main thread, ahead of this
                    // loader's result, even when the query failed, in which case they are empty.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.setSections(sections);
                            }
                        }
                    });
                    // The header cursor is only needed for section data, so it is closed and the
                    // loader delivers a null result; handleLoadResult then restarts loader 0 for
                    // the rows.
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
                return AppUtils.wrapResult(cursor);
            }

            @Override
            protected final void onStartLoading() {
                // Filter buttons stay disabled while a query runs; handleLoadResult and onResume
                // turn them back on.
                sortButton.setEnabled(false);
                displayButton.setEnabled(false);
                municipalityButton.setEnabled(false);
                super.onStartLoading();
            }
        };
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        if (isActivityUnavailable()) return;
        // The section loader's result only chains to the row loader; all UI updates happen when
        // loader 0 finishes.
        if (loader.getId() == 1) {
            getLoaderManager().restartLoader(0, null, this);
        } else if (loader.getId() == 0) {
            if (noFavoritesLayout != null) {
                // The empty-favourites layout appears only for subject 900001 with no rows.
                if (subjectId == 900001 && (cursor == null || cursor.getCount() == 0)) {
                    noFavoritesLayout.setVisibility(View.VISIBLE);
                } else {
                    noFavoritesLayout.setVisibility(View.GONE);
                }
            }
            // Without a cursor or list view the buttons are re-enabled and the adapter emptied,
            // and the first-load handling below is skipped.
            if (cursor == null || recyclerView == null) {
                sortButton.setEnabled(true);
                displayButton.setEnabled(true);
                municipalityButton.setEnabled(true);
                adapter.setSectionsEnabled(false);
                adapter.swapCursor(null);
                return;
            }
            // Sections are used only for the two grouping sorts, matching the branch reloadData
            // took.
            adapter.setSectionsEnabled("cityArea.name".equalsIgnoreCase(sortField) || "municipality".equalsIgnoreCase(sortField));
            adapter.swapCursor(cursor);
            // A saved scroll position is applied once and then removed so later reloads start at
            // the top.
            if (activityHelper.getInt(getSelectionKey()) > 0 && cursor.getCount() > 0) {
                recyclerView.setSelection(activityHelper.getInt(getSelectionKey()));
                activityHelper.removeKey(getSelectionKey());
            }
            if (!isActivityUnavailable()) {
                sortButton.setEnabled(true);
                displayButton.setEnabled(true);
                municipalityButton.setEnabled(true);
            }
            if (searchAddPoiLayout != null) {
                // The add-place row appears only in search mode with non-empty text and no
                // results, outside event subjects and outside subject 900001.
                if ((cityInfo == null || !cityInfo.isEvent()) && searchAddPoiLayout != null && searchOpen && subjectId != 900001) {
                    if (searchText != null && searchText.length() > 0 && adapter.getItemCount() <= 0) {
                        searchAddPoiLayout.setVisibility(View.VISIBLE);
                    } else {
                        searchAddPoiLayout.setVisibility(View.GONE);
                    }
                } else {
                    searchAddPoiLayout.setVisibility(View.GONE);
                }
            }
            // The first result restores the saved search mode, either reopening search or
            // resetting the header views.
            if (firstLoad) {
                firstLoad = false;
                if (searchOpen) {
                    openSearch();
                } else {
                    resetSearch(false);
                }
            }
        }
    }

    protected final void resetSearch(boolean reLoad) {
        // Restores the header views to their non-search state; the tour and overview areas follow
        // the flags subclasses set.
        tourContainer.setVisibility(showTourContainer ? View.VISIBLE : View.GONE);
        overviewLayout.setVisibility(showOverview ? View.VISIBLE : View.GONE);
        topBanner.setVisibility(View.VISIBLE);
        // The filter bar stays hidden for subject 900001 while the list is empty.
        if (subjectId == 900001 && recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 0) {
            filterContainer.setVisibility(View.GONE);
        } else {
            filterContainer.setVisibility(View.VISIBLE);
        }
        cancelSearchButton.setVisibility(View.GONE);
        activityHelper.removeKey(getSearchOpenKey());
        searchText = "";
        searchEditText.setText("");
        // The keyboard is hidden only when isOnline is false.
        if (!isOnline) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        searchEditText.clearFocus();
        if (reLoad) {
            reloadData();
        }
        searchOpen = false;
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        if (isActivityUnavailable()) return;
        // Drops the adapter's cursor when the loader is reset.
        adapter.swapCursor(null);
    }

    @Override
    public final void onSelectionChanged() {
        reloadData();
        // Besides reloading rows, SubjectOptionsReloadTask refreshes the option state.
        new SubjectOptionsReloadTask(this).execute();
    }

    @Override
    public final void onCitySelected(final String city) {
        // The city is stored per subject and used as the municipality filter of the next query.
        activityHelper.setSecureString2(title(), city);
        municipality = city;
        reloadData();
        // set city value in the list
        if (municipalityText != null) {
            String text;
            // A blank city is labelled All_cities and the "none" string Others; any other name is
            // shown as is.
            if (CommonUtils.isBlank(city)) {
                text = getString(R.string.All_cities);
            } else {
                if (city.equalsIgnoreCase(getString(R.string._none_))) {
                    text = getString(R.string.Others);
                } else {
                    text = city;
                }
            }
            municipalityText.setText(text);
        }
        // MunicipalityReloadTask is started with the new municipality after the label is set.
        new MunicipalityReloadTask(this, municipality).execute();
    }

    @Override
    public final String getSelectedCity() {
        return municipality;
    }

    @Override
    public final void onDateChosen(long date, boolean addDay) {
        if (isActivityUnavailable()) return;
        // remove saved selection
        activityHelper.removeKey(getSelectionKey());

        // The start is midnight of the chosen day in the device time zone, found by setting each
        // field to its smallest value.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(date);
        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMinimum(Calendar.HOUR_OF_DAY));
        startCal.set(Calendar.MINUTE, startCal.getActualMinimum(Calendar.MINUTE));
        startCal.set(Calendar.SECOND, startCal.getActualMinimum(Calendar.SECOND));
        startCal.set(Calendar.MILLISECOND, startCal.getActualMinimum(Calendar.MILLISECOND));
        startDate = startCal.getTime();

        startCal.setTimeInMillis(date);
        // Outside events, the end moves to the last day of the month, at its final millisecond.
        // A date in a 31-day month ends on the 31st at 23:59:59.999. Event ranges end on the
        // chosen day.
        if (cityInfo == null || !cityInfo.isEvent()) {
            startCal.set(Calendar.DAY_OF_MONTH, startCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        startCal.set(Calendar.HOUR_OF_DAY, startCal.getActualMaximum(Calendar.HOUR_OF_DAY));
        startCal.set(Calendar.MINUTE, startCal.getActualMaximum(Calendar.MINUTE));
        startCal.set(Calendar.SECOND, startCal.getActualMaximum(Calendar.SECOND));
        startCal.set(Calendar.MILLISECOND, startCal.getActualMaximum(Calendar.MILLISECOND));
        endDate = startCal.getTime();

        reloadData();
        // Both dates are always set above, so the range is always stored here.
        if (startDate != null && endDate != null) {
            activityHelper.setLong(getStartDateKey(), startDate.getTime());
            activityHelper.setLong(getEndDateKey(), endDate.getTime());
        }
        if (sortDateText != null) {
            if (cityInfo != null && cityInfo.isEvent() && startDate != null) {
                sortDateText.setText(getDateFormatter().format(startDate));
                sortDateText.requestLayout();
                sortDateText.invalidate();
            } else if (!CommonUtils.isBlank(sortField)) {
                UiHelper.loadTextIntoView((BaseMtripActivity) getActivity(), sortField, sortDateText);
            }
        }
    }

    @Override
    public final void onCategorySelected(final int subjectId, final int position) {
        AppNavigator.showTripDialog(-1, subjectId, position, -1, getChildFragmentManager());
    }

    @Override
    public final void onAccepted(int requestCode, String message, Object poiId) {
        if (isActivityUnavailable()) return;
        switch (requestCode) {
            // The provider-owner question opens the item dialog here; all other requests go to the
            // activity.
            case R.string.Are_you_the_provider_owner_of_this_point_of_interest__:
                AppNavigator.showTripItemDialog((BaseMtripActivity) getActivity(), subjectId, getChildFragmentManager());
                break;
            default:
                ((BaseMtripActivity) getActivity()).onAccepted(requestCode, message, poiId);
        }
    }

    @Override
    public void onResult2(int requestCode, String message, Object data) {
        if (isActivityUnavailable()) return;
        if (requestCode == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            AppNavigator.showTripItemDialog((BaseMtripActivity) getActivity(), subjectId, getChildFragmentManager());
        } else if (requestCode == R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__) {
            if (!CommonUtils.isBlank(message)) {
                Visit.addVisitAtBestPosition(Integer.valueOf(message), tripDay, tripPeriod, tripIndex, (BaseMtripActivity) getActivity(), getDatabase());
            }
            reloadData();
        } else {
            ((BaseMtripActivity) getActivity()).onResult2(requestCode, message, data);
        }
    }

    @Override
    public final void onDismissed(int requestCode) {
        if (isActivityUnavailable()) return;
        ((BaseMtripActivity) getActivity()).onDismissed(requestCode);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Input manager and colours are fetched once, before the views are built.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        lightGrayColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.lightGreyColor);
        mainColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.mainColor);
    }

    @Override
    public final void onPlaceSaved(final int poiId) {
        reloadData();
    }

    @Override
    public final void onItemSelected(int category, int selectedItem) {
        // Only list category 899 is handled. 12111111 starts a full sync with credentials and a
        // connection, or shows login with button id 89; 12111112 syncs favourites or shows login
        // with button id 99.
        if (category == 899) {
            switch (selectedItem) {
                case 12111111:
                    if (AppSettings.hasUserCredentials(getActivity().getApplicationContext())) {
                        if (checkInternetOrShowDialog()) {
                            SyncLauncher.startFullSync(getActivity().getApplicationContext());
                            return;
                        }
                        break;
                    }
                    LoginSelectionDialog.show(getChildFragmentManager(), 54, 89);
                    return;
                case 12111112:
                    if (AppSettings.hasUserCredentials(getActivity().getApplicationContext())) {
                        SyncLauncher.syncFavorites(getActivity().getApplicationContext());
                        return;
                    }
                    LoginSelectionDialog.show(getChildFragmentManager(), 54, 99);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onSelectionMade(final int requestCode, final int buttonId) {
        // Request codes 53 and 54 show the login alert first. The button ids 89 and 99 that
        // onItemSelected passes to the login dialog then start the matching sync once credentials
        // exist.
        switch (requestCode) {
            case 53:
            case 54:
                showAlert("Account", "Login", "email", true);
                break;
            default:
                break;
        }
        final Context context = getContext();
        if (AppSettings.hasUserCredentials(context)) {
            if (buttonId == 89) {
                SyncLauncher.startFullSync(context);
            } else if (buttonId == 99) {
                SyncLauncher.syncFavorites(context);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Any exception from a click handler is logged instead of propagated.
        try {
            switch (view.getId()) {
                case R.id.sortBtn:
                    // Event subjects open a date range starting at the current start date; others
                    // open the sort filter.
                    if (cityInfo != null && cityInfo.isEvent()) {
                        AppNavigator.showDateRange(getChildFragmentManager(), true, startDate.getTime(), false);
                    } else
                        DateFilterFragment.showDateFilter(getChildFragmentManager(), subjectId);
                    break;
                case R.id.displayBtnLL:
                    // Subject 900001 opens the subject selector, repeated city info opens the tag
                    // filter, and any other subject opens the option dialog with the current
                    // municipality.
                    if (subjectId == 900001) {
                        SelectableSubjectDialog.showDialog(getChildFragmentManager());
                    } else if (cityInfo != null && cityInfo.isRepeated()) {
                        TagFilterDialog.showTagFilter(getChildFragmentManager(), subjectId, false, subjectCount);
                    } else {
                        SubjectOptionsDialog.showOptions(getChildFragmentManager(), subjectId, municipality);
                    }
                    break;
                case R.id.loadFavoriteBtn:
                    TourDialog.showTourDialog(getChildFragmentManager());
                    break;
                case R.id.municipalityBtnLL:
                    CityFragment.newInstance(getChildFragmentManager(), subjectId);
                    break;
                case R.id.cancelSearchBtn:
                    resetSearch(true);
                    break;
                case R.id.cleanITV:
                    searchEditText.setText("");
                    break;
                case R.id.upgradeBtn:
                    Context context = getActivity().getApplicationContext();
                    AppSession.getInstance(context);
                    showMessage(AppSession.getInstallId(context));
                    break;
                case R.id.searchAddPoiInListLL:
                case R.id.searchAddPoiBtn:
                case R.id.noResultFoundTV:
                    openAddPoi();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    static void attachSearchListeners(BaseBrowserListFragment fragment) {
        // The saved search text is appended before the watcher is added, so restoring it does not
        // go through the watcher.
        if (!fragment.listenersAttached) {
            fragment.listenersAttached = true;
            fragment.searchEditText.append(fragment.searchText);
            View cleanButton = fragment.getView().findViewById(R.id.cleanITV);
            cleanButton.setOnClickListener(fragment);
            fragment.searchEditText.addTextChangedListener(new BrowserSearchTextWatcher(fragment, cleanButton));
        }
    }

    static void navigateBack(BaseBrowserListFragment fragment) {
        ((BaseMtripActivity) fragment.getActivity()).onBackPressed();
    }

    static void openSearchIfClosed(BaseBrowserListFragment fragment) {
        if (!fragment.searchOpen) {
            fragment.openSearch();
        }
    }

    static boolean onSearchTouched(BaseBrowserListFragment fragment, MotionEvent event) {
        // Returns false so the field still handles the touch itself.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.openSearch();
        }
        return false;
    }

    /**
     * Called once from bindViews; the result is kept in the adapter field.
     */
    abstract SectionedAdapter createAdapter();

    @Override
    public boolean isTitleHighlighted() {
        return true;
    }

    /**
     * Called on every load of both loaders; the returned provider runs the actual query.
     */
    public abstract CursorProvider createDataSource();

    protected Object getExtraData() {
        return null;
    }

    /**
     * Receives the clicked section and item indexes, the current sort field and the view's Y
     * position.
     */
    abstract void bindSection(int section, int item, String keyTag, int viewY);

    abstract void onHeaderClick(View view);

    @Override
    public final void onPlaceDeleted() {
    }

    public abstract void openAddPoi();

    abstract void onMapClick(View view);

    /**
     * Cursor-backed adapter with section headers and a footer; it maps each row to one of four
     * holder types and caches column indexes whenever the cursor changes.
     */
    protected class PoiListAdapter extends SectionedAdapter<RecyclerView.ViewHolder> {

        /**
         * Column indexes into the current cursor, refreshed by swapCursor; -1 marks a column the
         * query did not return.
         */
        protected int nameIndex;
        protected int pictureIndex;
        protected int ratingIndex;
        protected int priceRangeIndex;
        protected int latitudeIndex;
        protected int longitudeIndex;
        protected int distanceIndex;
        protected int municipalityIndex;
        protected int cityAreaIndex;
        protected int mtripIdIndex;
        protected int poiMtripIdIndex;
        protected int idIndex;
        protected int favoriteIndex;
        protected int visitedIndex;
        protected int visitTripIndex;
        protected int featuredIndex;
        protected int symbolIndex;
        protected int priceCatIndex;
        protected int showPictureIndex;
        protected int bookingIdIndex;
        protected int categoryIndex;
        protected int usedInTripIndex;
        protected int usedInPeriodIndex;
        protected int typeIndex;
        protected int pictureIdIndex;
        protected int numberOfVotesIndex;
        protected int hasYelpIndex;

        /**
         * Currency state read once when the adapter is built and used by PriceRowHolder to convert
         * and format prices.
         */
        NumberFormat priceFormat;
        private boolean currencyChanged;
        CurrencyInfo currentCurrency;
        CurrencyInfo homeCurrency;
        private boolean convertPrices;

        public PoiListAdapter(final int mode) {
            super(null, mode);

            // With no cursor yet the indexes stay 0 until the first swapCursor.
            cacheColumnIndexes(null);
            MtripDao dao = BaseBrowserListFragment.this.getDatabase();
            clearLoadingMore();
            homeCurrency = CurrencyInfo.fetchCurrent(dao, false);
            if (homeCurrency != null) {
                priceFormat = GuideUtils.getCurrencyFormatForCode(homeCurrency.name, dao.context);
            } else {
                priceFormat = null;
            }
            convertPrices = GuideCache.get(dao.context).cityAreaFilter;
            currentCurrency = CurrencyInfo.getCurrent(dao);
            // True only when a home currency exists and differs from the current one.
            currencyChanged = homeCurrency != null && !homeCurrency.equals(currentCurrency);
        }

        private void cacheColumnIndexes(Cursor cursor) {
            // A null cursor leaves the previous indexes unchanged.
            if (cursor == null) {
                return;
            }
            idIndex = cursor.getColumnIndex("_id");
            municipalityIndex = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
            pictureIndex = cursor.getColumnIndex("ZA_ZPICTURE");
            nameIndex = cursor.getColumnIndex("ZA_ZNAME");
            ratingIndex = cursor.getColumnIndex("ZA_ZRATING");
            categoryIndex = cursor.getColumnIndex("ZCATEGORY_ZNAME");
            distanceIndex = cursor.getColumnIndex("ZA_ZDISTANCE");
            latitudeIndex = cursor.getColumnIndex("ZA_ZLATITUDE");
            longitudeIndex = cursor.getColumnIndex("ZA_ZLONGITUDE");
            priceRangeIndex = cursor.getColumnIndex("ZA_ZPRICERANGE");
            usedInTripIndex = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
            cityAreaIndex = cursor.getColumnIndex("ZCITYAREA_ZNAME");
            mtripIdIndex = cursor.getColumnIndex("ZIDMTRIP");
            typeIndex = cursor.getColumnIndex("ZTYPE");
            poiMtripIdIndex = cursor.getColumnIndex("ZA_ZIDMTRIP");
            favoriteIndex = cursor.getColumnIndex("ZA_ZFAVORITE");
            visitedIndex = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
            visitTripIndex = cursor.getColumnIndex("ZPOIVISIT_ZTRIP");
            showPictureIndex = cursor.getColumnIndex("ZSHOW_PICTURE");
            featuredIndex = cursor.getColumnIndex("ZA_ZFEATURED");
            symbolIndex = cursor.getColumnIndex("ZSYMBOL");
            priceCatIndex = cursor.getColumnIndex("ZA_ZPRICECAT");
            bookingIdIndex = cursor.getColumnIndex("ZA_ZBOOKINGID");
            pictureIdIndex = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            usedInPeriodIndex = cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD");
            numberOfVotesIndex = cursor.getColumnIndex("ZA_ZNUMBEROFVOTES");
            hasYelpIndex = cursor.getColumnIndex("ZA_HAS_YELP");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int type) {
            final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            // View types map to holders: -1003 footer, 0 header, 1009 priced tour with picture,
            // 1011 priced tour without, 1010 plain row with picture, and anything else a row
            // without picture whose class depends on the layout flag.
            if (type == -1003) {
                return createFooterHolder();
            } else if (type == 0) {
                return createHeaderHolder(viewGroup);
            } else {
                if (type == 1009) {
                    return new PriceTourRowHolder(layoutInflater.inflate(useNewLayout ? R.layout.guide_browser_list_activity_tour_row_new : R.layout.guide_browser_list_activity_tour_row, viewGroup, false), subjectId, BaseBrowserListFragment.this);
                } else if (type == 1011) {
                    return new PriceRowHolder(layoutInflater.inflate(useNewLayout ? R.layout.guide_browser_list_activity_tour_row_new : R.layout.guide_browser_list_activity_tour_row, viewGroup, false), subjectId, BaseBrowserListFragment.this);
                } else if (type == 1010) {
                    return new PlainRowHolder(layoutInflater.inflate(useNewLayout ? R.layout.guide_browser_list_activity_row_new : R.layout.guide_browser_list_activity_row, viewGroup, false), subjectId, BaseBrowserListFragment.this);
                } else {
                    return useNewLayout ? new PoiRowHolder(layoutInflater.inflate(R.layout.guide_browser_list_activity_row_new_no_picture, viewGroup, false), subjectId, BaseBrowserListFragment.this) : new VisitRowHolder(layoutInflater.inflate(R.layout.guide_browser_list_activity_row, viewGroup, false), subjectId, BaseBrowserListFragment.this);
                }
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflated without a parent, so the header row's layout params come from the list.
            return new SeparatorViewHolder(layoutInflater.inflate(R.layout.trip_activity_header_row, null));
        }

        @Override
        public void bindHeader(RecyclerView.ViewHolder holder, int cursorPosition) {
            final SeparatorViewHolder separatorViewHolder = (SeparatorViewHolder) holder;
            if (separatorViewHolder == null) {
                return;
            }
            // Headers fall back to the Others label; a name from the area or municipality column,
            // matching the sort, replaces it unless it equals the "none" string. Errors are logged
            // and leave the fallback.
            String title = CommonUtils.nullToEmpty(BaseBrowserListFragment.this.getView().getContext().getString(R.string.Others));
            try {
                int index = "cityArea.name".equalsIgnoreCase(BaseBrowserListFragment.this.sortField) ? cityAreaIndex : municipalityIndex;
                if (index != -1) {
                    String name = CommonUtils.valueOrDefault(((Cursor) getItem2(cursorPosition)).getString(index), title);
                    if (!BaseBrowserListFragment.this.getString(R.string._none_).equalsIgnoreCase(name)) {
                        title = name;
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            separatorViewHolder.setTitle(title);
        }

        @Override
        public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
            try {
                getClass().getName();
                new EmptyHolder();
                // The footer needs no binding and headers only a title; rows are bound by the
                // holders that implement OnCursorChangeListener, with the cursor moved to the row.
                int type = getItemViewType(position);
                if (type == -1003) {
                    return;
                }
                int cursorPosition = toCursorPosition(position);
                if (type == 0) {
                    bindHeader(viewHolder, cursorPosition);
                    return;
                }
                if (viewHolder instanceof CursorRecyclerAdapter.OnCursorChangeListener) {
                    ((CursorRecyclerAdapter.OnCursorChangeListener) viewHolder).onCursorChanged((Cursor) getItem2(cursorPosition));
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only plain rows (1001 from the base adapter) are refined per cursor row; header and
            // footer types pass through.
            final int itemViewType = super.getItemViewType(position);
            if (itemViewType != 1001) {
                return itemViewType;
            }
            return getItemViewType((Cursor) getItem2(toCursorPosition(position)));
        }

        private int getItemViewType(Cursor cursor) {
            try {
                // A row counts as having a picture when the column is non-blank and either the new
                // layout is on, the city info is locked, or subject 900001 flags the row with
                // ZSHOW_PICTURE 1.
                boolean hasImage = !CommonUtils.isBlank(cursor.getString(pictureIndex))
                        && (useNewLayout || (cityInfo != null && cityInfo.locked) || (isSpecialSubject && cursor.getInt(showPictureIndex) == 1));
                // Tour city info, or a "tour" type row in subject 900001, gets the priced types:
                // 1009 with picture, 1011 without; other rows get 1010 or 1001. A failing read
                // falls back to 1001.
                if (cityInfo != null && cityInfo.isTour() || (isSpecialSubject && "tour".equalsIgnoreCase(cursor.getString(typeIndex)))) {
                    return hasImage ? 1009 : 1011;
                }
                return hasImage ? 1010 : 1001;
            } catch (Exception e) {
                return 1001;
            }
        }


        @Override
        public final Cursor swapCursor(Cursor cursor) {
            // Indexes are refreshed before the base adapter sees the new cursor, so rows bound
            // during the swap read the right columns.
            cacheColumnIndexes(cursor);
            return super.swapCursor(cursor);
        }

        @Override
        protected final long getItemIdFromCursor(Cursor cursor) {
            // Row ids come from the hash of the area or municipality name, falling back to the
            // Others label, so rows in one section share an id.
            int index = "cityArea.name".equalsIgnoreCase(BaseBrowserListFragment.this.sortField) ? cityAreaIndex : municipalityIndex;
            if (index != -1) {
                return CommonUtils.valueOrDefault(cursor.getString(index), BaseBrowserListFragment.this.getString(R.string.Others)).hashCode();
            }
            return CommonUtils.nullToEmpty(BaseBrowserListFragment.this.getString(R.string.Others)).hashCode();
        }

        /**
         * Row holder with distance, address, area, price and visited views; its subclasses extend
         * onCursorChanged.
         */
        class PoiRowHolder extends PoiViewHolder {

            public final TextView distanceView;
            public final TextView addressView;
            public final TextView visitedCheck;
            public TextView cityAreaView;
            public PriceIconTextView priceIcon;
            public View separatorView;

            PoiRowHolder(final View view, final int subjectId, final PoiViewHolder.Callbacks callbacks) {
                super(view, subjectId, callbacks);
                priceIcon = (PriceIconTextView) view.findViewById(R.id.priceRangeIV);
                separatorView = view.findViewById(R.id.separatorPointTV);
                cityAreaView = (TextView) view.findViewById(R.id.cityAreaTV);
                distanceView = (TextView) view.findViewById(R.id.poiDistanceTV);
                addressView = (TextView) view.findViewById(R.id.poiAdressTV);
                visitedCheck = (TextView) view.findViewById(R.id.checkVisiteIV);
            }

            @Override
            public void onCursorChanged(final Cursor cursor) {
                // A row shows the visited mark only when its visit flag is 1 and the visit belongs
                // to the fragment's tripIndex.
                boolean visited = cursor.getInt(PoiListAdapter.this.visitedIndex) == 1 && BaseBrowserListFragment.this.tripIndex == cursor.getInt(PoiListAdapter.this.visitTripIndex);
                if (visited) {
                    visitedCheck.setVisibility(View.VISIBLE);
                } else {
                    visitedCheck.setVisibility(View.GONE);
                }
                final Context appContext = BaseBrowserListFragment.this.getActivity().getApplicationContext();
                visitedCheck.setTextColor(AppUtils.getColor(appContext, R.color.darkGreyColor));
                super.onCursorChanged(cursor);
                getClass().getName();
                new EmptyHolder();

                int priceRange = cursor.getInt(PoiListAdapter.this.priceRangeIndex);
                // INVISIBLE rather than GONE keeps the price icon's space for rows without a price
                // range.
                if (priceRange > 0) {
                    priceIcon.setRating(priceRange, false);
                    priceIcon.setVisibility(View.VISIBLE);
                } else {
                    priceIcon.setVisibility(View.INVISIBLE);
                }
                // Distance is hidden whenever the fragment reports rows as deletable, i.e. showAll
                // is set.
                if (listener.isDeletable()) {
                    distanceView.setVisibility(View.GONE);
                } else {
                    distanceView.setVisibility(View.VISIBLE);
                }
                String address = cursor.getString(PoiListAdapter.this.categoryIndex);
                // The text from the category column shows only when non-blank and the city info
                // phase is above 1.
                boolean hasAddress = !CommonUtils.isBlank(address) && BaseBrowserListFragment.this.cityInfo.phase > 1;
                BrowseUtils.setTextOrHide(addressView, address, hasAddress);
                boolean bound = BrowseUtils.bindCursorText(cityAreaView, PoiListAdapter.this.convertPrices, cursor, PoiListAdapter.this.municipalityIndex, PoiListAdapter.this.cityAreaIndex);
                // The dot between area and address appears only in the new layout and only when
                // both texts are shown.
                if (useNewLayout) {
                    if (bound && hasAddress) {
                        separatorView.setVisibility(View.VISIBLE);
                    } else {
                        separatorView.setVisibility(View.GONE);
                    }
                }
                // The add-to-trip and accommodation modes leave the distance text as it is.
                switch (BaseBrowserListFragment.this.tripMode) {
                    case ADD_TO_MY_TRIP:
                    case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    case ACCOMODATION_GENIUS:
                    case ACCOMODATION:
                        break;
                    default:
                        // MatrixCursor rows already carry display text in the distance column.
                        if (cursor instanceof MatrixCursor) {
                            distanceView.setText(cursor.getString(PoiListAdapter.this.distanceIndex));
                        } else if (BaseBrowserListFragment.this.lastLocation != null && PoiListAdapter.this.distanceIndex != -1) {
                            // A stored distance is converted with MapUtils.arcToMeters before
                            // formatting.
                            double meters = cursor.getDouble(PoiListAdapter.this.distanceIndex);
                            final double displayUnits = MapUtils.arcToMeters(meters);
                            distanceView.setText(MapUtils.formatDistance(appContext, displayUnits, BaseBrowserListFragment.this.showPictures));
                        } else if (BaseBrowserListFragment.this.lastLocation != null) {
                            // Without a distance column it is computed from the row's coordinates;
                            // invalid coordinates or no location give empty text.
                            double lon = cursor.getDouble(PoiListAdapter.this.longitudeIndex);
                            double lat = cursor.getDouble(PoiListAdapter.this.latitudeIndex);
                            if (MapUtils.isValidCoordinate(lat, lon)) {
                                double meters = MapUtils.distanceMeters(BaseBrowserListFragment.this.lastLocation.getLatitude(), BaseBrowserListFragment.this.lastLocation.getLongitude(), lat, lon);
                                distanceView.setText(MapUtils.formatDistance(appContext, meters, BaseBrowserListFragment.this.showPictures));
                            } else {
                                distanceView.setText("");
                            }
                        } else {
                            distanceView.setText("");
                        }
                }
            }
        }

        /**
         * Row holder that shows a price text converted between currencies.
         */
        class PriceRowHolder extends PoiViewHolder {
            public TextView priceView;

            public PriceRowHolder(final View view, final int subjectId, final PoiViewHolder.Callbacks callbacks) {
                super(view, subjectId, callbacks);
                priceView = (TextView) view.findViewById(R.id.priceRangeIV);
            }

            @Override
            public void onCursorChanged(Cursor cursor) {
                super.onCursorChanged(cursor);
                getClass().getName();
                new EmptyHolder();
                // The price shows only when the query returned both the price and booking id
                // columns.
                if (PoiListAdapter.this.priceCatIndex != -1 && PoiListAdapter.this.bookingIdIndex != -1) {
                    priceView.setVisibility(View.VISIBLE);

                    double priceFromHotel = -1;
                    String s = cursor.getString(PoiListAdapter.this.priceCatIndex);
                    // A null price leaves -1, which prints nothing. Rows with a positive booking
                    // id in the two special cities are multiplied by the current currency rate
                    // first.
                    if (s != null) {
                        int bookingId = cursor.getInt(PoiListAdapter.this.bookingIdIndex);
                        if (bookingId > 0) {
                            if (BaseBrowserListFragment.this.isSpecialCity) {
                                priceFromHotel = cursor.getDouble(PoiListAdapter.this.priceCatIndex) * PoiListAdapter.this.currentCurrency.rate;
                            } else {
                                priceFromHotel = cursor.getDouble(PoiListAdapter.this.priceCatIndex);
                            }
                        } else {
                            priceFromHotel = cursor.getDouble(PoiListAdapter.this.priceCatIndex);
                        }
                    }

                    String priceString = null;
                    // Only positive prices are formatted; zero or negative prices show empty text.
                    if (priceFromHotel > 0) {
                        try {
                            if (!PoiListAdapter.this.homeCurrency.equals(PoiListAdapter.this.currentCurrency) && PoiListAdapter.this.priceFormat != null) {
                                // Converts with home rate over current rate and drops the
                                // fraction: 100 at home rate 2 and current rate 4 gives 50.
                                double pr = priceFromHotel * PoiListAdapter.this.homeCurrency.rate / PoiListAdapter.this.currentCurrency.rate;
                                priceString = PoiListAdapter.this.priceFormat.format((int) pr);
                            } else {
                                // A whole double prints as "120.0", which is cut to "120"; "120.5"
                                // is kept. The current currency's name, or its symbol when
                                // GuideUtils.isDecimalCurrency holds, is then appended after a
                                // space.
                                priceString = String.valueOf(priceFromHotel);
                                int len = priceString.length();
                                if ((priceString.charAt(len - 2) == '.') && (priceString.charAt(len - 1) == '0')) {
                                    //remove last two chars
                                    priceString = priceString.substring(0, len - 2);
                                }

                                String decimalSeparator = PoiListAdapter.this.currentCurrency.name;
                                if (GuideUtils.isDecimalCurrency(PoiListAdapter.this.currentCurrency)) {
                                    decimalSeparator = PoiListAdapter.this.currentCurrency.symbol;
                                }
                                priceString = priceString + " " + decimalSeparator;
                            }
                        } catch (Exception e) {
                            // Any formatting failure, such as a missing currency, ends as empty
                            // price text.
                            priceString = null;
                        }
                    }
                    if (priceString == null) {
                        priceString = "";
                    }
                    priceView.setText(priceString);
                }
            }
        }

        /**
         * Old-layout row without a picture: binds the symbol thumbnail and applies the visited
         * check again after the parent's binding.
         */
        final class VisitRowHolder extends PoiRowHolder {
            final ThumbnailHolder thumbnail;

            VisitRowHolder(final View view, final int subjectId, final PoiViewHolder.Callbacks callbacks) {
                super(view, subjectId, callbacks);
                thumbnail = new ThumbnailHolder(view, useNewLayout);
            }

            @Override
            public final void onCursorChanged(final Cursor cursor) {
                super.onCursorChanged(cursor);
                getClass().getName();
                new EmptyHolder();
                thumbnail.bindSymbol(cursor);

                boolean visited = cursor.getInt(PoiListAdapter.this.visitedIndex) == 1 && BaseBrowserListFragment.this.tripIndex == cursor.getInt(PoiListAdapter.this.visitTripIndex);
                if (visited) {
                    visitedCheck.setVisibility(View.VISIBLE);
                } else {
                    visitedCheck.setVisibility(View.GONE);
                }
            }
        }


        /**
         * Plain row with a picture loaded through PictureHelper after the base binding.
         */
        final class PlainRowHolder extends PoiRowHolder {
            public final PictureHelper pictureHelper;

            public PlainRowHolder(final View view, final int subjectId, final PoiViewHolder.Callbacks callbacks) {
                super(view, subjectId, callbacks);
                pictureHelper = new PictureHelper(view);
            }

            @Override
            public final void onCursorChanged(final Cursor cursor) {
                super.onCursorChanged(cursor);
                pictureHelper.bindSymbol(cursor);
                getClass().getName();
                new EmptyHolder();

                boolean visited = cursor.getInt(PoiListAdapter.this.visitedIndex) == 1 && BaseBrowserListFragment.this.tripIndex == cursor.getInt(PoiListAdapter.this.visitTripIndex);
                if (visited) {
                    visitedCheck.setVisibility(View.VISIBLE);
                } else {
                    visitedCheck.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Priced tour row that also loads the row picture.
         */
        final class PriceTourRowHolder extends PriceRowHolder {
            private final PictureHelper pictureHelper;

            public PriceTourRowHolder(final View view, final int subjectId, final PoiViewHolder.Callbacks callbacks) {
                super(view, subjectId, callbacks);
                pictureHelper = new PictureHelper(view);
            }

            @Override
            public final void onCursorChanged(final Cursor cursor) {
                super.onCursorChanged(cursor);
                pictureHelper.bindSymbol(cursor);
            }
        }

        /**
         * Thumbnail that, after the symbol, loads the row's picture by path and picture id from
         * the adapter's cached columns.
         */
        private final class PictureHelper extends ThumbnailHolder {

            public PictureHelper(View view) {
                super(view, useNewLayout);
            }

            @Override
            public final void bindSymbol(final Cursor cursor) {
                super.bindSymbol(cursor);
                getClass().getName();
                new EmptyHolder();
                ImageLoader.loadImage(
                        photo,
                        cursor.getString(PoiListAdapter.this.pictureIndex),
                        cursor.getInt(PoiListAdapter.this.pictureIdIndex)
                );
            }
        }
    }


    /**
     * Span that sets the app font and green colour on the paint.
     */
    private class CustomTypefaceSpan extends TypefaceSpan {
        BaseBrowserListFragment owner;

        @Override
        public void updateDrawState(TextPaint paint) {
            applyStyle(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyStyle(paint);
        }

        /**
         * Applied in both draw and measure, so the measured width matches the drawn text.
         */
        private void applyStyle(Paint paint) {
            paint.setTypeface(FontProvider.getMtripFont(owner.getContext()));
            paint.setColor(AppUtils.getColor(owner.getActivity().getApplicationContext(), R.color.mainGreenColor));
        }

        protected CustomTypefaceSpan() {
            // No family name is passed, since applyStyle sets the typeface directly.
            super((String) null);
        }
    }
}
