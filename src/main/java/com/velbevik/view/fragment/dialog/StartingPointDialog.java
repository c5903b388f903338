/*
 * Lets the user choose where a route starts: the current location, a point on the map, or the
 * current accommodation. The choice goes through StartingPointListener to the parent fragment or,
 * failing that, to the activity. A child GpsFragment is hosted in the layout. Location updates
 * arrive in onLocationResult, which keeps currentLocation and the current-location button's state
 * and colour up to date. A background task decides whether the accommodation row is shown.
 * onResult2 handles three request codes by opening a maps directions URL in the browser.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.Poi;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.GpsFragment;

public class StartingPointDialog extends LocationFragment implements View.OnClickListener,
        DialogResultHelper.ResultListener {

    /**
     * Receiver of the chosen start point; the click handlers call one of these methods when an
     * option is taken.
     */
    public interface StartingPointListener {

        public void onYourAccommodation();

        public void onCurrentLocationSet(Location loc);

        public void onLocateOnMap();

    }

    /**
     * Latest location from onLocationResult or LocationCache. It is null until a location is known
     * and is reset on destroy.
     */
    protected Location currentLocation;

    private OnClickWhenDisableButton currentLocationButton;

    private View locateOnMapView;

    private View yourAccoButton;

    private View yourAccommodationRow;

    public StartingPointDialog() {
    }

    /**
     * The arguments bundle is empty here. onResult2 reads "end_location_id" and
     * "previous_location_id" from it, with -1 as the default.
     */
    public static void showStartingPoint(FragmentManager fm) {

        StartingPointDialog fragment = new StartingPointDialog();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        fragment.show(fm, StartingPointDialog.class.toString());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.genius_stating_point_dialog_fragment, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();

        // The tag check stops a second GpsFragment being added when the view is recreated and the
        // child fragment manager already holds one.
        if (fm.findFragmentByTag("gps_container") == null) {
            GpsFragment gpsFragment = new GpsFragment();
            fm.beginTransaction().add(R.id.gpsContainer, gpsFragment, "gps_container").commit();
        }

        currentLocationButton = (OnClickWhenDisableButton) view.findViewById(R.id.currentLocationBtn);

        // Seeds the state from the cached location when no result has been delivered yet, passing
        // -1 as both request and error code.
        if (!isLocationReady()) {
            onLocationResult(-1, -1, LocationCache.getInstance().getFreshLocation());
        }
        currentLocationButton.setOnClickListener(this);

        // The button starts disabled if location services are off or no location is known;
        // onLocationResult can enable it later.
        if (!AppUtils.isLocationEnabled(getActivity().getApplicationContext()) || currentLocation == null)
            currentLocationButton.setEnabled(false);
        else
            currentLocationButton.setEnabled(true);

        currentLocationButton.setOnClickWhenEnabledListener(new OnClickWhenDisableButton.OnClickWhenEnabledListener() {

            // The button is disabled while checkLocation runs. When checkLocation returns true the
            // button stays disabled and true is returned; otherwise the button is re-enabled and
            // false is returned.
            @Override
            public boolean onClickWhenEnabled() {
                currentLocationButton.setEnabled(false);
                if (((BaseMtripActivity) getActivity()).checkLocation(currentLocation)) {
                    return true;
                }
                currentLocationButton.setEnabled(true);
                return false;
            }
        });

        locateOnMapView = view.findViewById(R.id.locateOnMapTR);
        locateOnMapView.setOnClickListener(this);

        yourAccoButton = view.findViewById(R.id.yourAccoBtn);
        yourAccoButton.setOnClickListener(this);

        yourAccommodationRow = view.findViewById(R.id.yourAccommodationTR);
        // Hidden until the background task in onActivityCreated finds an accommodation to offer.
        yourAccommodationRow.setVisibility(View.GONE);

    }

    /**
     * Set once the first differing location reaches onLocationResult. The synchronized accessors
     * guard every read and write of this flag.
     */
    boolean locationReady = false;

    private synchronized boolean isLocationReady() {

        return locationReady;
    }

    private synchronized void markLocationReady() {
        locationReady = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The button id is passed along with the location request as its identifier.
        LocationService.requestLocation((BaseMtripActivity) getActivity(), true,
                R.id.currentLocationBtn);

        // The application context is taken on the main thread, so the background work does not go
        // through the fragment, which may be detached by then.
        final Context appContext = getActivity().getApplicationContext();

        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected void onPostExecute(Object[] result) {
                super.onPostExecute(result);

                // The result is dropped once the activity is gone, or when the task returned
                // anything but a single-element array. The view check guards against a destroyed
                // view.
                if (isActivityGone())
                    return;

                if (result == null || result.length != 1)
                    return;

                if (getView() != null) {
                    // result[0] is a Boolean, read back through its string form. True enables the
                    // button and shows the row.
                    Boolean enabled = Boolean.valueOf(result[0].toString());
                    View yourAccoBtn = getView().findViewById(R.id.yourAccoBtn);
                    yourAccoBtn.setEnabled(enabled);
                    getView().findViewById(R.id.yourAccommodationTR).setVisibility(
                            enabled ? View.VISIBLE : View.GONE);
                }

            }

            @Override
            protected Object[] doInBackground(Void... params) {

                // The accommodation row is only offered when the startingPointEnabled setting is on, and only
                // for an accommodation with a valid position (a route can start from it).
                if (GuideCache.get(appContext).startingPointEnabled) {
                    Poi currentAccommodation = Poi.findCurrentAccommodation(MtripDao.getInstance(appContext));
                    return new Object[] { currentAccommodation != null
                            && currentAccommodation.i() };
                }
                else {
                    return new Object[] { Boolean.FALSE };
                }

            }
        }.execute();

    }

    @Override
    public void onResult2(int requestCode, String input, Object extra) {
        // Opens directions from the fresh cached location to the "end_location_id" place. Nothing
        // opens when there is no network or no cached location, and any exception while looking up
        // the place or building the URL is logged.
        if (requestCode == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries) {

            // Dismissing comes before the network check, so the dialog closes even when no URL is
            // opened.
            dismiss();

            if (!((BaseMtripActivity) getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet))
                return;

            try {
                Location location = LocationCache.getInstance().getFreshLocation();
                if (location == null) {
                    return;
                }

                Integer endPlaceIdMtrip = getArguments().getInt("end_location_id", -1);

                Poi endPlace = Poi.findPoi(endPlaceIdMtrip, getDaoService());

                // Example: a location at 59.91, 10.75 and a place at 60.39, 5.32 give
                // saddr=59.91,10.75&daddr=60.39,5.32.
                String path = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                        String.valueOf(location.getLatitude()).replace(',', '.'),
                        String.valueOf(location.getLongitude()).replace(',', '.'),

                        String.valueOf(endPlace.getLatitude()).replace(',', '.'),
                        String.valueOf(endPlace.getLongitude()).replace(',', '.'));

                AppNavigator.openUrlInBrowser(path, (BaseMtripActivity) getActivity());
            } catch (Exception e) {
                AppUtils.logException(e,false);
            }

        }

        // Directions from the "previous_location_id" place to the "end_location_id" place, after
        // the same dismiss and network check.
        if (requestCode == 1001) {

            dismiss();

            if (!((BaseMtripActivity) getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet))
                return;

            try {

                Integer startPlaceIdMtrip = getArguments().getInt("previous_location_id", -1);
                Integer endPlaceIdMtrip = getArguments().getInt("end_location_id", -1);

                Poi startPlace = Poi.findPoi(startPlaceIdMtrip, getDaoService());
                Poi endPlace = Poi.findPoi(endPlaceIdMtrip, getDaoService());

                String path = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                        String.valueOf(startPlace.getLatitude()).replace(',', '.'),
                        String.valueOf(startPlace.getLongitude()).replace(',', '.'),

                        String.valueOf(endPlace.getLatitude()).replace(',', '.'),
                        String.valueOf(endPlace.getLongitude()).replace(',', '.'));

                AppNavigator.openUrlInBrowser(path, (BaseMtripActivity) getActivity());
            } catch (Exception e) {
                AppUtils.logException(e,false);
            }

        }

        // Directions from the current accommodation to the "end_location_id" place. No network
        // check is made here, and nothing opens when the end place is not found.
        if (requestCode == 100) {

            dismiss();

            try {
                Integer endPlaceIdMtrip = getArguments().getInt("end_location_id", -1);

                Poi endPlace = Poi.findPoi(endPlaceIdMtrip, getDaoService());
                org.mapsforge.a.a.a_2 accommodation = Poi.findCurrentAccommodation(getDaoService());

                if (endPlace != null) {
                    String path = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                            String.valueOf(accommodation.getLatitude()).replace(',', '.'),
                            String.valueOf(accommodation.getLongitude()).replace(',', '.'),

                            String.valueOf(endPlace.getLatitude()).replace(',', '.'),
                            String.valueOf(endPlace.getLongitude()).replace(',', '.'));

                    AppNavigator.openUrlInBrowser(path, (BaseMtripActivity) getActivity());
                }
                return;
            } catch (Exception e) {
                AppUtils.logException(e,false);
                return;
            }

        }

    }

    /**
     * Accepted and dismissed results need no handling here; only onResult2 acts on results.
     */
    @Override
    public final void onAccepted(int requestCode, String input, Object extra) {

    }

    /**
     * Clears the view and location references so the fragment does not keep them after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        currentLocationButton = null;
        currentLocation = null;
        yourAccoButton = null;
        yourAccommodationRow = null;
        locateOnMapView = null;
    }

    @Override
    public final void onDismissed(int requestCode) {

    }

    /**
     * Ignored when the activity is gone or when MapUtils.sameLocation finds the location
     * unchanged. Otherwise the location is stored, the ready flag is set, and the button is
     * enabled only for a non-null location. The button text is dark grey when isAtDestination with
     * false holds for the location, and light grey otherwise.
     */
    @Override
    public final void onLocationResult(int requestCode, int errorCode, Location location) {
        if (isActivityGone()) {
            return;
        }
        if (MapUtils.sameLocation(currentLocation, location)) {
            return;
        }
        currentLocation = location;
        markLocationReady();
        currentLocationButton.setEnabled(currentLocation != null);
        currentLocationButton
                .setTextColor(((BaseMtripActivity) getActivity()).isAtDestination(
                        currentLocation, getDaoService(), false) ? AppUtils.getColor(getActivity().getApplicationContext(),R.color.darkGreyColor)
                        : AppUtils.getColor(getActivity().getApplicationContext(),R.color.lightGreyColor));

    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.currentLocationBtn: {
                    // Falls back to the cached location when no result has arrived yet.
                    if (currentLocation == null) {
                        currentLocation = LocationCache.getInstance().getFreshLocation();
                    }

                    // The listener is told, and the dialog dismissed, only when checkLocation
                    // returns false and isAtDestination with true holds. Otherwise the click
                    // changes nothing and the dialog stays open.
                    if (!((BaseMtripActivity) getActivity()).checkLocation(currentLocation)

                            && ((BaseMtripActivity) getActivity()).isAtDestination(currentLocation,
                                    getDaoService(), true)) {

                        if (getParentFragment() instanceof StartingPointListener)
                            ((StartingPointListener) getParentFragment())
                                    .onCurrentLocationSet(currentLocation);
                        else if (getActivity() instanceof StartingPointListener)
                            ((StartingPointListener) getActivity()).onCurrentLocationSet(currentLocation);

                        dismiss();
                    }

                }
                    break;
                case R.id.locateOnMapTR:
                    if (getParentFragment() instanceof StartingPointListener)
                        ((StartingPointListener) getParentFragment()).onLocateOnMap();
                    else if (getActivity() instanceof StartingPointListener)
                        ((StartingPointListener) getActivity()).onLocateOnMap();
                    dismiss();
                    break;
                case R.id.yourAccoBtn:

                    // Disables the three options while the accommodation lookup runs in the
                    // background. It then calls onYourAccommodation and dismisses in finally, so
                    // the dialog closes even if the listener throws.
                    new AsyncTask<Void, Void, Location>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            if (locateOnMapView != null)
                                locateOnMapView.setEnabled(false);

                            if (yourAccommodationRow != null)
                                yourAccommodationRow.setEnabled(false);

                            if (yourAccoButton != null)
                                yourAccoButton.setEnabled(false);
                        };

                        @Override
                        protected void onPostExecute(Location result) {
                            super.onPostExecute(result);

                            try {
                                if (getParentFragment() instanceof StartingPointListener)
                                    ((StartingPointListener) getParentFragment()).onYourAccommodation();
                                else if (getActivity() instanceof StartingPointListener)
                                    ((StartingPointListener) getActivity()).onYourAccommodation();

                            } catch (Exception e) {
                                AppUtils.logException(e,false);

                            } finally {

                                if (locateOnMapView != null)
                                    locateOnMapView.setEnabled(false);

                                if (yourAccommodationRow != null)
                                    yourAccommodationRow.setEnabled(false);

                                if (yourAccoButton != null)
                                    yourAccoButton.setEnabled(false);

                                dismiss();
                            }

                        };

                        @Override
                        protected Location doInBackground(Void... params) {

                            try {
                                Poi poi = Poi.findCurrentAccommodation(getDaoService());
                                return poi.g();
                            } catch (Exception e) {
                                AppUtils.logException(e,false);
                            }

                            return null;
                        }
                    }.execute();

                    break;
            }

        } catch (Exception e) {
            // Any exception from a click handler is logged rather than passed up to the view
            // system.
            AppUtils.logException(e,false);
        }

    }

    /**
     * Returns true, unlike the category and date dialogs, because this dialog acts on
     * onLocationResult.
     */
    @Override
    public final boolean isReceiverEnabled() {

        return true;
    }

}
