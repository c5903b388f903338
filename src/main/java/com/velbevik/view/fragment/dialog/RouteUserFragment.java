/*
 * Shows a dialog that lets the user pick where a route to the end POI in its arguments starts: the
 * current GPS fix, a point on the map, a previous location or the current accommodation.
 * onViewCreated adds the transport-mode and GPS-waiting child fragments, wires the buttons and
 * starts location requests, and onActivityCreated then loads the accommodation flag and the
 * previous-row label in the background. onLocationResult stores each new fix in the shared
 * location field, which both the button click paths and LocationClickHandler read. Each departure
 * choice checks the points against the bounding box from getRouter before opening the in-app map.
 * If a check fails, an alert offers an external maps link, and onAccepted builds that link from
 * the alert's request code.
 */
package com.velbevik.view.fragment.dialog;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.navigation.AirportNavigator;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.CityAreaModel;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.MapUtils;
import com.velbevik.types.LocationSource;
import com.velbevik.types.NavigationMode;
import com.velbevik.types.ViewMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.DefaultWaitingGPSFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.transport.TransportModeFragment;

import org.mapsforge.a.a.a_2;

public class RouteUserFragment extends LocationFragment implements View.OnClickListener, DialogResultHelper.ResultListener, TransportModeFragment.TransportModeCallback {
	
	boolean locationChanged = false;
	/**
	 * Latest fix stored by onLocationResult. It is null for a new instance and after onDestroy,
	 * and a null value makes the current-location paths wait for a fix instead of routing.
	 */
	protected Location location;
	/**
	 * Package-private so that LocationClickHandler can disable and re-enable this button from
	 * canClick.
	 */
	OnClickWhenDisableButton currentLocationButton;
	/**
	 * Also package-private because LocationClickHandler calls startWaiting on it when no fix
	 * exists yet.
	 */
	WaitingGPSFragment gpsFragment;
	protected View previousPoiButton;
	/**
	 * Bounding box cached by getRouter and cleared in onDestroy; once built it is reused for every
	 * later check.
	 */
	protected BoundingBox router;
	/**
	 * Blocks overlapping route starts: it is set before the background validity check and cleared
	 * in that task's onPostExecute, and both startRouteFromLocation and the current-location click
	 * return early while it is set.
	 */
	private boolean routeInProgress = false;

