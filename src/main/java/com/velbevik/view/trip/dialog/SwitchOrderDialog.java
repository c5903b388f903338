/*
 * Re-orders the current day's itinerary by building a DayPlanner from either a visit found on that
 * day or the device location. When startingPointEnabled is set, two toggles pick between them. The
 * re-order button shows a wait dialog and then runs orderTask on a new thread once a start point
 * is known. If the location must first be fetched, onLocationResult resumes the flow and uses the
 * request code to tell the button from the second toggle. orderTask posts finishTask to the UI
 * thread, which closes the wait dialog, reports the result and dismisses; errorTask only closes
 * the wait dialog. The stored U_ORDER_STARTING_POINT (0 first, 1 second) restores the toggle
 * choice.
 */
package com.velbevik.view.trip.dialog;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.gps.LocationCache;
import com.velbevik.itinerary.DayPlanner;
import com.velbevik.model.Poi;
import com.velbevik.model.Trip;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ToggleGroup;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.dialog.DialogResultHelper;

public class SwitchOrderDialog extends DialogResultHelper {

    private ToggleGroup toggleGroup;

    /**
     * Cached start location. Later clicks and touches reuse it instead of fetching a fresh one,
     * and onDestroy clears it.
     */
    protected Location startLocation;

    /**
     * Built in onCreateView because it captures the trip loaded there; it runs off the UI thread.
     */
    private Runnable orderTask;

