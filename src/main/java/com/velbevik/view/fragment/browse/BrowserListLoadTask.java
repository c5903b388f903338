/*
 * Runs the first load of a browser list in three phases. onPreExecute sets the browse mode and
 * binds views. loadTripInBackground reads guide, trip and filter data into the outer fragment's
 * fields and publishes numbered steps, and onProgressUpdate applies each step to the views. All
 * steps share state on BaseBrowserListFragment (sortField, tripDay, showOverview and others), so
 * fields set in the background phase are read later on the UI thread. The static access methods
 * let click listeners reach the fragment through the task, to open the guide's article page or its
 * pass tour list.
 */
package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.Article;
import com.velbevik.model.Category;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.settings.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.GuideType;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.ImageLoader;

import java.util.Date;

/**
 * Loads the main trip and filter state off the UI thread, then pushes each UI step through
 * publishProgress codes so views are only touched in onProgressUpdate. A FALSE result shows the
 * load error; on TRUE the list is already loading (code 3).
 */
final class BrowserListLoadTask extends AsyncTask<Object, Object, Boolean> {
    /**
     * The outer fragment that every read and write goes through; the task keeps no state of its
     * own.
     */
    final /* synthetic */ BaseBrowserListFragment this$0;

    BrowserListLoadTask(BaseBrowserListFragment baseBrowserListFragment) {
        super();
        this.this$0 = baseBrowserListFragment;
    }

    /**
     * The params are ignored; all input comes from the fragment.
     */
    protected final Boolean doInBackground(Object... params) {
        return loadTripInBackground();
    }

    protected final void onPostExecute(Boolean result) {
        // The fragment may have been detached or the task cancelled while the background work ran,
        // and its view may be gone, so nothing is touched in those cases.
        if (!this.this$0.isActivityUnavailable() && !isCancelled() && this.this$0.getView() != null) {
            // result is never null, because loadTripInBackground returns only TRUE or FALSE.
            if (!result) {
                ((BaseMtripActivity) this.this$0.getActivity()).showErrorMessage(R.string.An_error_has_occured__please_try_later);
                return;
            }
            // The list itself is already loading: code 3's applyFilterWithText started it.
        }
    }