	public static void open(FragmentManager fm, Bundle bundle) {
		
		// Closes a dialog already shown under this class name, so that the new one shown with the
		// same tag below does not stack on top of it.
		DialogResultHelper.dismissByTag(fm, RouteUserFragment.class.getName());

		RouteUserFragment dial = new RouteUserFragment();
		dial.setArguments(bundle);

		dial.show(fm, RouteUserFragment.class.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_route_user_activity, container, false);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
			
		FragmentManager childFragmentManager = getChildFragmentManager();
		// Child fragments are looked up by tag first, so a view re-created from saved state reuses
		// them instead of adding a second copy to the same container.
		Fragment fragment = childFragmentManager.findFragmentByTag("route_mode_container");
		if (fragment == null) {
			fragment = new TransportModeFragment();
			childFragmentManager.beginTransaction().add(R.id.routeModeContainer, fragment, "route_mode_container").commit();
		}
		
		if (gpsFragment == null) {
			gpsFragment = (WaitingGPSFragment) childFragmentManager.findFragmentByTag("gps_container");
			if (gpsFragment == null) {
				gpsFragment = new DefaultWaitingGPSFragment();
				childFragmentManager.beginTransaction().add(R.id.gpsContainer, gpsFragment, "gps_container").commit();
			}
		}
		
		currentLocationButton = (OnClickWhenDisableButton) view.findViewById(R.id.currentLocationBtn);
		
		startLocationService(3992, false);
		
		Bundle args = getArguments();
		
		GuideCache appSettings = GuideCache.get(getActivity().getApplicationContext());
		
		int previousId = args.getInt("previous_location_id", -1);
		
		boolean displayPreviousButton = args.getBoolean("show_previous_btn", false);
		// The previous button is enabled only when its row is shown and previous_location_id is
		// positive; for example, show_previous_btn true with the id missing (-1) shows the row but
		// with the button disabled.
		boolean enablePrevious = displayPreviousButton && previousId > 0;
		
		if (!appSettings.metroEnabled) {
			View routeInfoTR = view.findViewById(R.id.transPortInfoRow);
			routeInfoTR.setVisibility(View.GONE);
		}
		
		// ===== departure from button
		currentLocationButton.setOnClickListener(this);
		
		// The button starts enabled only when GPS is on and a fix is already held; otherwise it
		// stays disabled until onLocationResult receives a non-null fix.
		if (AppUtils.isGpsEnabled(getActivity().getApplicationContext()) && location!=null) {
			currentLocationButton.setEnabled(true);
		} else {
			currentLocationButton.setEnabled(false);
		}
		
		// LocationClickHandler.canClick first disables the button, then checks the permission
		// result, the presence of a fix and checkLocation, and re-enables the button only when all
		// of them pass.
		currentLocationButton.setOnClickWhenEnabledListener(new LocationClickHandler(this));
		
		// ===== map & previous
		View mapBtn = view.findViewById(R.id.locateOnMapTR);
		mapBtn.setOnClickListener(this);
		
		previousPoiButton = view.findViewById(R.id.previousPoiBtn);
		previousPoiButton.setEnabled(enablePrevious);
		View previousTR = view.findViewById(R.id.previousTR);
		previousTR.setVisibility(displayPreviousButton
				? View.VISIBLE 
				: View.GONE);
		View sepRow = view.findViewById(R.id.tableRow5Sep);
		sepRow.setVisibility(displayPreviousButton
				? View.VISIBLE 
				: View.GONE);

		previousPoiButton.setOnClickListener(this);
		
		// ===== your accommodation
		view.findViewById(R.id.yourAccoBtn).setOnClickListener(this);

		View yourAccoTR = view.findViewById(R.id.yourAccommodationTR);
		// Hidden at first; the background load in onActivityCreated shows this row only when its
		// flag comes back true.
		yourAccoTR.setVisibility(View.GONE);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// now async-load any other info
		new AsyncTask<Void, Void, Object[]>() {
			
			@Override
			protected Object[] doInBackground(Void... params) {
				return loadPreviousInfo();
			}
			
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(Object[] arr) {
				
				super.onPostExecute(arr);
				
				// loadPreviousInfo returns a two-element array on every path: index 0 is the
				// accommodation flag and index 1 is the label text.
				if (isActivityGone() || null == arr || arr.length != 2) {
					return;
				}
				
				View view = getView();
				if (null != view) {
					// The Boolean is turned into text and parsed back, which gives the same true
					// or false value.
					Boolean displayAcco = Boolean.valueOf(arr[0].toString());
					
					view.findViewById(R.id.yourAccoBtn).setEnabled(displayAcco);
					View yourAccoTR = view.findViewById(R.id.yourAccommodationTR);
					yourAccoTR.setVisibility(displayAcco ? View.VISIBLE : View.GONE);
					
					IconTextView uiPreferencesBtn = (IconTextView)view.findViewById(R.id.previousITV);
					// The label text is set with the subjects font from FontProvider, so the text
					// is drawn in that font.
					uiPreferencesBtn.setText(arr[1].toString());
					uiPreferencesBtn.setTypeface(FontProvider.getMtripSubjectsFont(getActivity().getApplicationContext()));
				}
				
				
			}
			
			/**
			 * @return an array of objects as follows
			 * index 0 = Boolean - indicating if 'display acco' button
			 * index 1 = String - previous destination
			 */
			private Object[] loadPreviousInfo() {
				
				// This empty label is returned when the previous row is disabled, and also when an
				// exception is thrown before the subject lookup completes.
				String previousDests = "";
				try {
					Bundle args = getArguments();
					int previousId = args.getInt("previous_location_id", -1);
					boolean loadPrevious = args.getBoolean("show_previous_btn", false);
					boolean enablePrevious = loadPrevious && previousId > 0;
					
					if (enablePrevious) {

						// The label comes from the icon of the CityAreaModel found by
						// KY_CURRENT_SUBJECT, not from previous_location_id.
						int currentSubjectId = args.getInt("KY_CURRENT_SUBJECT", -1);
						CityAreaModel subject = CityAreaModel.findById(getDaoService(), currentSubjectId);
						previousDests = subject.icon;
					}
					
					boolean enableYourAccoBtn = false;
					// This check comes before getActivity() is used for GuideCache, and in that
					// case it returns false with whatever label was already computed.
					if (isActivityGone()) {
						
						return new Object[] {Boolean.FALSE, previousDests};
					}
					GuideCache appSettings = GuideCache.get(getActivity().getApplicationContext());
					if (appSettings.startingPointEnabled) {
						// determine if we display the 'your accommodation' button
						if (args.getBoolean("show_acco_btn", false)) {
							
							Poi accoStats = Poi.findCurrentAccommodation(getDaoService());
							int endLocationId = args.getInt("end_location_id", -1);
							// The accommodation button needs startingPointEnabled, show_acco_btn,
							// a found accommodation whose i() is true, and a poiId different from
							// end_location_id, so a destination cannot serve as its own start.
							enableYourAccoBtn = null != accoStats
									&& accoStats.i()
									&& accoStats.poiId != endLocationId;
						}
					}

					return new Object[]{enableYourAccoBtn, previousDests};
				} catch (Exception e) {
										
					// On any exception the flag falls back to FALSE while keeping the label
					// computed so far.
					AppUtils.logException(e, false);
				}
				
				return new Object[] {Boolean.FALSE, previousDests};
			}
		}.execute();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops the cached box, the views, the fix and the child fragment reference when the
		// fragment is destroyed.
		router = null;
		currentLocationButton = null;
		location = null;
		previousPoiButton = null;
		gpsFragment = null;
	}