    public static void open(FragmentManager fm) {
        DialogResultHelper.dismissByTag(fm, "loading");
        SwitchOrderDialog simpleChooseDialog = new SwitchOrderDialog();
        simpleChooseDialog.setStyle(STYLE_NO_TITLE, 0);
        Bundle args = new Bundle();
        args.putInt("facebook-session", 1049);
        simpleChooseDialog.setArguments(args);
        simpleChooseDialog.show(fm, SwitchOrderDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.trip_activity_switch_order_dialog, container, false);

        View startingInclude = v.findViewById(R.id.startingInclude);
        toggleGroup = new ToggleGroup(
                ((ToggleButton) startingInclude.findViewById(R.id.firstTB)),
                ((ToggleButton) startingInclude.findViewById(R.id.secondTB)));

        final GuideCache appSettings = GuideCache.get(getActivity().getApplicationContext());
        // The starting-point toggles only appear when startingPointEnabled is set; otherwise both starting
        // rows are hidden and the location branch can only run if startLocation was already set.
        if (appSettings.startingPointEnabled) {
            startingInclude.setVisibility(View.VISIBLE);
            // A stored value of 0 checks the first toggle; any other value leaves it unchecked.
            toggleGroup.setFirstChecked(AppSettings.getInt(getActivity().getApplicationContext(), "U_ORDER_STARTING_POINT") == 0);
        } else {
            startingInclude.setVisibility(View.GONE);
            v.findViewById(R.id.startingFromLayout).setVisibility(View.GONE);
        }

        // Loaded once, so orderTask uses this trip's currentDayNumber and dbId even if the current
        // day changes later.
        final Trip trip = Trip.getMainTrip(getDaoService());
        orderTask = new Runnable() {

            @Override
            public void run() {
                // The visit-based plan is used when the first toggle is checked or no location is
                // known. With the feature off the code falls to the location branch, and with
                // neither the feature nor a location no planner is built.
                if (GuideCache.get(getActivity().getApplicationContext()).startingPointEnabled
                        && (toggleGroup.isFirstChecked() || startLocation == null)) {
                    // Only the DayPlanner constructor runs here; the object is not kept.
                    new DayPlanner(getActivity().getApplicationContext(), trip, getDaoService(), Poi.findVisitOnDay(trip.currentDayNumber, trip.dbId, false, getDaoService()));
                } else if (startLocation != null) {
                    new DayPlanner(getActivity().getApplicationContext(), trip, getDaoService(), new org.mapsforge.a.a.a_2(startLocation));
                }

                // This runs on a worker thread, so the finish step is posted to the UI thread.
                if (finishTask != null && !isActivityGone()) {
                    getActivity().runOnUiThread(finishTask);
                }
            }
        };

        View thisView = v.findViewById(R.id.reOrderBtn);
        thisView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The wait dialog goes up before any branch runs; finishTask or errorTask takes it
                // down.
                AppNavigator.showListDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.Please_wait_while_we_re_order_your_trip_itinerary),
                        R.string.Please_wait_while_we_re_order_your_trip_itinerary);
                if (toggleGroup.isSecondChecked()) {
                    // A cached location skips the fresh lookup. The location must also pass
                    // isAtDestination, called with false as its third argument, before the task
                    // starts.
                    if (startLocation == null) {
                        startLocation = LocationCache.getInstance().getFreshLocation();
                    }
                    if (startLocation != null && ((BaseMtripActivity) getActivity()).isAtDestination(startLocation, getDaoService(), false)) {
                        startOrderTask();
                    } else {
                        // The button's id is the request code that onLocationResult checks to
                        // resume the re-order.
                        startLocationService(R.id.reOrderBtn, true);
                    }
                } else {
                    // With the first toggle or neither toggle selected, the order task runs and
                    // its finishTask dismisses the wait dialog.
                    startOrderTask();
                }
            }
        });

        toggleGroup.setFirstTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // onTouch fires for each event of a gesture, so the choice is saved on down, move
                // and up. The touch is consumed only when setInt returns true.
                return AppSettings.setInt(getActivity().getApplicationContext(), "U_ORDER_STARTING_POINT", 0);
            }
        });

        toggleGroup.setSecondTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Uses the same location check as the re-order button: a usable location switches
                // the choice at once, otherwise a location request starts under the toggle's id.
                // Returning true consumes every touch, so the toggle does not flip itself.
                if (startLocation == null) {
                    startLocation = LocationCache.getInstance().getFreshLocation();
                }
                if (startLocation != null && ((BaseMtripActivity) getActivity()).isAtDestination(startLocation, getDaoService(), false)) {
                    toggleGroup.setFirstChecked(false);
                    AppSettings.setInt(getActivity().getApplicationContext(), "U_ORDER_STARTING_POINT", 1);
                    return true;
                }

                startLocationService(R.id.secondTB, true);
                return true;
            }
        });

        return v;
    }

    private void startOrderTask() {
        // A plain thread that is not tied to the fragment's lifecycle; orderTask checks
        // isActivityGone before posting its finish step.
        Thread t = new Thread(orderTask);
        t.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // allow for garbage collection
        this.toggleGroup = null;
        this.startLocation = null;
        this.orderTask = null;
    }

    @Override
    public boolean isReceiverEnabled() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Checks in the background whether the current day has a visit and sets the second toggle
        // from that. The result is false when the feature is off or the query throws.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return checkPoiOnDay();
            }

            private Boolean checkPoiOnDay() {
                try {
                    if (!GuideCache.get(getActivity().getApplicationContext()).startingPointEnabled) {
                        return false;
                    }
                    Trip trip = Trip.getMainTrip(getDaoService());
                    if (Poi.findVisitOnDay(trip.currentDayNumber, trip.dbId, false, getDaoService()) != null) {
                        return true;
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // toggleGroup is null once onDestroy has run, so a late result is dropped.
                if (isActivityGone() || result == null || toggleGroup == null) {
                    return;
                }
                toggleGroup.setSecondChecked(result);
            }
        }.execute();
    }

    @Override
    public void onLocationResult(int mode, int requestCode, Location loc) {
        // requestCode tells which request asked for the location: the re-order button or the second
        // toggle.
        if (requestCode == R.id.reOrderBtn) {
            try {
                // Here isAtDestination gets true as its third argument, unlike the checks made
                // before the request.
                if (((BaseMtripActivity) getActivity()).isAtDestination(loc, getDaoService(), true)) {
                    startLocation = loc;
                    startOrderTask();
                } else {
                    // A null result asks for another update under the same code; the wait dialog
                    // is closed either way.
                    if (loc == null) {
                        ((BaseMtripActivity) getActivity()).requestLocationUpdate(R.id.reOrderBtn);
                    }
                    getActivity().runOnUiThread(errorTask);
                }
            } catch (Exception e) {
            }
        } else if (requestCode == R.id.secondTB) {
            try {
                if (isActivityGone()) {
                    return;
                }
                // A usable location switches to the second toggle and a null one reverts to the
                // first. A non-null location that fails the check leaves the toggles and the
                // stored choice unchanged.
                if (((BaseMtripActivity) getActivity()).isAtDestination(loc, getDaoService(), true)) {
                    AppSettings.setInt(getActivity().getApplicationContext(), "U_ORDER_STARTING_POINT", 1);
                    toggleGroup.setFirstChecked(false);
                } else if (loc == null) {
                    AppSettings.setInt(getActivity().getApplicationContext(), "U_ORDER_STARTING_POINT", 0);
                    toggleGroup.setFirstChecked(true);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Field initializers, so both runnables exist from construction.
     */
    private final Runnable finishTask = new Runnable() {

        @Override
        public void run() {
            if (isActivityGone()) {
                return;
            }
            ((BaseMtripActivity) getActivity()).matches("Itinerary", "Order", "", true);
            AlertDialogFragment.dismissLoading(getActivity().getSupportFragmentManager());

            notifyResult(SwitchOrderDialog.this);
            SwitchOrderDialog.this.dismiss();
        }
    };

    private final Runnable errorTask = new Runnable() {

        @Override
        public void run() {
            if (isActivityGone()) {
                return;
            }
            // Closes only the wait dialog; this dialog stays open.
            AlertDialogFragment.dismissLoading(getActivity().getSupportFragmentManager());
        }
    };
}
