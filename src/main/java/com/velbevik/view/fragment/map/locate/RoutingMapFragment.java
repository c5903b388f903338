/*
 * Shows a computed route on a map and lets the user page through its turn-by-turn instructions.
 * isReadyToLoad copies the start, end and mode from AppSettings into fields, and KGS/KGE arguments
 * can override both ends. finishMapSetup then resolves the endpoints in the background and, in
 * ROUTAGE mode, starts a RouteComputeTask. That task runs a RouteCalculator, draws the route
 * overlay, and restarts loader 0 with the route id, so onLoadFinished can fill the direction
 * banner from TripDatabase. The selected banner page is saved through
 * AppSettings.setCurrentDirection, with -1 meaning none, and onRoutingResult tears the route
 * display down and stores exploration mode again.
 */
package com.velbevik.view.fragment.map.locate;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.AppNavigator;
import com.velbevik.dao.TripDatabase;
import com.velbevik.gps.LocationCache;
import com.velbevik.map.MapController;
import com.velbevik.model.Poi;
import com.velbevik.model.StreetQueries;
import com.velbevik.navigation.RouteCalculator;
import com.velbevik.navigation.RouteInstruction;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.mapview.AccommodationMapView;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.tools.GuideCache;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.dialog.AlertDialogFragment;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.transport.TransportMapFragment;
import com.velbevik.view.fragment.transport.TransportModeFragment;

import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the loader callback for route instructions, the balloon event handler for the map view,
 * and the receiver of transport-mode choices through onModeSelected.
 */
public final class RoutingMapFragment extends MapViewFragment implements LoaderManager.LoaderCallbacks<ArrayList<RouteInstruction>>, PoiMapView.BalloonEventHandler, TransportModeFragment.TransportModeCallback {
    private TextView destinationText;
    /**
     * Start coordinates read from AppSettings. A value of -500.0 in either one marks them as unset
     * in getRouteDestination.
     */
    private double latitude;
    private LinearLayout bottomBanner;
    private BannerGallery directionBanner;
    private TripDatabase routeDao;
    private View destinationInfo;
    private View routeModeContainer;
    /**
     * Taken from the stored map mode, forced to ROUTAGE when a KGE argument is present, and set to
     * null in onDestroy.
     */
    private NavigationMode mode;
    /**
     * Shared by every RouteComputeTask. computeRoute creates it only when it is null, the task's
     * finally block and onDestroy dispose and clear it, and onRoutingResult cancels it.
     */
    private RouteCalculator routeComputation;
    private TextView estimatedTimeText;
    /**
     * Street entry whose nodes are drawn in STREETS mode; -1 means no street is drawn.
     */
    private int streetViewIndex;
    /**
     * Holds the stored end-POI id, while destinationIndex holds the stored start-POI id.
     * getRouteDestination needs both to differ from -1 before it falls back to the POI.
     */
    private int startIndex;
    /**
     * Passed to RouteCalculator.calculate. It is set to true only while metroEnabled is on.
     */
    private boolean publicTransportMode;
    /**
     * Page to restore in the banner. onLoadFinished reads it from settings and resets it to -1
     * after every load.
     */
    private int bannerPosition;
    private double longitude;
    private int destinationIndex;
    /** The route back to the ship (MapShipRoutingFragment's KGS and KGE): the located start and the ship's stop. */
    private org.mapsforge.a.a.a_2 shipRouteStart;
    /**
     * POI built from the KGE coordinates and named with the Cruise string. While it is set,
     * getRouteOrigin returns it and ignores the settings.
     */
    private Poi shipStop;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Saving the index lets a later onLoadFinished reopen the same page.
			AppSettings.setCurrentDirection(position, getActivity().getApplicationContext());
			DirectionsBannerAdapter dba = (DirectionsBannerAdapter) directionBanner.getAdapter();
			RouteInstruction rit = dba.getDirectionAt(position);
			if (rit != null) {
				// The Location has an empty provider and only carries the coordinates to
				// updateRouteLocation.
				Location location = new Location("");
				location.setLatitude(rit.position.getLatitude());
				location.setLongitude(rit.position.getLongitude());
				getRoutingView().updateRouteLocation(location);
				ArrayList<org.mapsforge.a.a.a_2> pathPoint = new ArrayList<org.mapsforge.a.a.a_2>();
				// Page 0 fits the route start from getRouteDestination together with the first
				// instruction. Any later page fits its instruction together with the previous one,
				// so page 3 spans instructions 3 and 2.
				if (position == 0) {
					pathPoint.add(getRouteDestination());
					pathPoint.add(rit.position);
				}else if (position > 0){
					int previous = position - 1;
					if (previous >= 0) {
						pathPoint.add(rit.position);
						pathPoint.add(dba.getDirectionAt(previous).position);
					}
				}
				// Only element 0 of the computed bounds is used, cast to byte as the zoom level.
				// The map centre is left to updateRouteLocation above.
				double[] bounds = MapUtils.computeBounds(pathPoint, getRoutingView());
				getRoutingView().getMapViewPosition().setZoomLevel((byte) bounds[0]);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
		@Override
		public void onPageScrollStateChanged(int state) {}
	};

