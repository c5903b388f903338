/*
 * Opens a full-screen dialog that hosts a single child fragment. Each public show method fixes
 * some of the fifteen settings and takes the rest from its caller. The settings go through
 * buildArguments into a Bundle, then through showDialog, which shows a new instance tagged with
 * its class name. Once the activity exists, the dialog adds one child into its fragment_container:
 * CouponListFragment for three mode values and PoiBrowseFragment otherwise. It hands the child its
 * own arguments, so the child reads the keys written here. Itinerary changes from the child are
 * passed on to this dialog's parent fragment.
 */
package com.velbevik.view.fragment.dialog2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.view.fragment.dialog.DialogResultHelper;
import com.velbevik.view.fragment.poi.OnItineraryChangedListener;

public class PoiDialogFragment extends DialogResultHelper implements OnItineraryChangedListener {

    /**
     * Mode 51000, with the pager shown and the caller's poiTotal kept. Like every factory except
     * showPoiAtCoordinates it passes -500 for both coordinates, and like all but showPoiWithIds
     * and showPoiBrowser it passes -1 as mPoiId.
     */
    public static void showPoiDialog(FragmentManager fm, int poiId, int subjectId, int poiOrder, int poiTotal) {
        Bundle args = buildArguments(51000, poiId, subjectId, true, poiOrder, poiTotal, null, false, -1, null, false, -500, -500, false, null);
        showDialog(fm, args);
    }

    private static PoiDialogFragment showDialog(FragmentManager fm, Bundle args){
        String tag = PoiDialogFragment.class.getName();
        // dismissByTag is called with the same tag the new dialog will be shown under, before that
        // dialog is created.
        dismissByTag(fm, tag);

        PoiDialogFragment dialogFragment = new PoiDialogFragment();
        // The style is set before show, while the dialog has not yet built its window.
        dialogFragment.setStyle(
                STYLE_NORMAL,
                R.style.Theme_Mtrip_Dialog_FullScreen);

        dialogFragment.setArguments(args);
        dialogFragment.show(fm, tag);
        return dialogFragment;
    }

    /**
     * Arguments are positional, and many share a type (six ints, three Strings, four booleans, two
     * doubles), so a swapped call still compiles. Check the order against this signature when
     * adding a factory.
     */
    private static Bundle buildArguments(int poiDialogMode, int poiId, int subjectId,
                                         boolean doDisplayPager, int poiOrder, int poiTotal,
                                         String mess, boolean forMap, int mPoiId, String keyFilter,
                                         boolean isFromSuggestion, double intentLatitude, double intentLongitude,
                                         boolean takeFirstCurrentDayNumber, String currentMuncipality){
        Bundle args = new Bundle();
        // The child added in onActivityCreated is handed this same Bundle, so these key strings
        // must match the ones it reads.
        args.putInt("mode_poi_dialog", poiDialogMode);
        args.putInt("ID_M_POI_KEY", mPoiId);
        args.putInt("ID_POI_KEY", poiId);
        args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        args.putBoolean("KY_HAS_VIEW_PAGER", doDisplayPager);
        args.putInt("CURRENT_POSITION_POI", poiOrder);
        args.putInt("ID_SHARE_POI", poiTotal);
        args.putBoolean("KY_MAP_MODE", forMap);
        args.putString("mess", mess);
        args.putString("KEY_FILTER", keyFilter);
        args.putBoolean("IS_FROM_SUGGES", isFromSuggestion);
        args.putDouble("com.velbevik.osm.views.latitude", intentLatitude);
        args.putDouble("com.velbevik.osm.views.longitude", intentLongitude);
        args.putString("current_municipality_key", currentMuncipality);
        args.putBoolean("takeFirstCurrentDayNumber", takeFirstCurrentDayNumber);
        return args;
    }

    public static void showPoiTakeFirstDay(FragmentManager fm, int poiId, int poiOrder, int poiTotal) {
        // Mode 31000 with subjectId 0 and no pager. This is the only factory that sets
        // takeFirstCurrentDayNumber.
        Bundle args = buildArguments(31000, poiId, 0, false, poiOrder, poiTotal, null, false, -1, null, false, -500, -500, true, null);
        showDialog(fm, args);
    }

    public static void showPoiWithText(FragmentManager fm, int poiDialogMode, int poiId, int subjectId, int poiOrder, String mess, String keyFilter, String currentMuncipality){
        // The caller picks the mode, and the total is fixed at -1. This is the only factory that
        // passes a municipality string through.
        Bundle args = buildArguments(poiDialogMode, poiId, subjectId, true, poiOrder, -1, mess, false, -1, keyFilter, false, -500, -500, false, currentMuncipality);
        showDialog(fm, args);
    }