    private Boolean loadTripInBackground() {
        // Every early exit returns FALSE, which onPostExecute reports as a load error unless the
        // activity is gone or the task is cancelled.
        if (!this.this$0.isActivityUnavailable() && !isCancelled()) {
            getClass().getName();
            new EmptyHolder();
            try {
                // Any exception from initState or from the steps below is caught at the end and
                // becomes FALSE.
                this.this$0.initState();
                if (this.this$0.cityInfo == null) {
                    return Boolean.FALSE;
                }
                // A guide id of zero or below is accepted only when the browse config allows
                // browsing without a guide.
                if (this.this$0.subjectId <= 0 && !this.this$0.cityInfo.isGlobal()) {
                    return Boolean.FALSE;
                }
                // Code 2 sets up header views and the adapter before any filter or list options
                // arrive, because codes 3 and 6 are handled only after it on the UI thread.
                publishProgress(2);
                MtripDao dao = this.this$0.getDatabase();
                // If getMainTrip returns null, the field reads below throw and the catch turns
                // that into FALSE.
                Trip trip = Trip.getMainTrip(dao);
                this.this$0.tripDay = trip.currentDayNumber;
                this.this$0.tripPeriod = trip.currentPeriod;
                this.this$0.tripIndex = trip.dbId;
                // sortField decides the shape of the code 3 payload below and how onProgressUpdate
                // reads it, so both places test the same two date field names.
                this.this$0.sortField = UiHelper.resolveDisplayType(this.this$0.subjectId,
                        this.this$0.cityInfo.isEvent(), trip, this.this$0.getFilterKey(), dao);
                // The bounding box is computed once and stored through the dao; later loads reuse
                // it.
                BoundingBox.current(dao);
                // Cancellation is rechecked after each slow database step so a stale task stops
                // before publishing more UI updates.
                if (this.this$0.isActivityUnavailable() || isCancelled()) {
                    return Boolean.FALSE;
                }
                // Date filters publish a start and end date, so the payload for code 3 has five
                // entries instead of three; onProgressUpdate reads them with the same filter type
                // test.
                if (!"trip_dates".equalsIgnoreCase(this.this$0.sortField)
                        && !"ac_date".equalsIgnoreCase(this.this$0.sortField)) {
                    publishProgress(3, dao.getSortKeyName(this.this$0.sortField), this.this$0.sortDescending);
                } else {
                    // -1 means no stored date; the range is then taken from the trip by
                    // getDateRange.
                    long startDate = this.this$0.activityHelper.getLong(this.this$0.getStartDateKey(), -1L);
                    long endDate = this.this$0.activityHelper.getLong(this.this$0.getEndDateKey(), -1L);
                    if (this.this$0.cityInfo != null) {
                        this.this$0.cityInfo.isEvent();
                    }
                    // Example: with sortField "ac_date" the code 3 payload is {3, key name,
                    // dates[0], dates[1], sortDescending}; onProgressUpdate passes values[2] and
                    // values[3] as the two dates in that order and values[4] as the descending
                    // flag.
                    Date[] dates = GuideUtils.getDateRange(startDate, endDate, trip);
                    publishProgress(3, dao.getSortKeyName(this.this$0.sortField), dates[0], dates[1],
                            this.this$0.sortDescending);
                }
                if (this.this$0.isActivityUnavailable() || isCancelled()) {
                    return Boolean.FALSE;
                }
                // The code 6 payload {6, city enabled, filter empty, filtered out} uses the same
                // order that CategoryRefreshTask builds, since both go to updateVisibilities.
                boolean hasContent = this.this$0.isFilteredOut(dao);
                publishProgress(6, this.this$0.cityInfo != null && this.this$0.cityInfo.enabled,
                        this.this$0.isFilterEmpty(), hasContent);
                if (this.this$0.isActivityUnavailable() || isCancelled()) {
                    return Boolean.FALSE;
                }
                // Banner and info button appear only in guide mode and never inside the pass tour
                // activity.
                if (!(this.this$0.getActivity() instanceof GuideBrowserListPassTourActivity)
                        && AppState.getInstance().guideType == GuideType.GUIDE) {
                    // For skip line lists the banner payload is null and the info button flag is
                    // false, so both views end up hidden.
                    boolean isSkipLine = this.this$0 instanceof SkipLineListFragment;
                    // Skip line lists get a null banner payload, which hides the banner.
                    publishProgress(5, isSkipLine ? null : Category.getBannerDetails(dao, this.this$0.subjectId));
                    if (this.this$0.isActivityUnavailable() || isCancelled()) {
                        return Boolean.FALSE;
                    }
                    // The info button is shown only when this is TRUE, that is for a list that is
                    // not skip line and whose cityInfo is urgent.
                    publishProgress(4, !isSkipLine && this.this$0.cityInfo.urgent);
                }
            } catch (Exception e) {
                AppUtils.handleException(e, false);
                return Boolean.FALSE;
            }
            // TRUE means codes 2, 3 and 6 were all published; codes 5 and 4 are published only in
            // guide mode.
            return Boolean.TRUE;
        }
        // If the activity is already gone or the task is cancelled at the start, nothing is
        // published.
        return Boolean.FALSE;
    }

    /**
     * Runs on the UI thread before doInBackground, so the views bound here exist when the first
     * progress code arrives.
     */
    protected final void onPreExecute() {
        this.this$0.initBrowserMode();
        this.this$0.bindViews();
    }

