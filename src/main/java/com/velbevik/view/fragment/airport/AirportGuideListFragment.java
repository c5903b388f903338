/*
 * Builds an airport guide screen with a horizontal strip of subject chips above a ViewPager that
 * holds one page per subject. setupViews runs an AsyncTask that finds the airport's bounding box
 * from the "iata" argument, resolves the gate and loads the subjects, then fills the pager and the
 * strip on the UI thread. The pager, the chips and the two toggles stay in sync through a
 * selection highlight and through keys stored in activityHelper. Toggle changes restart the
 * current page's loader and move the parent Host's map point. Subclasses supply the subjects, the
 * page fragments and whether the screen is gate based.
 */
package com.velbevik.view.fragment.airport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import biz.laenger.android.vpbs.BottomSheetUtils;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.entity.Persistable;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.SearchItem;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CharConstants;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.LabelSource;
import com.velbevik.view.component.ToggleButtonPair;
import com.velbevik.view.fragment.BaseMtripFragment.DialogActionListener;
import com.velbevik.view.fragment.LocationAwareFragment;
import com.velbevik.view.fragment.airport2.AirportFragment;
import com.velbevik.view.fragment.airport2.AirportFragment.Host;
import com.velbevik.view.fragment.airport2.BaseSubjectListFragment;

import java.util.ArrayList;

/**
 * Base for subject-list screens; besides the Host methods it builds the activityHelper storage
 * keys through the LabelSource methods.
 */
