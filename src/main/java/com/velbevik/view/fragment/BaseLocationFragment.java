/*
 * Turns location broadcasts into calls to the abstract onLocationResult, so subclasses only
 * implement that one callback. Each broadcast is sorted into one of two kinds. Error payloads are
 * the special fbMode value or a ConnectionResult or Status extra; they are resolved or shown in a
 * dialog only when the fragment is a LocationServicesFragment or MapViewFragment. Other payloads
 * are forwarded with their mode, request code and any Location extra. requestLocationService
 * starts a request through LocationService, and onDestroy drops the filter and receiver.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.MapViewFragment;

/**
 * Base for fragments that receive location results. It listens on the local broadcast
 * "com.velbevik.dl3" only between onResume and onPause.
 */
public abstract class BaseLocationFragment extends BaseMtripFragment {

    private IntentFilter locationFilter = new IntentFilter("com.velbevik.dl3");
    /**
     * Any exception thrown while handling a broadcast, including a failed resolution launch, is
     * logged through AppUtils.logError and never reaches the broadcast manager.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    new StringBuilder("BaseLocationFragment: starting dealing with BroadcastReceiver in BaseLocationFragment ")
                            .append(intent.getIntExtra("fbMode", -1));
                    AppUtils.logBroadcast();
                    // Dialogs and resolutions below need a live activity, so a broadcast that
                    // arrives while the activity is missing or finishing gets no callback at all.
                    if (isActivityUnavailable()) {
                        return;
                    }
                    int fbMode = intent.getIntExtra("fbMode", -1);

                    Parcelable info = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
                    boolean handleInFragment = false;
                    // A payload counts as an error if either the mode matches the fixed value or
                    // the extra is a ConnectionResult or Status, even when the other test fails.
                    if (fbMode == 233542343 || info instanceof ConnectionResult || info instanceof Status) {
                        handleInFragment = true;
                    }

                    // In any other subclass an error payload matches neither this branch nor the
                    // one below it, so it is dropped without calling onLocationResult. For
                    // example, fbMode 233542343 sent to a plain subclass does nothing.
                    if (handleInFragment && (BaseLocationFragment.this instanceof LocationServicesFragment || BaseLocationFragment.this instanceof MapViewFragment)) {

                        // The mode alone can mark an error. With no extra there is nothing to
                        // resolve or show, so it returns without a callback.
                        if (info == null) return;


                        if (info instanceof ConnectionResult) {
                            ConnectionResult cnr = (ConnectionResult) info;
                            if (cnr.hasResolution()) {
                                // Launching the resolution goes through the activity with request
                                // code 55, so the outcome comes back to the hosting activity, not
                                // to this fragment.
                                cnr.startResolutionForResult(getActivity(), 55);

                            } else if (!CommonUtils.isBlank(cnr.getErrorMessage())) {
                                AppNavigator.showInfoDialogOnly((BaseMtripActivity) getActivity(), cnr.getErrorMessage());

                            } else {
                                AppNavigator.showInfoDialogOnly((BaseMtripActivity) getActivity(), info.toString());

                            }
                        } else if (info instanceof Status) {
                            Status status = (Status) info;
                            if (status.hasResolution()) {
                                ((Status) info).startResolutionForResult(
                                        getActivity(), 55);

                            } else if (!CommonUtils.isBlank(status.getStatusMessage())) {
                                AppNavigator.showInfoDialogOnly((BaseMtripActivity) getActivity(), status.getStatusMessage());

                            } else {
                                AppNavigator.showInfoDialogOnly((BaseMtripActivity) getActivity(), info.toString());

                            }
                        }
                        // After any handled error the subclass receives (-1, -1, null), the same
                        // values used for a null intent.
                        onLocationResult(-1, -1, null);

                        return;
                    }

                    // Missing extras default to -1. An extra that is not a Location, or is absent,
                    // is passed on as a null location.
                    if (!handleInFragment) {
                        int lsMode = intent.getIntExtra("fbMode", -1);
                        int requestCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
                        Location reportedLocation = null;
                        if (info != null) {
                            if (info instanceof Location) {
                                reportedLocation = (Location) info;
                            }
                        }
                        onLocationResult(lsMode, requestCode, reportedLocation);


                    }
                } else {
                    // A null intent is reported as a failure: (-1, -1, null).
                    onLocationResult(-1, -1, null);

                }

            } catch (Exception e) {
                AppUtils.logError(e, false);

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Both register and unregister use the application context, so they reach the same
        // LocalBroadcastManager instance. This pairing must stay matched across onResume and
        // onPause.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(locationReceiver, locationFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(locationReceiver);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fields are cleared after super.onDestroy. Any later onResume would register a null
        // receiver.
        locationFilter = null;
        locationReceiver = null;
    }

    /**
     * Starts a location request for the hosting activity, passing keepLooking through along with
     * the fixed value 3992. The host must be a BaseMtripActivity or the cast fails.
     */
    public final void requestLocationService(boolean keepLooking) {

        LocationService.requestLocation((BaseMtripActivity) getActivity(), keepLooking, 3992);

    }

    /**
     * mode and requestCode come from the fbMode and LOCATION_SERVICE_REQUEST_CODE extras, or are
     * -1. location is null when the broadcast carried no Location or reported an error.
     */
    public abstract void onLocationResult(int mode, int requestCode, Location location);


}