    // Progress codes: 0 title, 2 header views, 3 filter, 4 info button, 5 banner, 6 list options
    protected final void onProgressUpdate(Object... values) {
        // Stale tasks and payloads without a code are ignored; each code has its own branch, and
        // any failure is only logged at the end.
        if (!this.this$0.isActivityUnavailable() && !isCancelled() && values != null && values.length > 0 && values[0] != null) {
            try {
                // The code is parsed from its text, so a boxed Integer from publishProgress reads
                // back as the same number.
                int taskType = Integer.valueOf(values[0].toString()).intValue();
                getClass().getName();
                new EmptyHolder((byte) 0);
                // Code 0 is never published by this task.
                if (taskType == 0) {
                    ((TextView) this.this$0.getView().findViewById(R.id.titleGuideBrowserActivity)).setText(values[1].toString());
                } else if (taskType == 2) {
                    // Code 2 attaches the search listeners before the adapter is set.
                    BaseBrowserListFragment.attachSearchListeners(this.this$0);
                    // 900001 is the guide id used for the favorites list; it gets a fixed title, a
                    // hidden load button and no filters.
                    if (this.this$0.subjectId == 900001 && AppState.getInstance().guideType == GuideType.FAVORITE_LIST) {
                        this.this$0.setHeaderTitle("Favorites");
                        View loadListBtn = this.this$0.getView().findViewById(R.id.loadFavoriteBtn);
                        loadListBtn.setOnClickListener(this.this$0);
                        // Visibility values: 0 is VISIBLE, 4 is INVISIBLE, 8 is GONE.
                        loadListBtn.setVisibility(8);
                        this.this$0.getView().findViewById(R.id.backBtn).setVisibility(0);
                        if (this.this$0.addPoiButton != null) {
                            this.this$0.addPoiButton.setVisibility(4);
                        }
                    }
                    // The back button is hidden in the two add-to-trip modes and shown for skip
                    // line lists or guide mode; any other mode keeps its current visibility.
                    if (AppState.getInstance().guideType == GuideType.ADD_TO_MY_TRIP || AppState.getInstance().guideType == GuideType.ADD_TO_MY_TRIP_FROM_FAVORITE) {
                        this.this$0.getView().findViewById(R.id.backBtn).setVisibility(8);
                    } else if ((this.this$0 instanceof SkipLineListFragment) || AppState.getInstance().guideType == GuideType.GUIDE) {
                        this.this$0.getView().findViewById(R.id.backBtn).setVisibility(0);
                    }
                    // Sections are enabled only when the list is not favorites and the filter is
                    // empty; for example, subjectId 900001 always gives false.
                    boolean NEW_addAvailableFilters = (this.this$0.subjectId == 900001 || !this.this$0.isFilterEmpty()) ? false : true;
                    this.this$0.adapter.setSectionsEnabled(NEW_addAvailableFilters);
                    this.this$0.recyclerView.setAdapter(this.this$0.adapter);
                    // Event guides swap the subject icon text and relabel the sort field as Dates.
                    if (this.this$0.cityInfo != null && this.this$0.cityInfo.isEvent()) {
                        this.this$0.subjectIconText.setText("'");
                        this.this$0.sortDateText.setText(R.string.Dates);
                    }
                    // Restores the saved header selection and map state once the adapter is
                    // attached.
                    this.this$0.onHeaderClick(this.this$0.mapButton);
                    this.this$0.onMapClick(this.this$0.addPoiButton);
                } else if (taskType == 3) {
                    // This is the same date field test as in loadTripInBackground, so the payload
                    // indexes match the shape it published.
                    if ("trip_dates".equalsIgnoreCase(this.this$0.sortField) || "ac_date".equalsIgnoreCase(this.this$0.sortField)) {
                        // The casts rely on the payload shape chosen in loadTripInBackground; a
                        // missing title becomes an empty string.
                        this.this$0.applyFilterWithText(this.this$0.sortField, (Date) values[2], (Date) values[3], values[1] != null ? values[1].toString() : "", ((Boolean) values[4]).booleanValue());
                    } else {
                        // For other fields there are no dates, and values[2] holds the descending
                        // flag.
                        this.this$0.applyFilterWithText(this.this$0.sortField, null, null, values[1] != null ? values[1].toString() : "", ((Boolean) values[2]).booleanValue());
                    }
                } else if (taskType == 5) {
                    try {
                        // The flag is reset first so it stays false when the banner view is
                        // missing or the details are invalid.
                        this.this$0.showOverview = false;
                        if (this.this$0.overviewLayout == null) {
                            return;
                        }
                        // Example: a skip line list publishes {5, null}, so details is null and
                        // the code falls through to hiding the banner.
                        Object[] details = (Object[]) values[1];
                        // details[0] says whether to show the banner, details[1] holds an optional
                        // photo path and details[2] a number passed to ImageLoader.
                        if (details != null && (details[0] instanceof Boolean) && ((Boolean) details[0]).booleanValue()) {
                            this.this$0.showOverview = true;
                            ImageView imageV = (ImageView) this.this$0.overviewLayout.findViewById(R.id.photoIV);
                            imageV.setVisibility(8);
                            if (details[1] != null) {
                                String photoPath = details[1].toString();
                                if (!CommonUtils.isNullOrEmpty(photoPath)) {
                                    imageV.setVisibility(0);
                                    // The photo stays hidden unless the path is not empty.
                                    ImageLoader.load(imageV, photoPath, Integer.valueOf(details[2].toString()).intValue());
                                }
                            }
                            this.this$0.overviewLayout.setVisibility(0);
                            this.this$0.overviewLayout.setOnClickListener(new GuideInfoClickListener(this));
                            // Returning here skips the hide below, so the banner stays visible
                            // with its click listener set.
                            return;
                        }
                        this.this$0.overviewLayout.setVisibility(8);
                    } catch (Exception e) {
                        // Any failure while filling the banner hides it.
                        this.this$0.overviewLayout.setVisibility(8);
                    }
                } else if (taskType == 4) {
                    // As with the banner flag, showTourContainer starts false and becomes true
                    // only when the button is shown.
                    this.this$0.showTourContainer = false;
                    try {
                        if (this.this$0.tourContainer == null) {
                            return;
                        }
                        Object ptnInstr = values[1];
                        if (ptnInstr != null && (ptnInstr instanceof Boolean) && ((Boolean) ptnInstr).booleanValue()) {
                            this.this$0.showTourContainer = true;
                            this.this$0.tourContainer.setVisibility(0);
                            // Clicks on the button go to SubClickListener, which is built with
                            // this task.
                            this.this$0.tourContainer.setOnClickListener(new SubClickListener(this));
                        } else {
                            this.this$0.tourContainer.setVisibility(8);
                        }
                    } catch (Exception e) {
                        this.this$0.tourContainer.setVisibility(8);
                    }
                } else if (taskType == 6) {
                    // The whole array, with code 6 at index 0, is handed on in the same shape that
                    // CategoryRefreshTask returns.
                    this.this$0.updateVisibilities(values);
                }
            } catch (Exception e) {
                // Failures go to handleException and are not rethrown.
                AppUtils.handleException(e, false);
            }
        }
    }

    // Shows the guide's information page
    static void access$4900(BrowserListLoadTask task) {
        // The article text for subjectId is read from the database on the calling thread before
        // the web view opens, and the storage root's files folder is given as a file URL.
        AppNavigator.openFileWebView(task.this$0.getActivity(),
                Article.loadArticleText(task.this$0.getDatabase(), task.this$0.subjectId), "",
                "file://" + StoragePaths.getInstance(task.this$0.getActivity().getApplicationContext()).getRootPath() + "/files",
                -16777216);
    }

    /**
     * Opens the pass tour for the current guide; used by the info button listener.
     */
    static void access$5000(BrowserListLoadTask task) {
        BaseBrowserListFragment fragment = task.this$0;
        AppNavigator.openPassTourList(fragment.subjectId, fragment.getActivity());
    }
}