	@Override
	public final void onLocationResult(int source, int requestCode, Location newLocation) {

		if (isActivityGone()) {

			return;
		}

		// A fix that MapUtils.sameLocation reports as equal to the stored one ends processing
		// here, before the button state, colour or route start are touched.
		if (MapUtils.sameLocation(location, newLocation)) {

			return;
		}
		location = newLocation;

		markLocationChanged();
		// Any non-null fix re-enables the button, undoing the disable done by
		// LocationClickHandler.canClick.
		currentLocationButton.setEnabled(location != null);

		// For fixes that do not answer a button request, a background isAtDestination check
		// recolours the button: dark grey when it returns true, light grey when it returns false,
		// and no change when it throws (null result).
		if (requestCode != R.id.currentLocationBtn) {
			new AsyncTask() {

				@Override
				protected final Object doInBackground(Object[] params) {

					return checkAtDestination();
				}

				@Override
				protected final void onPostExecute(Object result) {

					Boolean atDest = (Boolean) result;
					super.onPostExecute(atDest);

					if (null != atDest && !isActivityGone()) {

						currentLocationButton
								.setTextColor(atDest
										? AppUtils.getColor(
												getActivity()
														.getApplicationContext(),
												R.color.darkGreyColor)
										: AppUtils.getColor(
												getActivity()
														.getApplicationContext(),
														R.color.lightGreyColor));
					}
				}

				private Boolean checkAtDestination() {

					try {

						return ((BaseMtripActivity) getActivity()).isAtDestination(location,
								getDaoService(), false);
					} catch (Exception e) {

						AppUtils.logException(e, false);
					}

					return null;
				}
			}.execute();

		}

		// When requestCode is R.id.currentLocationBtn (the code the current-location click passes
		// when it has no fix), the route starts as soon as the fix arrives.
		if (requestCode == R.id.currentLocationBtn) {

			startRouteFromLocation(location);
		}
	}