	@Override
    public void onLoadFinished(Loader<ArrayList<RouteInstruction>> loader, ArrayList<RouteInstruction> data) {
        // A null or empty result clears the banner, so no stale instructions stay on screen.
        if(isActivityUnavailable()){return;}
        if (data==null || data.isEmpty()){
            directionBanner.setAdapter(null);
        }else{
            directionBanner.setAdapter(new DirectionsBannerAdapter(data));
            // With a stored value of 2 and five instructions, page 2 is selected and the map moves
            // to its position. A stored value of -1, or of 5 with five instructions, leaves the
            // default page.
            bannerPosition = AppSettings.getCurrentDirection(getActivity().getApplicationContext());
            if(data!=null){
                if(bannerPosition >= 0 && directionBanner.getAdapter()!= null && directionBanner.getAdapter().getCount() > bannerPosition ){
                    directionBanner.setCurrentItem(bannerPosition);
                    RouteInstruction routeInstruction = data.get(bannerPosition);
                    if(routeInstruction!=null){
                    	org.mapsforge.a.a.a_2 gp = routeInstruction.position;
                    	if(gp!=null){
                    		getRoutingView().updateRouteLocation(gp.g());
                    		getRoutingView().refreshMap();
                    	}
                    }
                }
            }
        }
        // Cleared after every load, whether or not a page was restored.
        bannerPosition = -1;
    }




    @Override
    public void onModeSelected(int mode) {
        // The mode codes are 1 for standard routing, 2 for public transport (both recompute from
        // the first direction) and 3, which only clears the public-transport flag. Other codes are
        // ignored. When metroEnabled is off, public transport is always off.
        if(GuideCache.get(getActivity().getApplicationContext()).metroEnabled){
            switch(mode){
                case 1:
                    publicTransportMode = false;
                    bannerPosition = 0;
                    // Storing -1 means the banner built after this recomputation does not restore
                    // an old page.
                    AppSettings.setCurrentDirection(-1, getActivity().getApplicationContext());
                    startRouteComputation();
                    break;
                case 2:
                    publicTransportMode = true;
                    bannerPosition = 0;
                    AppSettings.setCurrentDirection(-1, getActivity().getApplicationContext());
                    startRouteComputation();
                    break;
                case 3:
                    publicTransportMode = false;
                    break;
            }
        }else{
            publicTransportMode = false;
        }
    }



    /**
     * Each call starts a new task. Because all tasks share routeComputation, a task started while
     * another is running reuses the existing calculator.
     */
    public void startRouteComputation() {
        new RouteComputeTask().execute();
    }

    @Override
    public void onItemTapped(AirportPoint airportPoint) {
        // Opens the POI dialog pager for the tapped point's poiId and subjectId in this fragment's
        // child fragment manager.
        PoiDialogFragment.showPoiWithPager(getChildFragmentManager(), 11000, airportPoint.poiId, airportPoint.subjectId, false, 0);
    }

    @Override
    public void onBalloonItemTapped(org.mapsforge.android.maps.c.f loc,final AirportPoint airportPoint,ItemOverlay itemOverlay) {
        // Taps that arrive before the map presenter exists are ignored. A tap adds the item's
        // overlay to the path, and a long press clears all overlays.
        MapController mapController = mapPresenter;
    	if(mapController==null){return;}
        getRoutingView().addPathOverlayItem(itemOverlay);
    }

