/*
 * Static helpers for the browse fragments: binding cursor text to labels, and routing a chosen POI
 * to the next screen according to the guide type. handleAction and handleFragmentAction run
 * entirely on the calling thread, while runInBackground moves period processing to a background
 * thread and navigates afterwards from onPostExecute.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.types.GuideType;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;

public final class BrowseUtils {

    /**
     * The text is set even when the view is hidden, so making it visible later shows the current
     * value.
     */
    public static void setTextOrHide(final TextView view, final String text, boolean state) {
        view.setText(text);
        if (!state) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * state picks the column tried first: true tries columnPreferred and then columnAlternative,
     * false the reverse. A null cursor or two blank values hide the view and return false, and a
     * null view returns false with no change. For example, with state false, a blank alternative
     * and a preferred value "Park", the view shows "Park" and the method returns true. An
     * exception is logged and returns true.
     */
    public static boolean bindCursorText(TextView view, boolean state, Cursor cursor, int columnPreferred, int columnAlternative) {
        if (view == null) {
            return false;
        } else {
            try {
                if (cursor == null) {
                    view.setVisibility(View.GONE);
                    return false;
                } else {
                    view.setVisibility(View.VISIBLE);
                    String text;
                    if (state) {
                        text = cursor.getString(columnPreferred);
                        if (CommonUtils.isBlank(text)) {
                            text = cursor.getString(columnAlternative);
                            if (CommonUtils.isBlank(text)) {
                                view.setVisibility(View.GONE);
                                return false;
                            } else {
                                view.setText(text);
                                return true;
                            }
                        } else {
                            view.setText(text);
                            return true;
                        }
                    } else {
                        text = cursor.getString(columnAlternative);
                        if (CommonUtils.isBlank(text)) {
                            text = cursor.getString(columnPreferred);
                            if (CommonUtils.isBlank(text)) {
                                view.setVisibility(View.GONE);
                                return false;
                            }

                            view.setText(text);
                            return true;
                        }

                        view.setText(text);
                        return true;
                    }
                }
            } catch (Exception e) {
                AppUtils.logException(e, false);
                return true;
            }
        }
    }

    /**
     * ACCOMODATION_GENIUS processes the POI's periods on the calling thread before opening the
     * trip genius screen. Every other type shows the POI dialog with 1000 and the given index,
     * text, subtitle and title. When state is true, the activity is refreshed afterwards in either
     * case.
     */
    public static void handleAction(final int poiId, final int municipalityId, boolean state, final GuideType guideType, final BaseMtripActivity context, final FragmentManager manager, String text, int index, String subtitle, String title) {
        switch (guideType) {
            case ACCOMODATION_GENIUS:
                Poi.processPeriodsWithView(poiId, context, MtripDao.getInstance(context.getApplicationContext()));
                AppNavigator.openTripGenius(context, true, -1);
                break;
            default:
                PoiDialogFragment.showPoiWithText(manager, 1000, poiId, municipalityId, index, text, subtitle, title);
        }
        if (state) {
            AppUtils.refreshActivity(context);
        }
    }

    /**
     * ADD_TO_MY_TRIP, ACCOMODATION and GUIDE open the trip item dialog in the fragment's child
     * manager, with GUIDE saving the fragment's state first. ADD_TO_MY_TRIP_FROM_FAVORITE sets
     * RESULT_OK and opens the trip or map, and any other type sets RESULT_OK and finishes the
     * activity.
     */
    public static void handleFragmentAction(final int poiId, final GuideType guideType, final BaseBrowserListFragment fragment) {
        switch (guideType) {
            case ADD_TO_MY_TRIP:
                AppNavigator.showTripItemDialog((BaseMtripActivity) fragment.getActivity(), poiId, fragment.getChildFragmentManager());
                break;
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                fragment.getActivity().setResult(Activity.RESULT_OK);
                AppNavigator.openTripOrMap((Context) fragment.getActivity(), true);
                break;
            case ACCOMODATION:
                AppNavigator.showTripItemDialog((BaseMtripActivity) fragment.getActivity(), poiId, fragment.getChildFragmentManager());
                break;
            case GUIDE:
                fragment.saveState(true);
                AppNavigator.showTripItemDialog((BaseMtripActivity) fragment.getActivity(), poiId, fragment.getChildFragmentManager());
                break;
            default:
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
        }
    }

    /**
     * Period processing runs on a background thread with exceptions logged, so onPostExecute still
     * navigates after a failure, unless the activity is finishing by then.
     */
    public static void runInBackground(final int poiId, final int municipalityId, final BaseMtripActivity activity, final GuideType guideType) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                return loadPoi();
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                if (!activity.isFinishing()) {
                    if (guideType == GuideType.ACCOMODATION_GENIUS) {
                        AppNavigator.openTripGenius(activity, true, -1);
                    } else {
                        AppNavigator.loadTripFromDao(activity, MtripDao.getInstance(activity.getApplicationContext()));
                    }
                }
            }

            private Void loadPoi() {
                try {
                    Poi.processPeriodsWithView(poiId, activity, MtripDao.getInstance(activity.getApplicationContext()));
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return null;
            }
        }).execute();
    }
}