@SuppressLint("StaticFieldLeak")
public abstract class AirportGuideListFragment extends LocationAwareFragment implements
        LoaderManager.LoaderCallbacks, Host, DialogActionListener, LabelSource {

    /**
     * Scroll view that wraps subjectsContainer; it is scrolled so the highlighted chip comes into
     * view.
     */
    HorizontalScrollView subjectsScroll;
    /**
     * Holds one TextView chip per subject, in the same order as the pager pages, so a chip's child
     * index matches its page index.
     */
    ViewGroup subjectsContainer;
    ViewPager pager;

    private LayoutInflater inflater;
    /**
     * Gate point from getOsmLocation, looked up once from the arguments and then cached.
     */
    protected AirportPoint gate;
    ToggleButtonPair toggleBar;
    public SubjectPagerAdapter adapter;
    /**
     * Set on the background thread in loadInBackground; it stays null if no box matches the
     * division id.
     */
    protected BoundingBox airportArea;
    /**
     * Latest location from onLocationResult; null until the first non-null result arrives.
     */
    protected Location location;
    /**
     * True only after a load finished while the activity was still available; isSuspended and
     * onLocationResult depend on it.
     */
    protected boolean dataLoaded = false;
    /**
     * Last offset given to onOrientationChanged; each page receives it through getItemPosition.
     */
    private float pageOffset = -1;

    /**
     * Set by onAccept so that onPause does not write the selection key back after it was removed.
     */
    private boolean stateCleared = false;
    /**
     * Starts true, so isSuspended reports true until the pager first reports an idle scroll state.
     */
    boolean scrolling = true;

    /**
     * Returns no loader; this fragment's data comes from the AsyncTask in setupViews, and
     * refreshes restart the current page fragment's own loader.
     */
    @Override
    public Loader<ArrayList<Persistable>> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Ignores null results and results that MapUtils.sameLocation treats as unchanged. Toggles are
     * updated only after loading, because airportArea is filled in the background.
     */
    @Override
    public void onLocationResult(int requestId, int result, Location location) {
        super.onLocationResult(requestId, result, location);
        if (location != null && !MapUtils.sameLocation(this.location, location)) {
            this.location = location;
            if (dataLoaded && toggleBar != null) {
                updateToggles();
            }
        }
    }

    @Override
    public void onPause() {
        if (pager == null) {
            super.onPause();
            return;
        }

        // A page index of 0 is never written, so any nonzero value saved earlier under the
        // selection key remains.
        if (!stateCleared && pager.getCurrentItem() > 0) {
            activityHelper.setInt(getSelectionKey(), pager.getCurrentItem());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases view and data references; subjectsContainer is emptied first so the chips and
        // their click listeners are dropped.
        super.onDestroy();
        location = null;
        inflater = null;

        if (subjectsContainer != null) {
            subjectsContainer.removeAllViews();
        }
        subjectsContainer = null;
        subjectsScroll = null;
        toggleBar = null;
        airportArea = null;
    }

    // Toggles "around me" mode; called by the first toggle button's listener.
    boolean onAroundMeSelected() {
        activityHelper.setBoolean("distance_unit_key2", !AppSettings.isDistanceUnit2(getActivity().getApplicationContext()));
        activityHelper.setBoolean("distance_unit_key3", false);
        refreshCurrentPage();
        return true;
    }

    // Toggles "near my gate" mode; called by the second toggle button's listener.
    boolean onNearGateSelected() {
        activityHelper.setBoolean("distance_unit_key2", false);
        activityHelper.setBoolean("distance_unit_key3", !AppSettings.isDistanceUnit3(getActivity().getApplicationContext()));
        refreshCurrentPage();
        return true;
    }

    /**
     * Subclasses that return false must call setupViews themselves once the view exists, or the
     * screen stays empty.
     */
    public boolean shouldLoadOnCreate() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.airport_guide_list_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (shouldLoadOnCreate()) {
            setupViews();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and clearing dataLoaded lets the next onViewCreated run setupViews
        // again.
        if (pager != null)
            pager.setAdapter(null);
        dataLoaded = false;

        super.onDestroyView();
    }

    protected final void setupViews() {

        // Runs at most once per view: dataLoaded becomes true only after a successful
        // onPostExecute and is reset when the view is destroyed.
        if (dataLoaded) return;

        View fragmentView = getView();
        if (fragmentView == null)
            return;

        Bundle b = getArguments();
        // The departure gate argument decides, both here and in onPostExecute, whether near-gate
        // mode can be offered.
        boolean hasDepartureGate = !CommonUtils.isBlank(b.getString("estimated_departureGate"));
        subjectsContainer = (ViewGroup) fragmentView.findViewById(R.id.icon_subjects_list);
        subjectsScroll = (HorizontalScrollView) fragmentView.findViewById(R.id.horizontalScrollView);
        pager = (ViewPager) fragmentView.findViewById(R.id.viewpager);
        // The first toggle is around-me and the second is near-gate; each listener is given this
        // fragment so it can call back into it.
        toggleBar = new ToggleButtonPair((ToggleButton) fragmentView.findViewById(R.id.around_me_tb), (ToggleButton) fragmentView.findViewById(R.id.near_my_gate_btn));
        toggleBar.setFirstTouchListener(new AroundMeTouchListener(this));
        toggleBar.setSecondTouchListener(new NearGateTouchListener(this));

        // The background part only reads data and sets flags; all view work happens in
        // onPostExecute on the UI thread.
        new AsyncTask<Void, Object, ArrayList<SearchItem>>() {
            @Override
            protected ArrayList<SearchItem> doInBackground(Void... params) {
                return loadInBackground();
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                if (values == null || values.length < 2 || values[0] == null)
                    return;

                try {
                    int left = Integer.valueOf(values[0].toString());
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }

            private ArrayList<SearchItem> loadInBackground() {
                this.getClass().getName();
                new EmptyHolder();
                try {
                    // Builds the division id from the IATA code, for example "XYZ" becomes
                    // "xyz_airport"; a missing code gives "_airport".
                    String divisionId = CommonUtils.nullToEmpty(getArguments().getString("iata")).toLowerCase() + "_airport";
                    airportArea = BoundingBox.findBySku(divisionId, getDatabase());

                    Location freshLoc = LocationCache.getInstance().getFreshLocation();
                    // Resolves and caches gate here, so the branch below and onPostExecute can use
                    // it.
                    getOsmLocation();

                    // Inside the airport box, around-me is switched on and near-gate off.
                    // Otherwise near-gate is switched on only when a departure gate is given and
                    // the gate lies inside the box.
                    if (freshLoc != null && airportArea != null && airportArea.containsLocation(freshLoc)) {
                        activityHelper.setBoolean("distance_unit_key2", true);
                        activityHelper.setBoolean("distance_unit_key3", false);
                    } else {
                        activityHelper.setBoolean("distance_unit_key2", false);
                        activityHelper.setBoolean("distance_unit_key3", hasDepartureGate && gate != null && airportArea != null && airportArea.containsGeoPoint(gate));
                    }

                    return loadSubjects();
                } catch (Exception ioex) {
                    AppUtils.logException(ioex, false);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(ArrayList<SearchItem> subjects) {
                super.onPostExecute(subjects);

                // If the activity is gone nothing is bound and dataLoaded stays false, so a later
                // setupViews call loads again.
                if (isActivityUnavailable()) return;

                toggleBar.setFirstChecked(AppSettings.isDistanceUnit2(getActivity().getApplicationContext()));
                toggleBar.setSecondVisibility(hasDepartureGate && gate != null && airportArea != null && airportArea.containsGeoPoint(gate) ? View.VISIBLE : View.GONE);
                // Runs after setFirstChecked, so a checked around-me toggle is cleared again when
                // the last known location is outside the box.
                updateToggles();

                // The tab restored here is the one onPageSelected stores under the description()
                // key.
                int currentTab = activityHelper.getInt(description());

                adapter = new SubjectPagerAdapter(getChildFragmentManager(), subjects);
                pager.setAdapter(adapter);
                // The adapter is set before the chips are built, so the chip for currentTab gets
                // its highlight color.
                populateSubjects(subjects, currentTab);

                pager.setCurrentItem(currentTab);

                ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int tab) {

                        // Looks up the subject by the pager's current item and marks the chip
                        // whose R.string.Subject tag equals its id, using that chip's
                        // R.string.hack_tag_sticky tag as the color.
                        int currentPage = pager.getCurrentItem();
                        ArrayList<SearchItem> pageSubjects = adapter.subjects;
                        SearchItem si = pageSubjects != null && !pageSubjects.isEmpty() && currentPage < pageSubjects.size() ? pageSubjects.get(currentPage) : null;
                        if (si != null) {
                            int subjectId = si.id;
                            if (subjectId != -1 && !isActivityUnavailable()) {
                                int cCount = subjectsContainer.getChildCount();
                                boolean markerFound = false;
                                for (int i = 0; i < cCount; i++) {
                                    View curr = subjectsContainer.getChildAt(i);
                                    if (curr instanceof TextView) {
                                        TextView subjectTV = (TextView) curr;
                                        boolean markThis = ((Integer) subjectTV.getTag(R.string.Subject)).intValue() == subjectId;
                                        markerFound = markerFound || markThis;
                                        subjectTV.setBackgroundColor(markThis ? (Integer) subjectTV.getTag(R.string.hack_tag_sticky) : AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));
                                        if (markThis) {
                                            // The scroll offset is the chip's own width times its
                                            // child index, for example 120 px × 3 = 360 px.
                                            subjectsScroll.scrollTo(subjectTV.getMeasuredWidth() * i, subjectsScroll.getScrollY());
                                        }
                                    }
                                }

                                // When no chip carries the subject id, the first chip is
                                // highlighted and the strip scrolls back to the start.
                                if (!markerFound && cCount > 0) {
                                    TextView subjectTV = (TextView) subjectsContainer.getChildAt(0);
                                    subjectTV.setBackgroundColor((Integer) subjectTV.getTag(R.string.hack_tag_sticky));
                                    subjectsScroll.scrollTo(0, subjectsScroll.getScrollY());
                                }
                            }
                            activityHelper.setInt(subtitle(), subjectId);
                        }

                        // Stores the tab so the next setupViews restores it, then asks the parent
                        // Host to refresh.
                        activityHelper.setInt(description(), tab);
                        if (getParentFragment() instanceof Host) {
                            ((Host) getParentFragment()).onHostRefresh();
                        }

                        AirportFragment currentFrag = adapter.getCurrentFragment();
                        if (currentFrag == null)
                            return;
                        // Resets the newly shown page to its top row.
                        currentFrag.scrollToRowId(-1);
                    }

                    @Override
                    public void onPageScrolled(int tab, float offset, int end) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        new StringBuilder().append(state).append("  <state ");
                        AppUtils.trace();
                        // Any state other than idle counts as scrolling, which keeps isSuspended
                        // true during drags and settling.
                        scrolling = state != ViewPager.SCROLL_STATE_IDLE;
                    }
                };

                pager.removeOnPageChangeListener(listener);
                pager.addOnPageChangeListener(listener);

                // Hooks the pager up to the bottom sheet library so the sheet can follow the
                // pages' scrolling content.
                BottomSheetUtils.setupViewPager(pager);
                if (!isActivityUnavailable())
                    dataLoaded = true;
            }
        }.execute();
    }

    /**
     * Runs after either toggle changes the stored mode flags. It reloads the visible page by
     * restarting loader 0 with the page fragment as its callbacks.
     */
    final void refreshCurrentPage() {
        if (pager == null)
            return;

        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null)
            return;

        if (adapter instanceof SubjectPagerAdapter) {
            SubjectPagerAdapter current = (SubjectPagerAdapter) adapter;
            BaseSubjectListFragment frag = current.getCurrentFragment();
            if (frag == null)
                return;

            frag.getLoaderManager().restartLoader(0, null, frag);
        }

        if (getParentFragment() instanceof Host) {
            // The map point follows the mode: around-me moves it to a fresh location, or only
            // refreshes when none is cached. Near-gate moves it to the parent Host's own gate
            // point. With neither mode it only refreshes.
            if (AppSettings.isDistanceUnit2(getActivity().getApplicationContext())) {
                Location fresh = LocationCache.getInstance().getFreshLocation();
                if (fresh != null)
                    ((Host) getParentFragment()).onMapPointChanged(new AirportPoint(fresh.getLatitude(), fresh.getLongitude()));
                else
                    ((Host) getParentFragment()).onHostRefresh();
            } else if (AppSettings.isDistanceUnit3(getActivity().getApplicationContext())) {
                ((Host) getParentFragment()).onMapPointChanged(((Host) getParentFragment()).getOsmLocation());
            } else {
                ((Host) getParentFragment()).onHostRefresh();
            }
        }
    }

    @Override
    public final AirportPoint getOsmLocation() {
        // The lookup is retried on every call while gate is null, for example when the "gate"
        // argument is blank or no gate matches.
        if (gate == null) {
            Bundle b = getArguments();
            String gateCode = b.getString("gate");
            if (!CommonUtils.isBlank(gateCode)) {
                gate = AirportPoint.findGate(gateCode, b.getString("iata"), b.getString("terminal"), b.getBoolean("is_arrival"), getDatabase());
            }
        }
        return gate;
    }

    protected final void updateToggles() {
        // Around-me is allowed only when both the box and a location are known and the location
        // lies inside the box. toggleBar must already be set, which setupViews guarantees.
        boolean isInCorrectLoc = airportArea != null && location != null && airportArea.containsLocation(location);
        toggleBar.setFirstEnabled(isInCorrectLoc);

        if (!isInCorrectLoc) {
            toggleBar.setFirstChecked(false);
        }
    }

    protected abstract ArrayList<SearchItem> loadSubjects();

    /**
     * Rebuilds all chips from scratch. Returns false only when there is no container or the
     * activity is unavailable; it returns true even if building a chip throws.
     */
    protected final boolean populateSubjects(ArrayList<SearchItem> subjects, int currentTab) {
        this.getClass().getName();
        new EmptyHolder();
        try {
            if (subjectsContainer == null || isActivityUnavailable())
                return false;

            // Subjects
            subjectsContainer.removeAllViews();

            // 10 dp margins on all four sides; at a density of 2.0 that is 20 px.
            int pxMargin = AppUtils.dpToPx(10, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(pxMargin, pxMargin, pxMargin, pxMargin);

            if (subjects != null) {
                for (int i = 0; i < subjects.size(); i++) {
                    if (isActivityUnavailable())
                        break;
                    // A chip is marked current only when its index equals currentTab and the pager
                    // exists.
                    populateSubject(subjectsContainer, subjects.get(i), p, i, pager != null && i == currentTab);
                }
            }

        } catch (Throwable e) {
        }
        return true;
    }

    /**
     * Inflates one chip and tags it with the subject id (R.string.Subject) and its highlight color
     * (R.string.hack_tag_sticky); the selection loops read both tags back.
     */
    private final void populateSubject(ViewGroup container, SearchItem subjectInfo, LinearLayout.LayoutParams params, int index, boolean current) {

        int subjectId = subjectInfo.id;
        String subjectName = subjectInfo.label;

        if (inflater == null)
            inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        TextView v = (TextView) inflater.inflate(R.layout.guide_browser_around_subject, subjectsContainer, false);

        v.setTextColor(Color.WHITE);

        // A blank label is replaced with a symbol so the chip still has text to show.
        if (CommonUtils.isBlank(subjectName))
            subjectName = CharConstants.SYMBOL_CHAR;

        v.setText(subjectName);

        // The subject's kind value is used directly as its highlight color; chips that are not
        // selected get the light grey.
        v.setBackgroundColor(current ? subjectInfo.kind : AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));
        v.setId(subjectInfo.offset);
        SubjectClickListener clickListener = new SubjectClickListener(subjectId, index);
        String tagString = "CONF_SUBJECT_" + subjectId;
        v.setOnClickListener(clickListener);
        // The plain string tag is stored separately from the keyed tags below, so it does not
        // overwrite them.
        v.setTag(tagString.toLowerCase());
        v.setTag(R.string.Subject, subjectId);
        v.setTag(R.string.hack_tag_sticky, subjectInfo.kind);
        container.addView(v, params);
    }

    /**
     * Scrolls the visible page to the given subject row; does nothing before the adapter exists or
     * before a page has become primary.
     */
    public final void setCurrentSubject(int subject) {
        if (adapter == null)
            return;
        AirportFragment frag = adapter.getCurrentFragment();
        if (frag == null)
            return;
        frag.scrollToRowId(subject);
    }

    /**
     * Click handler for a chip. position is the subject's index in the list, which equals its
     * pager page.
     */
    private final class SubjectClickListener implements View.OnClickListener {

        private final int subjectId;
        private final int position;

        public SubjectClickListener(int subjectId, int position) {
            this.subjectId = subjectId;
            this.position = position;
        }

        @Override
        public final void onClick(View v) {

            // Highlights the chip the same way onPageSelected does, with the same fallback to the
            // first chip.
            if (subjectId != -1 && !isActivityUnavailable()) {
                int cCount = subjectsContainer.getChildCount();
                boolean markerFound = false;
                for (int i = 0; i < cCount; i++) {
                    View curr = subjectsContainer.getChildAt(i);
                    if (curr instanceof TextView) {
                        TextView subjectTV = (TextView) curr;
                        boolean markThis = ((Integer) subjectTV.getTag(R.string.Subject)).intValue() == subjectId;
                        markerFound = markerFound || markThis;
                        subjectTV.setBackgroundColor(markThis ? (Integer) subjectTV.getTag(R.string.hack_tag_sticky) : AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor));
                        if (markThis) {
                            subjectsScroll.scrollTo(subjectTV.getMeasuredWidth() * i, subjectsScroll.getScrollY());
                        }
                    }
                }

                if (!markerFound && cCount > 0) {
                    TextView subjectTV = (TextView) subjectsContainer.getChildAt(0);
                    subjectTV.setBackgroundColor((Integer) subjectTV.getTag(R.string.hack_tag_sticky));
                    subjectsScroll.scrollTo(0, subjectsScroll.getScrollY());
                }
            }

            // Switches page without animation; if the page changes, onPageSelected runs as well.
            pager.setCurrentItem(position, false);
            activityHelper.setInt(subtitle(), subjectId);
        }
    }

    /**
     * Creates one state-saving fragment page per SearchItem through createFragment.
     */
    private final class SubjectPagerAdapter extends FragmentStatePagerAdapter {

        final ArrayList<SearchItem> subjects;
        private AirportFragment currentFragment;

        public SubjectPagerAdapter(FragmentManager fm, ArrayList<SearchItem> subjects) {
            super(fm);
            this.subjects = subjects;
        }

        @Override
        public final Fragment getItem(int position) {
            // Positions outside the list, or a null list, give no fragment.
            if (subjects != null && position < subjects.size()) {
                SearchItem subject = subjects.get(position);
                return createFragment(subject);
            }
            return null;
        }

        /**
         * Keeps the page the pager reports as primary, which getCurrentFragment returns. Every
         * page must therefore be an AirportFragment.
         */
        @Override
        public final void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (currentFragment != object) {
                currentFragment = (AirportFragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        public final AirportFragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public final int getCount() {
            return subjects != null ? subjects.size() : 0;
        }

        /**
         * Sends pageOffset to each page during notifyDataSetChanged. The superclass result keeps
         * existing pages in place instead of recreating them.
         */
        @Override
        public final int getItemPosition(Object object) {
            if (object instanceof AirportFragment) {
                ((AirportFragment) object).onOrientationChanged(pageOffset);
            }
            return super.getItemPosition(object);
        }
    }

    abstract AirportFragment createFragment(SearchItem subjectInfo);

    /**
     * Each key joins a fixed prefix, the concrete class name and the app name, so every subclass
     * stores its state under its own keys. getInstance is called before getAppName is read.
     */
    @Override
    public final String subtitle() {
        final String tag = this.getClass().getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + tag + "_" + AppSession.getAppName();
    }

    @Override
    public final String shortTitle() {
        final String tag = this.getClass().getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_category_key_" + tag + "_" + AppSession.getAppName();
    }

    /**
     * Key under which onPause saves the current page index.
     */
    private String getSelectionKey() {
        final String tag = this.getClass().getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_selection_" + tag + "_" + AppSession.getAppName();
    }

    @Override
    public final String description() {
        final String tag = this.getClass().getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + tag + "_" + AppSession.getAppName();
    }

    @Override
    public final String title() {
        final String tag = this.getClass().getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_municipality_key_" + tag + "_" + AppSession.getAppName();
    }

    /**
     * Stores the offset and then notifies the adapter, which passes it to each page through
     * getItemPosition. The adapter must already exist.
     */
    @Override
    public void onOrientationChanged(float offset) {
        pageOffset = offset;
        adapter.notifyDataSetChanged();
    }

    public abstract boolean isGateBased();

    /**
     * Reports suspended unless the screen is gate based, loaded, has a location and the pager is
     * idle.
     */
    @Override
    public final boolean isSuspended() {
        return !isGateBased() || adapter == null || !dataLoaded || location == null || scrolling;
    }

    /**
     * Removes every stored key for this screen and sets stateCleared so that onPause does not
     * write the selection back.
     */
    @Override
    public final boolean onAccept() {
        activityHelper.removeKey(description());
        activityHelper.removeKey(getSelectionKey());
        activityHelper.removeKey(subtitle());
        final String tag = this.getClass().getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        activityHelper.removeKey("id_poi_key_of_br_" + tag + "_" + AppSession.getAppName());
        stateCleared = true;
        return false;
    }
}