    @Override
    public void onBalloonItemLongPressed(AirportPoint airportPoint) {
        MapController mapController = mapPresenter;
    	if(mapController==null){return;}
        getRoutingView().clearOverlays();
    }

    @Override
    public void onOrientationChanged(float orientation) {
        // The orientation is rounded to the nearest int before it reaches the map view.
        getRoutingView().setNorthOrientation(Math.round(orientation));
    }

    @Override
    public boolean isSuspended() {
        // Stays suspended until the presenter exists and the view has a last known location.
        MapController mapController = mapPresenter;
        return (mapController==null || getRoutingView().getLastLocation()==null);
    }

    @Override
    public void setRotation(float rotation) {
        getRoutingView().setNorthOrientation(Math.round(rotation));
    }

    @Override
    protected void bindMapViews(View view) {
        // The child fragment is added only when its tag is missing, so recreating the view does
        // not stack copies.
        FragmentManager fm = getChildFragmentManager();
        if(fm.findFragmentByTag("route_mode_container")==null){
            TransportMapFragment routeFragment = new TransportMapFragment();
            fm.beginTransaction().add(R.id.routeModeContainer, routeFragment, "route_mode_container").commit();
        }


        // Both zoom buttons are hidden here, although onMapCreated still hands them to the map
        // view.
        view.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        view.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);

        bottomBanner = (LinearLayout) view.findViewById(R.id.bottomBannerLL);
        // The banner and the destination info stay hidden until finishMapSetup resolves a ROUTAGE
        // destination.
        bottomBanner.setVisibility(View.GONE);
        destinationInfo =  view.findViewById(R.id.destinationInfoLL);
        destinationInfo.setVisibility(View.INVISIBLE);
        directionBanner =    (BannerGallery)view.findViewById(R.id.directionBannerGallery1);
        estimatedTimeText =   (TextView)view.findViewById(R.id.estimatedTime);
        destinationText =  (TextView)view.findViewById(R.id.destinationFinalTV);

        directionBanner.setPageChangeListener(pageChangeListener);