    public static void showPoiFiltered(FragmentManager fm, int poiId, int subjectId, int poiOrder, String keyFilter){
        // Mode 9100 with the pager shown and the total fixed at -1.
        Bundle args = buildArguments(9100, poiId, subjectId, true, poiOrder, -1, keyFilter, false, -1, null, false, -500, -500, false, null);
        showDialog(fm, args);
    }

    public static void showPoiWithOption(FragmentManager fm, int poiDialogMode, int poiId, int subjectId, int poiOrder, boolean forMap, String keyFilter){
        Bundle args = buildArguments(poiDialogMode, poiId, subjectId, true, poiOrder, -1, null, forMap, -1, keyFilter, false, -500, -500, false, null);
        showDialog(fm, args);
    }

    public static void showPoiAtCoordinates(FragmentManager fm, int poiDialogMode, int poiId, int subjectId, int poiOrder, double latitude, double longitude){
        // The only factory that writes real coordinates instead of -500 into the latitude and
        // longitude keys.
        Bundle args = buildArguments(poiDialogMode, poiId, subjectId, true, poiOrder, -1, null, false, -1, null, false, latitude, longitude, false, null);
        showDialog(fm, args);
    }

    public static void showPoiWithIds(FragmentManager fm, int poiDialogMode, int poiId, int subjectId, int poiOrder, int mPoiId, int poiTotal){
        // One of the two factories that pass a real mPoiId; here the caller also supplies the
        // total.
        Bundle args = buildArguments(poiDialogMode, poiId, subjectId, true, poiOrder, poiTotal, null, false, mPoiId, null, false, -500, -500, false, null);
        showDialog(fm, args);
    }

    public static void showPoiSuggestion(FragmentManager fm, int poiId, int subjectId, int poiOrder, boolean isFromSuggestion){
        // Mode 21000. The only factory where isFromSuggestion comes from the caller and so can be
        // true.
        Bundle args = buildArguments(21000, poiId, subjectId, true, poiOrder, -1, null, false, -1, null, isFromSuggestion, -500, -500, false, null);
        showDialog(fm, args);
    }


    public static void showPoiWithPager(FragmentManager fm, int poiDialogMode, int poiId, int subjectId, boolean doDisplayPager, int poiOrder){
        // The only factory that lets the caller turn the pager on or off.
        Bundle args = buildArguments(poiDialogMode, poiId, subjectId, doDisplayPager, poiOrder, -1, null, false, -1, null, false, -500, -500, false, null);
        showDialog(fm, args);
    }


    public static void showPoiBrowser(FragmentManager fm, int poiId, int poiOrder, int mPoiId, String mess){
        // Mode 161000, with subjectId fixed at -1 and both mPoiId and a message passed through.
        Bundle args = buildArguments(161000, poiId, -1, true, poiOrder, -1, mess, false, mPoiId, null, false, -500, -500, false, null);
        showDialog(fm, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain R.id.fragment_container, because onActivityCreated adds the
        // child into it.
        View view = inflater.inflate(R.layout.poi_dialog, container, false);
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public final void onItineraryChanged() {
        // Relays a change reported by the child upward, but only if this dialog's own parent
        // implements the listener.
        if (getParentFragment() instanceof OnItineraryChangedListener) {
            ((OnItineraryChangedListener) getParentFragment()).onItineraryChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager childFragmentManager = getChildFragmentManager();
        // After a recreation the child fragment manager restores the previous child into the
        // container; adding another would stack a second one over it.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) != null) {
            return;
        }
        FragmentTransaction ft = childFragmentManager.beginTransaction();
        Fragment poiDialogFragment;
        Bundle args = getArguments();
        // With no arguments, or a missing key for which getInt yields 0, the mode matches none of
        // the three values and a PoiBrowseFragment is created.
        if(args != null && (args.getInt("mode_poi_dialog") == 1520040 ||
                    args.getInt("mode_poi_dialog") == 15200405 ||
                args.getInt("mode_poi_dialog") == 15200430)) {
            poiDialogFragment = new CouponListFragment();
        } else {
            poiDialogFragment = new PoiBrowseFragment();
        }
        poiDialogFragment.setArguments(getArguments());
        // The child is added only when the container does not already hold a restored child.
        ft.add(R.id.fragment_container, poiDialogFragment);
        // commit is scheduled rather than run at once, so the child appears in the container only
        // when the transaction executes.
        ft.commit();
    }
}
