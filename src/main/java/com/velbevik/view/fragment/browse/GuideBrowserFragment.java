/*
 * Lists points of interest around the last known location for a guide browser whose behaviour
 * depends on tripMode, a GuideType such as GUIDE, ADD_TO_MY_TRIP, ADD_TO_MY_TRIP_FROM_FAVORITE,
 * ACCOMODATION or ACCOMODATION_GENIUS. The header button, map button, add-point action and back
 * handling each branch on tripMode and on whether cityInfo has a special code. Depending on that,
 * they finish the activity, return RESULT_OK and open the trip or map, open the guide map, or
 * toggle the showAll selection mode through setSelectionMode. Most preference keys include the
 * trip mode so each mode keeps its own search, filter and selection state, while the date, tag and
 * title keys do not. Row actions go through BrowseUtils, and navigation goes through AppNavigator.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.cursors.LocationPoiQuery;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.GuideType;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.component.adapter.SectionedAdapter;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;

import java.util.Locale;

public final class GuideBrowserFragment extends BaseBrowserListFragment implements DateSelectionDialog.DateSelectionListener, SubjectCategoryDialog.CategorySelectionListener {
    @Override
    public final void onDatesSelected(final int startDateId, final int endDateId, final int currentDateId) {
        // The trip sync is started with the three chosen date ids before navigating.
        // ACCOMODATION_GENIUS opens the trip genius with -1, and every other mode opens the trip
        // or map.
        UiHelper.syncTripInBackground((BaseMtripActivity) getActivity(), startDateId, endDateId, currentDateId);
        if (tripMode == GuideType.ACCOMODATION_GENIUS) {
            AppNavigator.openTripGenius(getActivity(), true, -1);
        } else {
            AppNavigator.openTripOrMap((Context) getActivity(), true);
        }
    }

    @Override
    public final boolean onAccept() {
        // State is saved, the selection key is dropped and scroll saving is skipped before the
        // branch, so these happen whether or not the back action is consumed.
        saveState(false);
        activityHelper.removeKey(getSelectionKey());
        skipSaveScroll = true;
        // Returns true when something was undone: selection mode is left if showAll is set and the
        // adapter has items, otherwise an open search is reset. Only when neither applies are the
        // category and municipality keys cleared and false returned.
        if (showAll && adapter != null && adapter.getItemCount() > 0) {
            setSelectionMode(false);
            return true;
        } else if (searchOpen) {
            resetSearch(true);
            return true;
        } else {
            activityHelper.removeKeys(new String[]{shortTitle(), title()});
            return false;
        }
    }

    final void setSelectionMode(final boolean enabled) {
        // adapter must already exist; notifyDataSetChanged rebinds every row so each reflects the
        // new showAll value.
        showAll = enabled;
        adapter.notifyDataSetChanged();
    }

    @Override
    public final String getScreenKey() {
        return GuideBrowserListActivity.class.getName();
    }

    @Override
    final void onHeaderClick(View mMapBtn) {
        // There are three cases. A special-code cityInfo labels the button by mode. An event or
        // tour hides it. Otherwise GUIDE shows it, the two add-to-trip modes show a "Done" label
        // in the primary Arabic font, and other modes leave it as it is.
        if (cityInfo != null && cityInfo.isSpecialCode()) {
            switch (tripMode) {
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                case ACCOMODATION:
                case ACCOMODATION_GENIUS:
                    if (mMapBtn instanceof TextView) {
                        ((TextView) mMapBtn).setText(getString(R.string.Done).toUpperCase(Locale.getDefault()));
                        ((TextView) mMapBtn).setTypeface(FontProvider.getPrimaryArabicFont(getActivity().getApplicationContext()));
                        mMapBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (mMapBtn instanceof TextView) {
                        ((TextView) mMapBtn).setText("\"");
                        mMapBtn.setVisibility(View.VISIBLE);
                        break;
                    }
                    break;
            }
        } else if (cityInfo != null && (cityInfo.isEvent() || cityInfo.isTour())) {
            mMapBtn.setVisibility(View.GONE);
        } else if (tripMode != null) {
            switch (tripMode) {
                case GUIDE:
                    mMapBtn.setVisibility(View.VISIBLE);
                    break;
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    if (mMapBtn instanceof TextView) {
                        ((TextView) mMapBtn).setText(getString(R.string.Done).toUpperCase(Locale.getDefault()));
                        ((TextView) mMapBtn).setTypeface(FontProvider.getPrimaryArabicFont(getActivity().getApplicationContext()));
                        mMapBtn.setVisibility(View.VISIBLE);
                        break;
                    }
                    break;
            }
        }
        // The listener reads cityInfo, tripMode and showAll when the click happens, not when the
        // button was bound, so later changes to them take effect.
        mMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // With a special code, the accommodation modes finish, the add-to-trip modes
                // return RESULT_OK and open the trip or map, and any other mode toggles selection
                // mode.
                if (cityInfo != null && cityInfo.isSpecialCode()) {
                    switch (tripMode) {
                        case ACCOMODATION_GENIUS:
                        case ACCOMODATION:
                            getActivity().finish();
                            return;
                        case ADD_TO_MY_TRIP:
                        case ADD_TO_MY_TRIP_FROM_FAVORITE:
                            getActivity().setResult(Activity.RESULT_OK);
                            AppNavigator.openTripOrMap((Context) getActivity(), true);
                            return;
                        default:
                            setSelectionMode(!showAll);
                            return;
                    }
                }
                switch (tripMode) {
                    case GUIDE:
                        // In GUIDE mode the state is saved with true before the guide map opens.
                        saveState(true);
                        AppNavigator.openGuideMap((BaseMtripActivity) getActivity());
                        break;
                    case ADD_TO_MY_TRIP:
                    case ADD_TO_MY_TRIP_FROM_FAVORITE:
                        getActivity().setResult(Activity.RESULT_OK);
                        AppNavigator.openTripOrMap((Context) getActivity(), true);
                        break;
                    case ACCOMODATION_GENIUS:
                    case ACCOMODATION:
                        AppNavigator.openGuideMap((BaseMtripActivity) getActivity());
                        break;
                    default:
                        // Modes not listed return RESULT_OK and close the activity.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                }
            }
        });
    }


    @Override
    final void onMapClick(View view) {
        // With a special code, every mode hides the map button. Otherwise GUIDE hides it, the
        // add-to-trip modes show it, and other modes leave its visibility unchanged.
        if (cityInfo != null && cityInfo.isSpecialCode()) {
            switch (tripMode) {
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                case ACCOMODATION:
                case ACCOMODATION_GENIUS:
                default:
                    view.setVisibility(View.GONE);
                    break;
            }
        } else {
            switch (tripMode) {
                case GUIDE:
                    view.setVisibility(View.GONE);
                    break;
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    view.setVisibility(View.VISIBLE);
                    break;
            }
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickView) {
                AppNavigator.showGoogleApiError(getActivity());
            }
        });
    }

    @Override
    public final String subtitle() {
        final String mode = tripMode.toString();
        final String name = GuideBrowserListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        // The key joins the prefix, tripMode's toString, the activity class name and the app name,
        // so each mode keeps its own current subject.
        return new StringBuilder().append("KY_CURRENT_SUBJECT_").append(mode).append("_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    protected final int getSpanCount() {
        // Only GUIDE uses UiHelper's grid column count; other modes keep the base span count.
        if (tripMode == GuideType.GUIDE) {
            return UiHelper.getGridColumnCount(getActivity().getApplicationContext());
        }
        return super.getSpanCount();
    }

    @Override
    final SectionedAdapter createAdapter() {
        return new PoiListAdapter(getSpanCount());
    }

    @Override
    public final String getSearchOpenKey() {
        // Without a trip mode the key is empty rather than built from a null mode.
        if (tripMode == null) {
            return "";
        }
        final String mode = tripMode.toString();
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("is_search_open").append(mode).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getMessageKey() {
        if (tripMode == null) {
            return "";
        }
        final String mode = tripMode.toString();
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("mess").append(mode).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getStartDateKey() {
        if (subjectId == -1) {
            return "";
        }
        int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        // The date keys put a fixed 1000 where other keys put the mode, so start and end dates are
        // shared by all modes for one subject; subjectId 42 gives "optComp_new_startdate_1000_42_"
        // plus the app name.
        return new StringBuilder().append("optComp_new_startdate_").append(1000).append("_").append(subject).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getEndDateKey() {
        if (subjectId == -1) {
            return "";
        }
        int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("optComp_new_enddate_").append(1000).append("_").append(subject).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getFilterKey() {
        // Filter, category and selection keys need both a subject and a mode; if either is missing
        // they are empty.
        if (subjectId == -1 || tripMode == null) {
            return "";
        }
        final String tripModeName = tripMode.toString();
        final int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("optComp_new_").append(tripModeName).append("_").append(subject).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String shortTitle() {
        if (subjectId == -1 || tripMode == null) {
            return "";
        }
        final String tripModeName = tripMode.toString();
        final int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("current_category_key_").append(tripModeName).append("_").append(subject).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getSelectionKey() {
        if (subjectId == -1 || tripMode == null) {
            return "";
        }
        final String tripModeName = tripMode.toString();
        final int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("current_selection_").append(tripModeName).append("_").append(subject).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getPoiIdKey() {
        if (tripMode == null) {
            return "";
        }
        final String mode = tripMode.toString();
        final String name = GuideBrowserListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("id_poi_key_of_br_").append(mode).append("_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String description() {
        if (tripMode == null) {
            return "";
        }
        final String mode = tripMode.toString();
        final String name = GuideBrowserListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("CURRENT_POSITION_POI_").append(mode).append("_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String getTagKey() {
        // The tag key carries neither mode nor subject, so all modes share one tag value.
        final String name = GuideBrowserListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("KY_KEY_TAG_").append(name).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    public final String title() {
        if (subjectId == -1 || tripMode == null) {
            return "";
        }
        // Unlike the other subject keys, the municipality key uses the activity class name in
        // place of the mode.
        final String name = GuideBrowserListActivity.class.getName();
        final int subject = subjectId;
        AppSession.getInstance(getActivity().getApplicationContext());
        return new StringBuilder().append("current_municipality_key_").append(name).append("_").append(subject).append("_").append(AppSession.getAppName()).toString();
    }

    @Override
    final void bindSection(final int position, final int subjectId, final String searchText, final int tripId) {
        // The parameters shadow the fields. this.subjectId and this.searchText are the fragment's
        // state, while the bare subjectId and searchText are this call's arguments, and
        // BrowseUtils.handleAction receives both pairs in this order.
        BrowseUtils.handleAction(position, this.subjectId, searchOpen, tripMode, (BaseMtripActivity) getActivity(), getChildFragmentManager(), this.searchText, subjectId, searchText, municipality);
    }

    @Override
    public final CursorProvider createDataSource() {
        return new LocationPoiQuery(lastLocation);
    }

    @Override
    public final void onResult2(final int requestCode, final String id, final Object extra) {
        if (isActivityUnavailable()) {
            return;
        }
        // Request code 45 is handled here. ACCOMODATION_GENIUS opens the trip genius, and any
        // other mode loads the trip from the database. Other codes go to the base class.
        if (requestCode == 45) {
            switch (tripMode) {
                case ACCOMODATION_GENIUS:
                    AppNavigator.openTripGenius(getActivity(), true, -1);
                    break;
                default:
                    AppNavigator.loadTripFromDao(getActivity(), getDatabase());
                    break;
            }
        } else {
            super.onResult2(requestCode, id, extra);
        }
    }

    @Override
    public final void onClick(final View view) {
        // Pressing the favourites button while showAll is set leaves selection mode first, and the
        // base class still handles the click.
        if (showAll && view.getId() == R.id.loadFavoriteBtn) {
            setSelectionMode(false);
        }
        super.onClick(view);
    }


    @Override
    public final boolean isTitleHighlighted() {
        return false;
    }

    @Override
    public final void openAddPoi() {

        // With a special code, only ACCOMODATION finishes here and ADD_TO_MY_TRIP_FROM_FAVORITE
        // returns RESULT_OK. Every other mode, ACCOMODATION_GENIUS and ADD_TO_MY_TRIP included,
        // toggles selection mode. Without a special code the action goes to
        // BrowseUtils.handleFragmentAction.
        if (cityInfo != null && cityInfo.isSpecialCode()) {
            switch (tripMode) {
                case ACCOMODATION:
                    getActivity().finish();
                    break;
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    getActivity().setResult(Activity.RESULT_OK);
                    AppNavigator.openTripOrMap((Context) getActivity(), true);
                    break;
                default:
                    setSelectionMode(!showAll);
                    break;
            }
        } else {
            BrowseUtils.handleFragmentAction(subjectId, tripMode, this);
        }
    }
}
