/*
 * Shows one stored item on a single-item map, with the balloon and zoom buttons hidden and live
 * location fixes ignored. isReadyToLoad resolves the item first, from the fragment arguments when
 * present and otherwise from the host activity's intent, picking a trip journal entry, a picture
 * or a regular poi from the navigation mode and the picture flag. createMapPresenter supplies a
 * SinglePoiMapView, onMapCreated adds it to the layout and registers this fragment for balloon
 * events, and finishMapSetup draws the item and refreshes the map. finishMapSetup reads poiData
 * and poiMode, so it depends on isReadyToLoad having run before it.
 */
package com.velbevik.view.fragment.map.locate;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.JournalDao;
import com.velbevik.map.MapController;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.SinglePoiMapView;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.fragment.map.MapViewFragment;

/**
 * Displays an item on the map.
 */
public final class LocatePoiFragment extends MapViewFragment implements PoiMapView.BalloonEventHandler {

    /**
     * Item to draw, built in isReadyToLoad from a journal entry, a picture or a stored poi, and
     * handed to the map view in finishMapSetup.
     */
    private Poi poiData;
    private View balloonLayout;
    /**
     * Mode decoded from the "com.velbevik.map.mode" value, which is LOCATE_POI when the key is
     * absent. It decides both how the item is loaded and whether a thumbnail is drawn.
     */
    private NavigationMode poiMode;

    @Override
    protected boolean isReadyToLoad() {
        // poi data, id or working trip
        final Bundle args = getArguments();
        // Arguments take priority over the activity intent. Both branches apply the same decision
        // table, so a change to one must be copied to the other.
        if ( args != null ) {

            final boolean isPicture = args.getBoolean( "is_picture", false );
            poiMode = NavigationMode.fromCode( args.getInt( "com.velbevik.map.mode", NavigationMode.LOCATE_POI.code ) );

            // When the key is absent, -10 is used and passed to the lookups unchanged.
            final int itemId = args.getInt( "ID_POI_KEY", -10 );
            // TRIP_JOURNAL ignores the picture flag and reads the trip session. LOCATE_POI with
            // the flag still loads a poi by ID_POI_KEY, and LOCATE_POI_PICTURE with the flag looks
            // up the picture by ID_PICTURE. Every other case falls back to the flag: for example,
            // LOCATE_POI_TRIP_JOURNAL with is_picture true wraps the picture found by ID_POI_KEY.
            if ( poiMode == NavigationMode.TRIP_JOURNAL ) {
                // load trip journal entry by its id
                poiData = new Poi( getTripSession().getEntryById( itemId ), getDatabase() );
            } else if ( poiMode == NavigationMode.LOCATE_POI && isPicture ) {
                // in this mode the item is loaded as a regular poi
                poiData = Poi.loadPoi( itemId, getDatabase() );
            } else if ( poiMode == NavigationMode.LOCATE_POI_PICTURE && isPicture ) {
                // locate a picture by its own id
                final int pictureId = args.getInt( "ID_PICTURE", -10 );
                final Picture picture = Picture.findById( getDatabase(), pictureId );
                poiData = new Poi( picture, getDatabase() );
            } else {
                if ( isPicture ) {
                    // a picture
                    poiData = new Poi( Picture.findById( getDatabase(), itemId ), getDatabase() );
                } else {
                    // some regular pois
                    poiData = Poi.loadPoi( itemId, getDatabase() );
                }
            }
            // Reports ready whatever the lookups returned; the result is not checked here.
            return true;
        } else {
        	// No arguments, so the same keys are read as extras of the activity intent.
        	final Intent intent = getActivity().getIntent();
        	final boolean isPicture = intent.getBooleanExtra( "is_picture", false );
            poiMode = NavigationMode.fromCode( intent.getIntExtra( "com.velbevik.map.mode", NavigationMode.LOCATE_POI.code ) );

            final int itemId = intent.getIntExtra( "ID_POI_KEY", -10 );
            if ( poiMode == NavigationMode.TRIP_JOURNAL ) {
                // load trip journal entry by its id
                poiData = new Poi( getTripSession().getEntryById( itemId ), getDatabase() );
            } else if ( poiMode == NavigationMode.LOCATE_POI && isPicture ) {
                // in this mode the item is loaded as a regular poi
                poiData = Poi.loadPoi( itemId, getDatabase() );
            } else if ( poiMode == NavigationMode.LOCATE_POI_PICTURE && isPicture ) {
                // locate a picture by its own id
                final int pictureId = intent.getIntExtra( "ID_PICTURE", -10 );

                final Picture picture = Picture.findById( getDatabase(), pictureId );
                poiData = new Poi( picture, getDatabase() );
            } else {
                if ( isPicture ) {
                    // a picture
                    poiData = new Poi( Picture.findById( getDatabase(), itemId ), getDatabase() );
                } else {
                    // some regular pois
                    poiData = Poi.loadPoi( itemId, getDatabase() );
                }
            }
            return true;
        }
    }

