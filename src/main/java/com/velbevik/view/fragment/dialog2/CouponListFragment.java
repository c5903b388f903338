/*
 * Supplies a list fragment with its data source and with the string keys it stores its state
 * under. getDataService picks one of three cursor providers from the dialog mode. Each key getter
 * joins a fixed prefix, the dialog mode, either the subject id or the browser activity's class
 * name, and AppSession.getAppName(). Accepting hands the current subject to AppNavigator, and
 * itinerary changes are passed up to the parent fragment.
 */
package com.velbevik.view.fragment.dialog2;

import com.velbevik.AppNavigator;
import com.velbevik.cursors.CursorProvider;
import com.velbevik.cursors.PoiByIdQuery;
import com.velbevik.cursors.SingleIdCursor;
import com.velbevik.cursors.VisitedPoiQuery;
import com.velbevik.tools.AppSession;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.fragment.poi.CouponPagerFragment;
import com.velbevik.view.fragment.poi.OnItineraryChangedListener;

public final class CouponListFragment extends CouponPagerFragment implements OnItineraryChangedListener {

    /**
     * Mode 15200405 reads a single-id cursor built from poiId, and mode 15200430 queries by
     * mPoiId. Any other mode gets a VisitedPoiQuery, including 1520040, which PoiDialogFragment
     * also routes to this class.
     */
    @Override
    public CursorProvider getDataService() {
        CursorProvider service = null;
        if (poiDialogMode == 15200405) {
            service = new SingleIdCursor(poiId);
        } else if (poiDialogMode == 15200430) {
            service = new PoiByIdQuery(mPoiId);
        } else {
            service = new VisitedPoiQuery();
        }
        return service;
    }

    /**
     * The same activity class whose name getPoiIdKey and description embed in their keys.
     */
    @Override
    protected Class<?> getSubjectClass() {
        return GuideBrowserCouponListActivity.class;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        location = null;

    }

    @Override
    public final String getSearchOpenKey() {
        // Each key getter calls AppSession.getInstance with the application context before reading
        // the static AppSession.getAppName(), and discards the instance it returns. getActivity()
        // must be non-null, so these getters only work while the fragment is attached.
        AppSession.getInstance(getActivity().getApplicationContext());
        // For mode 21000 and app name N this yields "is_search_open21000_N", with no separator
        // between the prefix and the mode.
        return "is_search_open" + poiDialogMode + "_" + AppSession.getAppName();
    }

    @Override
    public final String getMessKey() {
        AppSession.getInstance(getActivity().getApplicationContext());
        return "mess" + poiDialogMode + "_" + AppSession.getAppName();
    }

    @Override
    public final String getStartDateKey() {
        // A subjectId of -1 gives an empty key instead of one containing "_-1_". With subjectId 7
        // and mode 21000 the key is "optComp_new_startdate_21000_7_" followed by the app name.
        if (subjectId == -1) { return ""; }
        AppSession.getInstance(getActivity().getApplicationContext());
        return "optComp_new_startdate_" + poiDialogMode + "_" + subjectId + "_" + AppSession.getAppName();
    }

    @Override
    public final String getEndDateKey() {
        if (subjectId == -1) { return ""; }
        AppSession.getInstance(getActivity().getApplicationContext());
        return "optComp_new_enddate_" + poiDialogMode + "_" + subjectId + "_" + AppSession.getAppName();
    }

    @Override
    public final String getOptCompKey() {
        if (subjectId == -1) { return ""; }
        AppSession.getInstance(getActivity().getApplicationContext());
        return "optComp_new_" + poiDialogMode+ "_"  + subjectId+ "_"  + AppSession.getAppName();
    }

    @Override
    public final String shortTitle() {
        if (subjectId == -1) { return ""; }

        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_category_key" + "_" + poiDialogMode+ "_"  + subjectId+ "_"  + AppSession.getAppName();
    }

    @Override
    public final String getCurrentSelectionKey() {
        if (subjectId == -1) { return ""; }

        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_selection" + "_" + poiDialogMode+ "_"  + subjectId+ "_"  + AppSession.getAppName();
    }

    @Override
    public final String getPoiIdKey() {
        // Keyed by the activity class name instead of subjectId, so every subject in the same mode
        // shares this key, and no -1 check applies.
        String name = GuideBrowserCouponListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "id_poi_key_of_br_" + poiDialogMode + "_" + name + "_"   +  AppSession.getAppName();
    }

    @Override
    public final String description() {
        String name = GuideBrowserCouponListActivity.class.getName();
        AppSession.getInstance(getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + poiDialogMode + "_" + name + "_"  +  AppSession.getAppName();
    }

    @Override
    public final String title() {
        if (subjectId == -1) { return ""; }

        AppSession.getInstance(getActivity().getApplicationContext());
        return "current_municipality_key" + "_" + poiDialogMode + "_" + subjectId + "_" + AppSession.getAppName();
    }

    @Override
    public final boolean onReject() {
        return false;
    }

    @Override
    public final boolean onAccept() {
        // Passes the current subjectId with a null third argument; like onReject, this returns
        // false either way.
        AppNavigator.saveCouponCategoryAndOpen(getActivity(), subjectId, null);
        return false;
    }

    @Override
    public final void onItineraryChanged() {
        // Forwards only when the parent implements the listener; otherwise the change is dropped.
        // Inside PoiDialogFragment the parent is that dialog, which relays it one level further.
        if (getParentFragment() instanceof OnItineraryChangedListener) {
            ((OnItineraryChangedListener) getParentFragment()).onItineraryChanged();
        }
    }

}