        view.findViewById(R.id.cancelIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel icon tears down the whole route through onRoutingResult.
                onRoutingResult();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if(view==null){return;}
        routeModeContainer =view.findViewById(R.id.routeModeContainer);
        if(routeModeContainer!=null){
            routeModeContainer.setVisibility(View.GONE);
        }
        // The route-mode chooser is shown only when metroEnabled is on.
        routeModeContainer.setVisibility(GuideCache.get(getActivity().getApplicationContext()).metroEnabled ?  View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isReadyToLoad() {
        Context ctx = getActivity().getApplicationContext();
        GuideCache uis = GuideCache.get(getActivity().getApplicationContext());
        startIndex = AppSettings.getEndPoiId(ctx);
        destinationIndex = AppSettings.getStartPoiId(ctx);
        latitude = AppSettings.getStartLat(ctx);
        longitude = AppSettings.getStartLon(ctx);
        mode= NavigationMode.fromCode(AppSettings.getMapMode2(ctx,NavigationMode.EXPLORATION.code));
        if(uis.metroEnabled){
            publicTransportMode = AppSettings.isSecondBtnChecked(ctx);
        }else{
            publicTransportMode = false;
        }
        streetViewIndex = AppSettings.getStreetUserEntry(ctx);
        Bundle args = getArguments();
        // A KGE argument switches to ROUTAGE and replaces both ends. KGS becomes the start
        // returned by getRouteDestination, and KGE becomes shipStop, which getRouteOrigin returns.
        if (args != null && args.getString("KGE") != null) {
            mode = NavigationMode.ROUTAGE;
            shipRouteStart = new org.mapsforge.a.a.a_2(args.getString("KGS"));
            org.mapsforge.a.a.a_2 end = new org.mapsforge.a.a.a_2(args.getString("KGE"));
            shipStop = new Poi();
            shipStop.setLatitude(end.getLatitude());
            shipStop.setLongitude(end.getLongitude());
            shipStop.name = getString(R.string.Cruise);
        }
        routeDao = new TripDatabase(getActivity().getApplicationContext());
        return true;
    }

    @Override
    protected void onMapPrepared() {
        // Reloads tiles, marks the current accommodation and, in STREETS mode, draws the chosen
        // street. Any exception is logged and swallowed, so setup goes on.
        super.onMapPrepared();
        MapController mc = mapPresenter;
        if(mc==null){return;}
        try {
            getRoutingView().reloadMapTiles();
            getRoutingView().setAccomodation(Poi.findCurrentAccommodation(getDatabase()));
            switch(mode){
                case STREETS:
                    if(streetViewIndex!=-1){
                        getRoutingView().setStreeViewPath(StreetQueries.loadStreetNodes(streetViewIndex, getDatabase()));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {AppUtils.logException(e,false);}
    }


    @Override
    protected void onMapCreated() {
        ((LinearLayout)getView().findViewById(R.id.mapContentView)).addView(getRoutingView());
        getRoutingView().setBaloonEvenHandler(this);
        getRoutingView().setZoomButtons(getView().findViewById(R.id.zoomPlusIB), getView().findViewById(R.id.zoomMinusIB));
    }


    @Override
    protected void prepareMap() {
        UiHelper.restoreMapPosition((PoiMapView) mapPresenter, getClass(), hasSavedLocation(), appSettings);
    }

    @Override
    protected void finishMapSetup() {
        // In this mode the map only centres on a fresh cached location. It returns before any item
        // display or route computation.
        if(mode == NavigationMode.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME){
            Location location = LocationCache.getInstance().getFreshLocation();
            if(location!=null){
                getRoutingView().getMapViewPosition().setCenterLatLong(location.getLatitude(), location.getLongitude());
            }
            return;
        }
        // A positive ID_POI_KEY_TO_CENTER extra centres the map on one item. If that item is
        // shown, setup stops there; otherwise it continues to the background task.
        int kp = getActivity().getIntent().getIntExtra("ID_POI_KEY_TO_CENTER", -1);
        if(kp>0){
            if(mode==NavigationMode.LOCATE_POI_TRIP_JOURNAL){
                Poi jkp = new Poi(getTripSession().getEntryById(kp), getDatabase());
                if(getRoutingView().showBitmapItem(jkp, getTripSession().loadThumbnail(jkp.name, getActivity().getApplicationContext()))){
                    return;
                }
            }else{
                if(getRoutingView().showSingleItem(Poi.loadPoi(kp, getDatabase()))==true){
                    return;
                }
            }
        }

        // Resolves the accommodation, the street path or the route endpoints off the UI thread.
        // The origin's name is returned and becomes the destination label.
        new AsyncTask<Integer, Integer, Object>() {
            @Override
            protected Object doInBackground(Integer... params) {
                return computeInBackground();
            }
            private Object computeInBackground() {
                try {
                    getRoutingView().setAccomodation(Poi.findCurrentAccommodation(getDatabase()));
                    switch(mode){
                        case STREETS:
                            if(streetViewIndex!=-1){
                                getRoutingView().setStreeViewPath(StreetQueries.loadStreetNodes(streetViewIndex, getDatabase()));
                            }
                            break;
                        case ROUTAGE:
                            Poi originPoi = getRouteOrigin();
                            org.mapsforge.a.a.a_2 dest = getRouteDestination();
                            Poi startIt =  Poi.loadPoi(destinationIndex, getDatabase());
                            // If either end is unresolved, null is returned, so onPostExecute
                            // shows nothing and no route is computed.
                            if(originPoi==null || dest==null){break;}
                            // The start item comes from destinationIndex, the stored start-POI id,
                            // and the end item is the origin POI.
                            getRoutingView().setStartAndEndItems(startIt, originPoi);
                            return originPoi.name;
                        default:
                            break;
                    }
                } catch (Exception e) {}
                return null;
            }

            @Override
            protected void onPostExecute(Object destination) {
                try {
                    if(isActivityUnavailable()) { return; }
                    // In ROUTAGE mode with a name, the banner is shown and routing starts. STREETS
                    // does nothing here, and every other mode clears route state through
                    // onRoutingResult.
                    switch(mode){
                        case STREETS:
                            break;
                        case ROUTAGE:
                            if(destination!=null){
                                destinationText.setText(destination.toString());
                                bottomBanner.setVisibility(View.VISIBLE);
                                destinationInfo.setVisibility(View.VISIBLE);
                                startRouteComputation();
                            }
                            break;
                        default:
                            onRoutingResult();
                            break;
                    }
                } catch (Exception e) {}
                super.onPostExecute(destination);
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops loader 0, the only loader this fragment starts, which holds the instructions.
        getLoaderManager().destroyLoader(0);
        mode = null;
        // Closes the TripDatabase opened in isReadyToLoad and drops the reference.
        if(routeDao!=null){
            routeDao.close2();
            routeDao = null;
        }

        if(directionBanner!=null){
            directionBanner.setAdapter(null);
            directionBanner = null;
        }
        if(bottomBanner!=null){
            bottomBanner.removeAllViews();
            bottomBanner = null;
        }
        destinationInfo = null;
        routeModeContainer = null;
        estimatedTimeText = null;
        if(routeComputation!=null){
            routeComputation.dispose();
            routeComputation = null;
        }
        pageChangeListener = null;
        mode = null;
    }


    @Override
    protected MapLoadTask createLoadTask(BoundingBox boundingBox,boolean showMessage) {
        return new MapLoadTask(boundingBox,false,showMessage){
			@Override
			protected Object doInBackground(Object[] params) {
				return null;
			}
        };
    }

    @Override
    public boolean isWithinBounds(int id) {
        // Shows the POI as a single item and then zooms to two levels below the maximum. The
        // return value tells whether the item could be shown.
        Poi l = Poi.loadPoi(id, getDatabase());
        if(getRoutingView().showSingleItem(l)){
            getRoutingView().getMapViewPosition().setZoomLevel((byte)(getRoutingView().getZoomLevelMax()-2));
            return true;
        }
        return false;
    }

    @Override
    public void onRoutingResult() {
        // Cancels any running calculation and hides all route UI. It then stores the EXPLORATION
        // code through setMapModeFor with slot 2, and direction -1, so reopening the screen does
        // not route again.
        if(routeComputation!=null){routeComputation.cancel();}
        bottomBanner.setVisibility(View.GONE);
        destinationInfo.setVisibility(View.INVISIBLE);
        if(routeModeContainer!=null){
            routeModeContainer.setVisibility(View.GONE);
        }
        getRoutingView().resetMapOverlays();
        directionBanner.setAdapter(null);
        AppSettings.setMapModeFor(2, NavigationMode.EXPLORATION.code, getActivity().getApplicationContext());
        AppSettings.setCurrentDirection(-1, getActivity().getApplicationContext());
    }

    /**
     * shipStop takes priority. Otherwise a POI is returned only in ROUTAGE mode when the end-POI
     * id is not -1 and either both start coordinates are set or the start-POI id is not -1. For
     * example, end 42 with lat -500.0 and start 7 gives POI 42, while start -1 gives null.
     */
    public Poi getRouteOrigin() {
        Context context = getActivity().getApplicationContext();
        int destinationId = AppSettings.getEndPoiId(context);
        int originId = AppSettings.getStartPoiId(context);
        double latitude =  AppSettings.getStartLat(context);
        double longitude = AppSettings.getStartLon(context);
        boolean routeWithoutStart = mode==NavigationMode.ROUTAGE;
        if(shipStop!=null){
            return shipStop;
        }
        if(routeWithoutStart && latitude!=-500.0 && longitude!=-500.0 && destinationId!=-1){
            return Poi.loadPoi(destinationId, getDatabase());
        }else if(routeWithoutStart && destinationId!=-1 && originId!=-1){
            return Poi.loadPoi(destinationId, getDatabase());
        }
        return null;
    }
    
    /**
     * shipRouteStart takes priority. In ROUTAGE mode with startIndex not -1, the stored
     * coordinates become a GeoPoint when both are set; otherwise the destinationIndex POI is used
     * if that id is not -1. Every other case returns null, and the values come from fields filled
     * in isReadyToLoad.
     */
    public org.mapsforge.a.a.a_2 getRouteDestination(){
    	org.mapsforge.a.a.a_2 destination = null;
    	boolean routeWithoutStart = mode==NavigationMode.ROUTAGE;
		double latitude = this.latitude;
		double longitude = this.longitude;
		if(shipRouteStart!=null){
		    return shipRouteStart;
		}
		if(routeWithoutStart && latitude!=-500.0 && longitude!=-500.0 && startIndex!=-1){
		    destination = new GeoPoint(latitude, longitude);
		}else if(routeWithoutStart && startIndex!=-1 && destinationIndex!=-1){
			destination = Poi.loadPoi(destinationIndex, getDatabase());
		}
		return destination;
    }


    @Override
    public Loader<ArrayList<RouteInstruction>> onCreateLoader(int id, final Bundle args) {
        return  new AsyncTaskLoader<ArrayList<RouteInstruction>>(getActivity()) {

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            @Override
            public ArrayList<RouteInstruction> loadInBackground() {
                return queryRoutes();
            }

			
			private ArrayList<RouteInstruction> queryRoutes() {
				ArrayList<RouteInstruction> result = null;
				try {
					if(args!=null){
					    result = routeDao.loadInstructions(args.getString("KY_DATA"));
					}
					return result;
					} catch (Exception e) {return result;}


			}
        };
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<RouteInstruction>> loader) {
        // Once the activity is gone the banner is left untouched; otherwise it is emptied.
        if(isActivityUnavailable()) {return;}
        directionBanner.setAdapter(null);
    }

    @Override
    public MapController createMapPresenter(View v) {
        // The presenter is always an AccommodationMapView, which is what lets getRoutingView cast
        // it.
        return new AccommodationMapView(getActivity().getApplicationContext(),getDatabase());
    }

    @Override
    public void updateLocationDisplay(Location location, String message, int mapResource, int mapLocationResourceId, String providerName, boolean display, int accuracy, boolean showMessage) { }

    @Override
    protected void resetLocationState() { }

    @Override
    protected int getLayoutId() {
        return R.layout.map_navigation_view;
    }

    /** The map presenter seen as the routing map view. */
    private AccommodationMapView getRoutingView() {
        return (AccommodationMapView) mapPresenter;
    }

    /**
     * Background task for the route computation
     */
   

	private final class RouteComputeTask extends AsyncTask<Uri, Void, Double[]> {
        /**
         * Computes the route off the UI thread and returns the route bounds as zoom, latitude and
         * longitude, or null on any failure.
         */
        @Override
        protected Double[] doInBackground(Uri... params) {
            return computeRoute();
        }

        @Override
        protected void onPostExecute(Double[] result) {
            if (isActivityUnavailable()) {
                return;
            }
        	try {
        		 // Dismisses the loading dialog opened in onPreExecute.
        		 AlertDialogFragment.dismissLoading(getActivity().getSupportFragmentManager());
                 // The success path needs a calculator that is present, not cancelled, and has
                 // routeFound set.
                 if (routeComputation != null && !routeComputation.isCancelled() && routeComputation.routeFound) {
                 	try {
	           		     // A shorter or null array leaves the map view where it is.
	           		     if(result!=null && result.length>2){
	           		    	getRoutingView().getMapViewPosition().setZoomLevel(result[0].byteValue());
	  		                getRoutingView().getMapViewPosition().setCenter(new GeoPoint(result[1].doubleValue(), result[2].doubleValue()));
	           		     }                    
                        } catch (Exception e) {AppUtils.logException(e,false);}
   			                estimatedTimeText.setText("");
   			                // A time is shown only when cost is below 90. For example, cost 45
   			                // shows " ~" plus formatDuration(45), while 90 or more leaves the text
   			                // empty.
   			                if(routeComputation.cost < 90){
   			                 String messageTime = AppUtils.formatDuration
   			                                     ((int) routeComputation.cost, getActivity().getApplicationContext());
   			                  if (!CommonUtils.isEmpty(messageTime)) {
   			                 	estimatedTimeText.setText(String.format(" ~%s", messageTime));
   			                  }
   			 				}
   			                final Bundle args = new Bundle();
   			                args.putString("KY_DATA",routeComputation.routeId);
   			                // Restarting loader 0 with the new route id makes onLoadFinished
   			                // rebuild the banner from the stored instructions.
   			                getLoaderManager().restartLoader(0,args,RoutingMapFragment.this);
	                	
	                	// Even after a route is found, these two codes tear the route down and
	                	// show their message once the loader has been restarted.
	                	switch(routeComputation.errorCode){
	        			case R.string.No_public_transport_near_POI:
	        			case R.string.There_is_no_foot_path_between_specified_locations__:
	        				onRoutingResult();
	        				((BaseMtripActivity) getActivity()).showMessage(routeComputation.errorCode);
	        			default:
	        				break;
	        			}
	                    getRoutingView().refreshMap();
		       	}else if(routeComputation!=null){
	        		// On failure, the two message codes tear down, show the message and return;
	        		// the finally block still disposes the calculator. Code 1 shows the origin as
	        		// a single item before the teardown, and every other code only tears down.
	        		final int errorCode = routeComputation.errorCode;
	        		switch(errorCode){
	        			case R.string.We_cannot_calculate_the_routing_between_the_specified_locations:
	        			case R.string.No_public_transport_near_POI:
	        				onRoutingResult();
	        				((BaseMtripActivity) getActivity()).showMessage(errorCode);
	        				return;
	        			case 1:
		        			getRoutingView().showSingleItem(getRouteOrigin());
		        			break;
	        				default:
	        				break;
	        				
	        		}
	        		onRoutingResult();
	        	}else{
	        		// With no calculator at all, the message depends on publicTransportMode.
	        		onRoutingResult();
	        		if(publicTransportMode==true){
	        			((BaseMtripActivity) getActivity()).showMessage(R.string.No_public_transport_near_POI);
	        		}else{
	        			((BaseMtripActivity) getActivity()).showMessage(R.string.We_cannot_calculate_the_routing_between_the_specified_locations);
	        		}
	        	}
	        	}catch (Exception e) {
              }finally{
			   // Disposing and clearing the calculator here means the next task builds a new one.
			   if(routeComputation != null ){
			        routeComputation.dispose();
			        routeComputation = null;
			   }
			      }
        }


        private Double[] computeRoute() {
            try {
			System.gc();
		    Poi originPoi = getRouteOrigin();
			final Context ctx = getActivity().getApplicationContext();
		    org.mapsforge.a.a.a_2 routepoint = null;
		    // When geolocation is on and a last location is known, that location becomes the start
		    // point and is saved as the start coordinates. Otherwise getRouteDestination supplies
		    // the start point.
		    if(AppSettings.isGeoLoc(ctx)){
		        Location l = getRoutingView().getLastLocation();
		        if(l!=null){
		            routepoint = new GeoPoint(l);
			    	AppSettings.setStartLat((float)routepoint.getLatitude(), ctx);
			    	AppSettings.setStartLon((float)routepoint.getLongitude(), ctx);
		        }
		    }
		    if(routepoint==null){
		    	routepoint = getRouteDestination();
		    }

		    // When origin and start point match, null is returned without running the calculator.
		    if(MapUtils.sameGeoPoint(originPoi, routepoint))

		    	return null;
			 if(!isActivityUnavailable() && routeComputation == null){
			 	  routeComputation = new RouteCalculator(ctx, getDatabase());
			 }
			 // calculate receives the origin POI first and the start point second, then routeDao,
			 // where the route is stored, and the transport flag.
			 routeComputation.calculate(ctx, originPoi, routepoint,routeDao,publicTransportMode);
		     if (routeComputation != null && !routeComputation.isCancelled() && routeComputation.routeFound) {
	        // The stored route is loaded by routeId and drawn, and the bounds the overlay returns
	        // are converted to a Double array.
	        return CommonUtils.toDoubleArray(getRoutingView().showRouteOverlay(routeDao.loadRoute(routeComputation.routeId), routeComputation.succeeded));
	    }
    		}catch (OutOfMemoryError e) {
                // An OutOfMemoryError is caught, a collection is requested, and null is returned.
                System.gc();
            } catch (final Exception e) {AppUtils.logException(e,false);}
            return null;
        }

        @Override
        protected void onPreExecute() {
        	// The loading dialog appears before the background work starts and is dismissed in
        	// onPostExecute.
        	AppNavigator.showListDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel), getString(R.string.We_are_computing_the_route_to_your_destination), 645);
            if(isActivityUnavailable()) {return;}
            super.onPreExecute();
        }
    }
    



    /**
     * Pager adapter showing one route instruction per page.
     */
    public final class DirectionsBannerAdapter extends PagerAdapter {
        /**
         * Keeps the list it is given; each page index maps straight to an element.
         */
        final List<RouteInstruction> items;
        /**
         * Created from the first container's context and reused for every later page.
         */
        LayoutInflater inflater;
        public DirectionsBannerAdapter(List<RouteInstruction> txtFlds) {
            items = txtFlds;
        }

        public RouteInstruction getDirectionAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }


        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            if(inflater==null){
                inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            // Each page is inflated fresh. Its instruction text fills in later, from
            // loadInstructions.
            final View viewLayout = inflater.inflate(R.layout.directions_banner, container, false);
            final DirectionBannerHolder holder = new DirectionBannerHolder(viewLayout);
            RouteInstruction instructions = items.get(position);
            loadInstructions(holder, instructions, position);
            final Context ctx = getActivity().getApplicationContext();
            String distanceTXT = "";
            // Distances below 0.1 leave the text empty, which hides the view; for example, 0.05
            // hides it, while 0.5 is formatted in metric or other units according to the setting.
            if(instructions.distance < 0.1){
            }else{
            	distanceTXT = MapUtils.formatDistance(ctx, instructions.distance,AppSettings.isMetricDistance(ctx));
            }
            // fill the distance text view
            if (distanceTXT == null || distanceTXT.length() <= 0) {
                // no distance -> hide view
                holder.distanceText.setVisibility(View.GONE);
            } else {
            	holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(distanceTXT);
            }
            holder.directionText.setText(instructions.getTurnCode());
            // The page view itself is returned as the page key, which isViewFromObject checks by
            // identity.
            container.addView(viewLayout);
            return viewLayout;
        }

        /**
         * Builds the instruction text off the UI thread and sets it only while the activity is
         * still available. An exception is logged and gives null text.
         */
        private void loadInstructions(final DirectionBannerHolder holder, final RouteInstruction instruction, final int position) {
        new AsyncTask<Void, Void, String>() {
                private final int expected = position;
                @Override
                protected String doInBackground(final Void... nothing) {
                    return loadInstructionText();
                }

                @Override
                protected void onPostExecute(final String instructionText) {
                    super.onPostExecute(instructionText);
                    if (isActivityUnavailable() || position != expected) {return;}
                    if (holder != null && holder.instructionsText != null) {
                		holder.instructionsText.setText(instructionText);
                    }
                    
                }
                private String loadInstructionText() {
                    try {
					String instructionText = instruction.getInstructionText(getActivity().getApplicationContext(), getDatabase());
					// The text is passed through CommonUtils.normalizeText before it is returned.
					instructionText = CommonUtils.normalizeText(instructionText.replaceAll("()", ""));
					return instructionText;
                    } catch (Exception e) {AppUtils.logException(e,false);}
                    return null;
                }
            }.execute();
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) { // Remove a page for the given position.
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object fromObject) { // See if an object is associated with the given page.
            return view == fromObject;
        }
    }

    /**
     * Views of a single direction banner page.
     */
    static final class DirectionBannerHolder {
        final TextView directionText;
        final TextView instructionsText;
        final TextView distanceText;

        /**
         * Looks up the direction, instruction and distance views of one inflated banner page.
         */
        public DirectionBannerHolder(View cell) {
            directionText = (TextView) cell.findViewById(R.id.directionTV);
            instructionsText = (TextView) cell.findViewById(R.id.directionsInstructionsTV);
            distanceText = (TextView) cell.findViewById(R.id.distanceTV);
        }
    }

	@Override
	protected String getScreenName() {
		// Screen name reported to the base fragment.
		return "Map-Routing";
	}


}