	/**
	 * Applies the checks in order. It returns if a route is already in progress, and it sets
	 * GPS_MODE off and returns when checkLocation is true or when isAtDestination is false. Only
	 * after those does it test in the background whether the end POI lies inside getRouter's box.
	 */
	private void startRouteFromLocation(final Location loc) {
		if (routeInProgress) {
			return;
		}

		int endLocationId = getArguments().getInt("end_location_id", -1);
		if (((BaseMtripActivity)getActivity()).checkLocation(loc)) {
			AppSettings.getInstance(getActivity().getApplicationContext()).setInt("GPS_MODE", WaitingGPSFragment.MODE_OFF);
			return;
		}

		if (!((BaseMtripActivity)getActivity()).isAtDestination(loc, getDaoService(), true)) {
			
			AppSettings.getInstance(getActivity().getApplicationContext()).setInt("GPS_MODE", WaitingGPSFragment.MODE_OFF);
			
			
			
			return;
		}

		// Set only after both synchronous checks pass, so a failed check leaves the button usable
		// for another try.
		routeInProgress = true;
		new AsyncTask(){

			@Override
			protected final Object doInBackground(Object[] params) {

				return computeRouteValid();
			}

			@Override
			protected final void onPostExecute(Object result) {

				// computeRouteValid returns a non-null Boolean on every path, because it falls
				// back to FALSE on an exception.
				Boolean valid = (Boolean) result;
				super.onPostExecute(valid);

				if (isActivityGone() || valid == null) {

					return;
				}

				// enable click for the button
				routeInProgress = false;

				if(valid){
					dismiss();
					// A valid route dismisses this dialog and opens the map in ROUTAGE mode from
					// the given fix to endLocationId.
					AppNavigator.openMapWithPoiSaved(endLocationId, new a_2(loc), NavigationMode.ROUTAGE, getActivity(), true);
					return;
				}
				
				// The request code is the message's string id, and onAccepted answers it with a
				// link from the cached fresh location to the end POI.
				AlertDialogFragment.showWithTitle(
						getChildFragmentManager(),
						getString(R.string.Cancel),
						getString(R.string.OK),
						getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
						getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
						R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries);
			}

			private Boolean computeRouteValid() {

				try {
					Poi endLocation = Poi.findPoi(endLocationId, getDaoService());
					BoundingBox router = getRouter();
					boolean routeValid = router.containsGeoPoint(endLocation);
					return routeValid;
				} catch (Exception e) {

					AppUtils.logException(e, false);
				}

				return Boolean.FALSE;
			}
		}.execute();
	}

	/**
	 * Builds the bounding box lazily and caches it. It is synchronized because it is called from
	 * the UI thread and from background tasks. It starts from the default box and, with cityFilter,
	 * in POI_DETAIL mode, when the end POI lies outside that box, switches to the box around that
	 * POI. On an exception the result may be null or the default box.
	 */
	public final synchronized BoundingBox getRouter() {
		
		try {
			if (router == null) {
				ViewMode mode = ViewMode.valueOf(getArguments().getString(
						"MODE_KEY"));
				int endLocationId = getArguments().getInt("end_location_id", -1);
				GuideCache appSettings = GuideCache.get(getActivity().getApplicationContext());
				router = BoundingBox.current(getDaoService());
				if (appSettings.cityFilter
						&& mode == ViewMode.POI_DETAIL && endLocationId > 0) {
					
					// lookup the location
					Poi loc = Poi.findPoi(endLocationId, getDaoService());
					if (!router.containsPoint(loc.getLatitude(), loc.getLongitude())) {
						router = BoundingBox.fromLocation(loc, getDaoService());
					}
				}
			}
		} catch (Exception e) {
						
			AppUtils.logException(e, false);
		}
		
		return router;
	}
	
	@Override
	public final boolean isReceiverEnabled() {
		// Always returns true.
		return true;
	}
	
	private synchronized void markLocationChanged() {
		locationChanged = true;
	}

	@Override
	public final void onDismissed(int resId) {
	}
	
