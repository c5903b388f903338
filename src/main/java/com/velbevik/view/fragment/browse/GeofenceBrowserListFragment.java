/*
 * Shows a list of points of interest around the last known location, queried through
 * LocationPoiQuery, for one fixed geofence subject (code 900011) rather than one the user picks.
 * initState captures the location, reads settings and restored values, and builds the subject
 * record in code. The base list then loads through createDataSource, and each finished load starts
 * a background count of city areas that decides whether the selection button appears. The key
 * methods build preference keys from a fixed prefix, the subject code or the
 * GuideBrowserGeofenceListActivity class name, and the app name. The map button is hidden and
 * openAddPoi does nothing.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.Loader;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.LocationPoiQuery;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.SubjectInfo;
import com.velbevik.model.CityAreaModel;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.subject.SubjectSelectionDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;

/**
 * Listens for category choices and for changes from SubjectSelectionDialog; a selection change
 * leads to a reload through onSelectionChanged2.
 */
public final class GeofenceBrowserListFragment extends BaseBrowserListFragment implements SubjectCategoryDialog.CategorySelectionListener, SubjectSelectionDialog.OnSelectionChangedListener {
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // The raw loader result is cast to Cursor, so a loader that delivers any other type throws
        // ClassCastException here.
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public final void onSelectionChanged2() {
        // Runs when SubjectSelectionDialog, opened from the display button in onClick, reports a
        // new selection, so the list is queried again with it.
        reloadData();
    }

    @Override
    protected final boolean isGuideMode() {
        return false;
    }

    @Override
    public final void initState() {
        // The location is captured once here, and createDataSource hands this same value to
        // LocationPoiQuery, so queries use this fix until initState runs again.
        this.lastLocation = LocationCache.getInstance().getFreshLocation();
        final String name = getClass().getName();
        new EmptyHolder();
        // showPictures is taken from the metricDistance setting as it stands, not from its inverse.
        this.showPictures = GuideCache.get(getActivity().getApplicationContext()).metricDistance;
        this.isOnline = AppUtils.isOnline(getActivity().getApplicationContext());
        // Every subject-based key below embeds this fixed code; for example getFilterKey then
        // yields "optComp_new_900011_" followed by the app name.
        this.subjectId = 900011;
        // Restored from the int stored under getTagKey, which reads getActivity(), so initState
        // must run while the fragment is attached.
        this.subjectCount = this.activityHelper.getInt(getTagKey());
        // The restored search text, as the base initState reads it (the search field is seeded with it).
        this.searchText = this.activityHelper.getString(getMessageKey(), "");
        // The fragment builds its own locked, pinned, visible SubjectInfo of type "GEO" with the
        // same code as subjectId instead of loading one, and rank -1 marks it as unranked.
        this.cityInfo = new SubjectInfo();
        final SubjectInfo cityInfo = this.cityInfo;
        cityInfo.code = this.subjectId;
        cityInfo.type = "GEO";
        cityInfo.locked = true;
        cityInfo.hidden = false;
        cityInfo.pinned = true;
        cityInfo.title = "";
        cityInfo.urgent = false;
        cityInfo.note = "";
        cityInfo.rank = -1;
    }

