/*
 * Action dialog for one visit in the trip. open packs the subject, visit id, position and source
 * into the arguments. onCreateView reads them, wires the more-info, visited and rate rows at once,
 * and starts an AsyncTask that loads the name, the visited marker and some flags. When that task
 * returns a six-element array, the direction and delete rows are enabled or greyed out according
 * to its values. Every row reports to a PoiActionListener, checking the parent fragment before the
 * activity, and closes the dialog.
 */
package com.velbevik.view.trip.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class PoiDialogFragment extends DialogResultHelper {

    /**
     * Callbacks for the dialog's rows. A host receives them by being the parent fragment or the
     * activity, and the parent fragment is checked first.
     */
    public interface PoiActionListener {
        void onMoreInfoClicked(int visitId, int subjectId, int position);

        void onVisitedClicked(int id);

        void onVisitRemoveClicked(int id);

        void requestLocationPermission(int id);
    }

    /**
     * Read from the arguments in onCreateView, with -1 when a key is missing.
     */
    int subjectId;
    int visitId;
    int positionPoi;
    /**
     * Can be null, because getString without a default returns null for an absent key.
     */
    String source;

    public static void open(
            final FragmentManager fm,
            final int subject,
            final int idVisit,
            final String poiSource,
            final int positionPoiClicked) {
        // Closes any dialog tagged "loading" on the same manager; this dialog itself is shown
        // under its class-name tag.
        DialogResultHelper.dismissByTag(fm, "loading");
        final PoiDialogFragment fragment = new PoiDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        final Bundle arguments = new Bundle();
        arguments.putInt("KY_CURRENT_SUBJECT", subject);
        arguments.putInt("KY_ID_VISIT", idVisit);
        arguments.putInt("CURRENT_POSITION_POI", positionPoiClicked);
        arguments.putString("KY_KEY_SOURCE", poiSource);
        fragment.setArguments(arguments);
        fragment.show(fm, PoiDialogFragment.class.toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.trip_activity_poi_dialog, container);

        final Bundle arguments = getArguments();
        subjectId = arguments.getInt("KY_CURRENT_SUBJECT", -1);
        positionPoi = arguments.getInt("CURRENT_POSITION_POI", -1);
        visitId = arguments.getInt("KY_ID_VISIT", -1);
        source = arguments.getString("KY_KEY_SOURCE");

        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected Object[] doInBackground(final Void... voids) {
                return loadDetails();
            }

            @Override
            protected void onPostExecute(final Object[] result) {

                try {
                    // After a failed load or once the activity is gone, the layout stays as
                    // inflated and the direction and delete rows get no click listeners.
                    if (result == null || result.length != 6 || isActivityGone()) {
                        return;
                    }

                    ((TextView) view.findViewById(R.id.poiNameTV)).setText(result[0].toString());
                    ((TextView) view.findViewById(R.id.visitedPoiTV)).setText(result[1].toString());

                    final int disabledColor = AppUtils.getColor(
                            getActivity().getApplicationContext(),
                            R.color.TGLightGreyColor);

                    // Boolean.valueOf accepts "true" in any letter case, and a null value also
                    // counts as enabled. Any other text leaves the row without a listener and
                    // greys its icon and label.
                    final boolean locationEnabled = result[4] == null || Boolean.valueOf(result[4].toString());
                    if (locationEnabled) {
                        view.findViewById(R.id.directionRow).setOnClickListener(
                                v -> onDirectionRowClicked());
                    } else {
                        ((TextView) view.findViewById(R.id.iconDirection)).setTextColor(disabledColor);
                        ((TextView) view.findViewById(R.id.iconDirectionTV)).setTextColor(disabledColor);
                    }

                    // A null or true value keeps the delete row visible; a false value hides its
                    // icon and text.
                    final boolean templateActive = result[5] == null || Boolean.valueOf(result[5].toString());
                    if (!templateActive) {
                        view.findViewById(R.id.iconDeleteIV).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.iconDeleteTxt).setVisibility(View.INVISIBLE);
                    } else {
                        // Here a null value counts as false. Only a true value at index 3 greys
                        // the delete row and leaves it without a click listener.
                        final boolean isCurrentVisit = result[3] != null && Boolean.valueOf(result[3].toString());
                        if (isCurrentVisit) {
                            ((TextView) view.findViewById(R.id.iconDeleteIV)).setTextColor(disabledColor);
                            ((TextView) view.findViewById(R.id.iconDeleteTxt)).setTextColor(disabledColor);
                        } else {
                            view.findViewById(R.id.deleteRow).setOnClickListener(
                                    v -> onDeleteRowClicked());
                        }
                    }
                } catch (final Exception ex) {
                    final boolean shouldLog = false;
                    // Errors while filling the view are passed to logException with the flag set
                    // to false.
                    AppUtils.logException(ex, shouldLog);
                }
            }

            private Object[] loadDetails() {
                try {
                    final MtripDao dao = getDaoService();
                    // onPostExecute reads these values by position: 0 is the name, 1 is the marker
                    // chosen by hasVisitedMainTrip, 3 is the active trip's template, 4 is the
                    // loaded poi's i() value and 5 is read as templateActive.
                    return new Object[]{
                            Poi.loadPoiName(visitId, dao),
                            dao.hasVisitedMainTrip(visitId) ? "K" : "|",
                            null,
                            Trip.getActiveTrip(dao).template,
                            Poi.loadPoi(visitId, getDaoService()).i(),
                            Boolean.TRUE
                    };
                } catch (Exception ex) {
                    // The null result makes onPostExecute stop early, so the view keeps its
                    // inflated state.
                    final boolean shouldLog = false;
                    AppUtils.logException(ex, shouldLog);
                    return null;
                }
            }

            private void onDirectionRowClicked() {
                // no directions while data is still downloading
                if (DownloadManadgerCTIntentService.isDownloading(getActivity().getApplicationContext())) {
                    // The dialog stays open in this case, so the row can be tried again.
                    GuideUtils.showShortToastById(getActivity(), R.string.Downloading_data);
                    return;
                }
                // The dialog is dismissed before the listener (onVisitedClicked: the route) is called.
                dismiss();
                if (getParentFragment() instanceof PoiActionListener) {
                    ((PoiActionListener) getParentFragment()).onVisitedClicked(visitId);
                    return;
                }
                if (getActivity() instanceof PoiActionListener) {
                    ((PoiActionListener) getActivity()).onVisitedClicked(visitId);
                }
            }

            private void onDeleteRowClicked() {
                // The visit id is passed as the confirmation dialog's data string, and this dialog
                // closes right after, so the answer is handled outside this fragment.
                AlertDialogFragment.showWithAutoDismiss(getFragmentManager(), getString(R.string.OK),
                        getString(R.string.NO),
                        getString(R.string.Do_you_want_to_delete_this_visit_from_your_trip__), "" + visitId);
                dismiss();
            }
        }.execute();

        // These three rows are wired before the load finishes, so they respond even when loading
        // fails.
        view.findViewById(R.id.moreInfoRow).setOnClickListener(v -> onMoreInfoRowClicked());
        view.findViewById(R.id.visitedRow).setOnClickListener(v -> onVisitedRowClicked());
        view.findViewById(R.id.rateItRow).setOnClickListener(v -> onRateItRowClicked());
        return view;
    }

    private void onMoreInfoRowClicked() {
        // The listener is called first and dismiss follows, the reverse of the visited row's
        // order.
        if (getParentFragment() instanceof PoiActionListener) {
            ((PoiActionListener) getParentFragment()).onMoreInfoClicked(visitId, subjectId, positionPoi);
        } else if (getActivity() instanceof PoiActionListener) {
            ((PoiActionListener) getActivity()).onMoreInfoClicked(visitId, subjectId, positionPoi);
        }
        dismiss();
    }

    /**
     * The visited row calls onVisitRemoveClicked (which toggles the visited state).
     */
    private void onVisitedRowClicked() {
        // Here dismissal comes before the listener call, unlike in the more-info and rate rows.
        dismiss();
        if (getParentFragment() instanceof PoiActionListener) {
            ((PoiActionListener) getParentFragment()).onVisitRemoveClicked(visitId);
            return;
        }
        if (getActivity() instanceof PoiActionListener) {
            ((PoiActionListener) getActivity()).onVisitRemoveClicked(visitId);
        }
    }

    /**
     * The rate row calls requestLocationPermission (which opens the place's reviews).
     */
    private void onRateItRowClicked() {
        if (getParentFragment() instanceof PoiActionListener) {
            ((PoiActionListener) getParentFragment()).requestLocationPermission(visitId);
        } else if (getActivity() instanceof PoiActionListener) {
            ((PoiActionListener) getActivity()).requestLocationPermission(visitId);
        }
        // If neither the parent fragment nor the activity is a listener, the click only closes the
        // dialog.
        dismiss();
    }
}