    @Override
    protected void bindMapViews( final View view ) {
        // The balloon and zoom buttons start hidden, but onMapCreated still passes the zoom
        // buttons to the map view.
        balloonLayout = view.findViewById( R.id.balloon_main_layout );
        balloonLayout.setVisibility( View.GONE );

        // hide the zoom buttons
        view.findViewById( R.id.zoomPlusIB ).setVisibility( View.GONE );
        view.findViewById( R.id.zoomMinusIB ).setVisibility( View.GONE );

    }

    @Override
    protected void onMapPrepared() {
        super.onMapPrepared();

        // The presenter may not exist yet, so return before casting it.
        if ( mapPresenter == null ) {
            return;
        }
        // A tile reload failure is logged and not rethrown, so the fragment stays up even if the
        // map is empty.
        try {
            ( (SinglePoiMapView) mapPresenter ).reloadMapTiles();
        } catch ( final Exception ex ) {
            // skip the map but do not crash
            AppUtils.logException( ex, false );
        }
    }

    @Override
    protected void onMapCreated() {
        // Needs getView() to be non-null and the map_view layout to contain mapContentView.
        final LinearLayout contentView = (LinearLayout) getView().findViewById( R.id.mapContentView );
        contentView.addView( (View) mapPresenter );
        ( (SinglePoiMapView) mapPresenter ).setZoomButtons( getView().findViewById( R.id.zoomPlusIB ), getView().findViewById( R.id.zoomMinusIB ) );

        ( (SinglePoiMapView) mapPresenter ).setBaloonEvenHandler( this );
    }

    @Override
    protected void resetLocationState() {
        // nothing goes here
    }

    @Override
    protected void prepareMap() {
        // Restores the map position, passing this class and whether a saved location exists.
        UiHelper.restoreMapPosition( (PoiMapView) mapPresenter, getClass(), hasSavedLocation(), activityHelper);
    }

    @Override
    protected void finishMapSetup() {
        try {
            // Both journal modes draw the item with the thumbnail that JournalDao loads by the
            // item's name; all other modes draw the plain item.
            if ( poiMode != null && ( poiMode == NavigationMode.TRIP_JOURNAL || poiMode == NavigationMode.LOCATE_POI_TRIP_JOURNAL ) ) {
                // show the item with its journal thumbnail
                getTripSession();
                ( (SinglePoiMapView) mapPresenter ).showBitmapItem( poiData, JournalDao.loadThumbnail( poiData.name, getActivity().getApplicationContext() ) );
            } else {
                // show the item alone
                ( (SinglePoiMapView) mapPresenter ).showSingleItem( poiData );
            }
            // center the map on the item position
            if ( mapPresenter != null ) {
            	( (SinglePoiMapView) mapPresenter ).refreshMap();
            }
        } catch ( final Exception ex ) {
            // skip it but do not crash
            AppUtils.logException( ex, false );
        }
    }

    @Override
    public void updateLocationDisplay( final Location location, final String provider,
                final int color, final int defaultColor, final String declination,
                final boolean hasSignal, final int satellitesNumber, final boolean slow ) {
        // we never really update the location
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the item, the mode and the view reference once the fragment is destroyed.
        poiData = null;
        poiMode = null;
        balloonLayout = null;
    }

    @Override
    protected String getScreenName() {
        return "Map-Locate-Poi";
    }

    @Override
    public void onItemTapped( final AirportPoint item ) {
    }

    /**
     * Tapping a balloon adds its icon to the map view's path overlay.
     */
    @Override
    public void onBalloonItemTapped( final org.mapsforge.android.maps.c.f point, final AirportPoint item, final ItemOverlay icon ) {
        if ( mapPresenter == null ) {
            return;
        }
        ( (SinglePoiMapView) mapPresenter ).addPathOverlayItem( icon );
    }

    /**
     * A long press on a balloon clears the map view's overlays.
     */
    @Override
    public void onBalloonItemLongPressed( final AirportPoint item ) {
        if ( mapPresenter == null ) {
            return;
        }
        ( (SinglePoiMapView) mapPresenter ).clearOverlays();
    }

    @Override
    protected MapLoadTask createLoadTask( final BoundingBox boundingBox, final boolean showProgressbar ) {
        // Loads nothing in the background, because isReadyToLoad has already loaded the single
        // item.
        return new MapLoadTask( boundingBox, false, showProgressbar ) {

            @Override
            protected Object doInBackground( final Object... params ) {
                // nothing loaded
                return null;
            }

        };
    }

    @Override
    public MapController createMapPresenter( final View view ) {
        // Built with the application context rather than the activity.
        return new SinglePoiMapView( getActivity().getApplicationContext(), getDatabase() );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    public boolean isSuspended() {
        // Suspended while there is no presenter or the map view has no last location.
        return mapPresenter == null || ( (SinglePoiMapView) mapPresenter ).getLastLocation() == null;
    }

    /**
     * The heading is rounded to a whole number before it is applied, so 89.5 becomes 90.
     */
    @Override
    public void onOrientationChanged( final float heading ) {
        ( (SinglePoiMapView) mapPresenter ).setNorthOrientation( Math.round( heading ) );
    }

    /**
     * Applies the same rounded rotation as onOrientationChanged.
     */
    @Override
    public void setRotation( final float heading ) {
        ( (SinglePoiMapView) mapPresenter ).setNorthOrientation( Math.round( heading ) );
    }
}