	@Override
	public final void onAccepted(final int reqId, String selection, Object userInfo) {
				
		// Only three request codes are handled: the outside-boundaries string id (current-location
		// and TRIP locate-on-map paths), 1001 (previous-POI path) and 100 (accommodation path).
		// Any other code is ignored.
		if (reqId != R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries
				&& reqId != 1001 && reqId != 100) {
			return;
		}

		// Let's show the user the two locations on Google Maps
		
		
		if (((BaseMtripActivity)getActivity()).ensureNetwork(R.string.You_are_not_connected_to_the_Internet)) {
			new AsyncTask() {

				@Override
				protected final Object doInBackground(Object[] params) {
					try {

						if (reqId == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries) {

							// Uses LocationCache's fresh location rather than the location field,
							// and a null value yields no link.
							Location loc = LocationCache.getInstance()
									.getFreshLocation();
							if (null == loc) {
								return null;
							}
							Bundle args = getArguments();
							Poi poi = Poi
									.findPoi(args.getInt(
											"end_location_id", -1),
											getDaoService());
							if (null != poi) {
								// saddr holds the origin and daddr the destination, each as
								// latitude,longitude; for example, origin 48.85, 2.35 and end POI
								// 48.86, 2.29 give saddr=48.85,2.35&daddr=48.86,2.29.
								return String
										.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
												String.valueOf(loc.getLatitude()).replace(',','.'),
												String.valueOf(loc.getLongitude()).replace(',','.'),
												String.valueOf(poi.getLatitude()).replace(',','.'),
												String.valueOf(poi.getLongitude()).replace(',','.'));
							}
						} else if (reqId == 1001) {

							Bundle args = getArguments();
							Poi fromLoc = Poi
									.findPoi(args.getInt(
											"previous_location_id", -1),
											getDaoService());
							Poi poi = Poi
									.findPoi(args.getInt(
											"end_location_id", -1),
											getDaoService());
							if (null != fromLoc && null != poi) {
								return String
										.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
												String.valueOf(fromLoc.getLatitude()).replace(',','.'),
												String.valueOf(fromLoc.getLongitude()).replace(',','.'),
												String.valueOf(poi.getLatitude()).replace(',','.'),
												String.valueOf(poi.getLongitude()).replace(',','.'));
							}
						} else if (reqId == 100) {
							
							Bundle args = getArguments();
							Poi poi = Poi
									.findPoi(args.getInt(
											"end_location_id", -1),
											getDaoService());
							a_2 geoLoc = Poi.findCurrentAccommodation(getDaoService());
							if (null != poi && null != geoLoc) {
								return String
										.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
												String.valueOf(geoLoc.getLatitude()).replace(',','.'),
												String.valueOf(geoLoc.getLongitude()).replace(',','.'),
												String.valueOf(poi.getLatitude()).replace(',','.'),
												String.valueOf(poi.getLongitude()).replace(',','.'));
							}
						}
					} catch (Exception e) {
						
						AppUtils.logException(e, false);
					}

					return null;
				}