    @Override
    final void onHeaderClick(View view) {
        // Null-guarded, and the header button is always hidden on this screen.
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    final void onMapClick(View view) {
        // The map button is hidden; its listener only reports a Google API error, which happens
        // only if something else makes the button visible.
        view.setVisibility(View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickView) {
                AppNavigator.showGoogleApiError(getActivity());
            }
        });
    }

    @Override
    public final boolean onAccept() {
        // Always returns false and leaves search and selection state untouched, unlike
        // GuideBrowserFragment.onAccept.
        return false;
    }

    @Override
    public final String getScreenKey() {
        return GuideBrowserGeofenceListActivity.class.getName();
    }

    @Override
    public final String subtitle() {
        final String name = GuideBrowserGeofenceListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        // AppSession.getInstance is called with the application context before the static
        // getAppName is read; only getAppName's value enters the key, after the prefix and the
        // activity class name.
        return new StringBuilder().append("KY_CURRENT_SUBJECT_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    protected final int getSpanCount() {
        // The column count comes straight from UiHelper for the current context, with no mode
        // check as in the guide browser.
        return UiHelper.getGridColumnCount(getActivity().getApplicationContext());
    }

    @Override
    final SectionedAdapter createAdapter() {
        return new PoiListAdapter(getSpanCount());
    }

    @Override
    public final String getSearchOpenKey() {
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("is_search_open_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getMessageKey() {
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("mess_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getStartDateKey() {
        // Here and in the next subject-based keys, a subjectId of -1 gives an empty key; after
        // initState it is 900011, so getStartDateKey gives "optComp_new_startdate_900011_" plus
        // the app name.
        if (this.subjectId == -1) {
            return "";
        }
        final int subjectId = this.subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("optComp_new_startdate_").append(subjectId).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getEndDateKey() {
        if (this.subjectId == -1) {
            return "";
        }
        final int subjectId = this.subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("optComp_new_enddate_").append(subjectId).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getFilterKey() {
        if (this.subjectId == -1) {
            return "";
        }
        final int subjectId = this.subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("optComp_new_").append(subjectId).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String shortTitle() {
        if (this.subjectId == -1) {
            return "";
        }
        final int subjectId = this.subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("current_category_key_").append(subjectId).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String title() {
        if (this.subjectId == -1) {
            return "";
        }
        final int subjectId = this.subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("current_municipality_key_").append(subjectId).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getSelectionKey() {
        if (this.subjectId == -1) {
            return "";
        }
        final int subjectId = this.subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("current_selection_").append(subjectId).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getPoiIdKey() {
        // Keys built from the activity class name do not depend on subjectId, so they are never
        // empty.
        final String name = GuideBrowserGeofenceListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("id_poi_key_of_br_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String description() {
        final String name = GuideBrowserGeofenceListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("CURRENT_POSITION_POI_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getTagKey() {
        final String name = GuideBrowserGeofenceListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("KY_KEY_TAG_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final void handleLoadResult(final Loader<Cursor> loader, final Cursor cursor) {
        // The base class handles the cursor first; the button check below runs after every
        // finished load.
        super.handleLoadResult(loader, cursor);
        // Show the display button only when the query returns more than one row
        (

                new AsyncTask<Void, Void, Boolean>() {
                    private Boolean hasMultipleResults() {
                        Object result = null;
                        Cursor query = null;
                        try {
                            // Any exception from the query or the count gives false, so a failing
                            // database hides the button rather than crashing. The finally block
                            // closes the cursor on every path, including the early return.
                            query = CityAreaModel.queryCursor(getDatabase());
                            // A null cursor counts as no rows; with one row the result is false
                            // and the button is set to GONE, and with two rows it is true and the
                            // button is shown.
                            if (query != null && query.getCount() > 1) {
                                result = Boolean.valueOf(true);
                                return (Boolean) result;
                            }
                            result = Boolean.valueOf(false);
                        } catch (Exception exception) {
                            result = Boolean.valueOf(false);
                        } finally {
                            AppUtils.closeCursor(query);
                        }
                        return (Boolean) result;
                    }

                    @Override
                    protected final Boolean doInBackground(Void... params) {
                        return hasMultipleResults();
                    }

                    @Override
                    protected final void onPostExecute(Boolean hasMultiple) {
                        super.onPostExecute(hasMultiple);
                        // The task can finish after the fragment has lost its activity, or before
                        // displayButton exists; in either case the result is dropped.
                        if (!isActivityUnavailable() && GeofenceBrowserListFragment.this.displayButton != null) {
                            GeofenceBrowserListFragment.this.displayButton.setVisibility(hasMultiple ? View.VISIBLE : View.GONE);
                        }
                    }
                }

        ).execute(new Void[0]);
    }

    @Override
    public final CursorProvider createDataSource() {
        // Uses the location captured in initState, not a new fix.
        return new LocationPoiQuery(this.lastLocation);
    }

    @Override
    final void bindSection(final int action, final int section, final String header, final int offset) {
        // Opens the point dialog with request code 101000, the action, this fragment's subjectId,
        // -1 and false; only the header is passed on from the remaining arguments.
        PoiDialogFragment.showPoiWithOption(getChildFragmentManager(), 101000, action, this.subjectId, -1, false, header);
        if (this.searchOpen) {
            // The keyboard is hidden only while the search panel is open.
            AppUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public final void onClick(View view) {
        // A null view is ignored rather than passed to the base handler.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // The display button opens SubjectSelectionDialog, and the early return keeps the base
        // class from handling the same click; other views go to super.onClick.
        if (id == R.id.displayBtnLL) {
            SubjectSelectionDialog.showDialog(getChildFragmentManager());
            return;
        }
        super.onClick(view);
    }

    @Override
    public final boolean isTitleHighlighted() {
        return false;
    }

    @Override
    public final void openAddPoi() {
    }
}