				@Override
				protected final void onPostExecute(Object result) {

					String url = (String) result;
					super.onPostExecute(url);
					// A null or empty link (a missing location or POI, or an exception) leaves the
					// dialog open and opens nothing.
					if (isActivityGone() || CommonUtils.isEmpty(url)) {
						return;
					}
					dismiss();
					AppNavigator.openUrlInBrowser(url, (BaseMtripActivity)getActivity());
				}
			}.execute();
		}
	}

	@Override
	public final void onResult2(int reqCode, String result, Object userInfo) {

	}
	
	/**
	 * Only mode 4 acts: when the uber_api_key string is non-empty and the end POI is found, it
	 * passes the POI name, an empty string, that key and the encoded address to
	 * AirportNavigator.requestRide. Every other mode does nothing.
	 */
	@Override
	public final void onModeSelected(int mode) {
		switch (mode) {
			case 1: {
				break;
			}
			case 2: {
				break;
			}
			case 3: {
				break;
			}
			case 4:{
				String uberToken = getString(R.string.uber_api_key);
				if(CommonUtils.isEmpty(uberToken)){
					break;
				}
	
				Bundle args = getArguments();
				int endLocationId = args.getInt("end_location_id", -1);
				
				Poi endLoc = Poi.findPoi(endLocationId, getDaoService());
				if(endLoc != null){
					AirportNavigator.requestRide(
						endLoc.name, 
						"", 
						uberToken, 
						CommonUtils.encode(endLoc.address), 
						getActivity().getApplicationContext());
				}
				break;
			}
			default:{
				break;
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		try {
			
			switch (view.getId()) {
				case R.id.locateOnMapTR: {
					// MODE_KEY picks the behaviour: TRIP checks the box in the background,
					// POI_DETAIL opens the map at once, and any other mode does nothing.
					ViewMode previousMode = ViewMode.valueOf(getArguments()
							.getString("MODE_KEY"));
					switch (previousMode) {
						case TRIP: {
							new AsyncTask<Void, Void, Object[]>() {
								
								@Override
								protected Object[] doInBackground(Void... params) {
									
									return loadTripData();
								}
								
								@Override
								protected void onPostExecute(Object[] arr) {
									
									super.onPostExecute(arr);
									
									if (isActivityGone()) {
										return;
									}
									
									if (null != arr) {
										Poi endLocation = (Poi) arr[0];
										BoundingBox router = (BoundingBox) arr[1];
										
										// The map opens only when the load succeeded and the end
										// POI lies inside the box, zooming to maxZoom + 1. A null
										// array from an exception also falls through to the alert.
										if (router.containsPoint(endLocation.getLatitude(), endLocation.getLongitude())) {
										
											AppNavigator.openLocateOnMap(
													getParentFragment(), 
													getActivity(), 
													endLocation.getLatitude(), 
													endLocation.getLongitude(), 
													router.maxZoom + 1, 
													endLocation.poiId, 
													router.cityId,
													LocationSource.FOR_ROUTAGE_TRIP
											);
											
											dismiss();
										
											return;
										}
									}
									
									AlertDialogFragment.showWithTitle(getChildFragmentManager(),
											getString(R.string.Cancel),
											getString(R.string.OK),
											getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
											getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
											R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries);
								}

								private Object[] loadTripData() {
									
									try {
										Poi endLocation = Poi
												.findPoi(getArguments().getInt(
														"end_location_id",
														-1), getDaoService());
										
										BoundingBox router = getRouter();
										return new Object[]{endLocation, router};
									} catch (Exception e) {
										
										AppUtils.logException(e, false);
									}
									
									return null;
								}
							}.execute();

							break;
						}
						case POI_DETAIL: {

							int endLocationId = getArguments().getInt(
									"end_location_id", -1);

							Poi endLocation = Poi.findPoi(endLocationId, getDaoService());
							BoundingBox router = getRouter();
							// POI_DETAIL skips the boundary check, and a null router passes -1 for
							// both the zoom and the city id.
							AppNavigator.openLocateOnMap(
									getParentFragment(), 
									getActivity(), 
									endLocation.getLatitude(), 
									endLocation.getLongitude(), 
									null != router
											? router.maxZoom + 1 
											: -1, 
									endLocationId,
									null != router
											? router.cityId
											: -1, 
									LocationSource.FOR_ROUTAGE_POI_DETAIL
							);
							
							dismiss();
							break;
						}
						default:
							break;
					}
					
					break;
				}
				   // ====================
				case R.id.previousPoiBtn: {
					
					final int endLocationId = getArguments()
							.getInt("end_location_id", -1);
					final int fromLocationId = getArguments()
							.getInt("previous_location_id",
									-1);
					// A missing or non-positive previous id ends here without starting the task.
					if (fromLocationId <= 0) {
						break;
					}
					
					new AsyncTask() {
						
						@Override
						protected final Object doInBackground(Object[] result) {
							
							return checkPreviousRoute();
						}
						
						private Boolean checkPreviousRoute() {
							
							try {

								Poi fromLocation = Poi
										.findPoi(fromLocationId,
												getDaoService());
								Poi endLocation = Poi
										.findPoi(endLocationId,
												getDaoService());

								// Returns null when either POI is missing, and onPostExecute then
								// only re-enables the button and posts the message.
								if (fromLocation == null
										|| endLocation == null) {
									return null;
								}
								
								GuideCache appSettings = GuideCache.get(getActivity().getApplicationContext());
								// With cityFilter the route is valid only when both points resolve
								// to the same bounding box. Otherwise both points must lie inside
								// the current router.
								if (appSettings.cityFilter) {
									
									BoundingBox combinedRouter = BoundingBox
											.fromLocation(endLocation, getDaoService());
									BoundingBox fromRouter = BoundingBox
											.fromLocation(fromLocation, getDaoService());
									return fromRouter.equals(combinedRouter);
								} else {
									
									BoundingBox router = getRouter();
									return router.containsGeoPoint(new a_2(
											fromLocation.getLatitude(),
											fromLocation.getLongitude()))
											&& router.containsGeoPoint(new a_2(endLocation.getLatitude(), endLocation
													.getLongitude()));
								}
							} catch (Exception e) {
								
								AppUtils.logException(e, false);
							}
							
							return null;
						}
						
						@Override
						protected final void onPostExecute(
								Object result) {
							
							final Boolean valid = (Boolean) result;

							if (isActivityGone()) {
								return;
							}
							
							// enable the button again
							
							View b = previousPoiButton;
							if (null != b) {
								b.setEnabled(true);
							}

							((BaseMtripActivity) getActivity()).postMessage(95);

							if (null != valid) {
								
								if (valid) {
									AppNavigator.openMapWithIds(endLocationId, fromLocationId, NavigationMode.ROUTAGE, getActivity());
									dismiss();
								} else {

									AlertDialogFragment.showWithTitle(
											getChildFragmentManager(),
											getString(R.string.Cancel),
											getString(R.string.OK),
											getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
											getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
											1001);
								}
							}
						}
						
						@Override
						protected final void onPreExecute() {
							
							View b = previousPoiButton;
							if (null != b) {
								b.setEnabled(false);
							}

							((BaseMtripActivity) getActivity()).sendEmptyMessage(95);
						}
					}.execute();

					break;
				}
				
				case R.id.currentLocationBtn: {

					// Taps are ignored while a route check started from startRouteFromLocation is
					// still running.
					if (routeInProgress) {
						return;
					}

					BaseMtripActivity act = (BaseMtripActivity) getActivity();
					act.getPrefs().setBoolean(LocationService.legacyTag, true);

					// Without a fix, a new location request is made with this button's id as
					// requestCode, and onLocationResult starts the route when the fix arrives.
					if (location == null) {

						// launch the gps request again
						LocationService.requestLocation((BaseMtripActivity) getActivity(), true, R.id.currentLocationBtn);
						return;
					}

					// GPS_MODE is set to follow before the checks, and startRouteFromLocation
					// resets it to off if checkLocation or isAtDestination rejects the fix.
					AppSettings
							.getInstance(getActivity()
									.getApplicationContext())
							.setInt("GPS_MODE", WaitingGPSFragment.MODE_FOLLOW);
			
					startRouteFromLocation(location);
					
					break;
				}
					
				
				// ==========
					case R.id.yourAccoBtn: {
						// The accommodation path runs on the calling thread. If either lookup
						// returns null, the call below throws, the outer catch logs it, and the
						// dialog stays open.
						Poi departLoc = Poi.findCurrentAccommodation(getDaoService());
	
						int endLocationId = getArguments().getInt("end_location_id", -1);
						Poi endLocation = Poi.findPoi(endLocationId, getDaoService());
	
						BoundingBox router = getRouter();
						if (router.containsGeoPoint(new a_2(departLoc.getLatitude(), departLoc
								.getLongitude()))
								&& router.containsGeoPoint(new a_2(endLocation.getLatitude(), endLocation
										.getLongitude()))) {
	
							dismiss();
							AppNavigator.openMapWithIds(endLocationId, departLoc.poiId, NavigationMode.ROUTAGE, getActivity());
						} else {
	
							AlertDialogFragment.showWithTitle(
									getChildFragmentManager(),
									getString(R.string.Cancel),
									getString(R.string.OK),
									getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
									getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
									100);
						}
					break;
				}
				// ======================
	
				default:
					break;
			}
		} catch (Exception e) {
			
			// Any exception from a click branch is logged here and not rethrown, so the dialog
			// stays as it was.
			AppUtils.logException(e, false);
		}
	}
}
