/*
 * Shows one stored item on a single-item map in the same way as LocatePoiFragment, with one
 * difference: the item is resolved only from the host activity's intent and never from fragment
 * arguments. isReadyToLoad fills poi and poiMode. onMapCreated attaches the SinglePoiMapView from
 * createMapPresenter, and finishMapSetup draws the item, with a journal thumbnail in the two
 * journal modes, then refreshes the map. Location fixes are ignored, and balloon taps and long
 * presses add to or clear the map view's overlays.
 */
package com.velbevik.view.fragment.map.locate;

import android.content.Intent;
import android.location.Location;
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
 * Display location.
 */
public final class PositionFragment extends MapViewFragment implements PoiMapView.BalloonEventHandler {

    /**
     * Item to draw, set in isReadyToLoad and read in finishMapSetup.
     */
    private Poi poi;
    private View balloonLayout;
    /**
     * Mode decoded from the intent, which is LOCATE_POI when the extra is absent.
     */
    private NavigationMode poiMode;

    @Override
    protected boolean isReadyToLoad() {
    	// Needs an attached activity, because getActivity() is used without a null check.
    	final Intent intent = getActivity().getIntent();
    	final boolean isPicture = intent.getBooleanExtra( "is_picture", false );
        poiMode = NavigationMode.fromCode( intent.getIntExtra( "com.velbevik.map.mode", NavigationMode.LOCATE_POI.code ) );

        // When the extra is absent, -10 is used and passed to the lookups unchanged.
        final int itemId = intent.getIntExtra( "ID_POI_KEY", -10 );

        // TRIP_JOURNAL ignores the picture flag. LOCATE_POI with the flag loads a poi, and
        // LOCATE_POI_PICTURE with the flag looks up the picture by ID_PICTURE. Any other mode uses
        // the flag alone: for example, LOCATE_POI_TRIP_JOURNAL without is_picture loads a poi by
        // ID_POI_KEY.
        if ( poiMode == NavigationMode.TRIP_JOURNAL ) {
            // load trip journal entry by its id
            poi = new Poi( getTripSession().getEntryById( itemId ), getDatabase() );
        } else if ( poiMode == NavigationMode.LOCATE_POI && isPicture ) {
            // in this mode the item is loaded as a regular poi
            poi = Poi.loadPoi( itemId, getDatabase() );
        } else if ( poiMode == NavigationMode.LOCATE_POI_PICTURE && isPicture ) {
            // locate a picture by its own id
            final int pictureId = intent.getIntExtra( "ID_PICTURE", -10 );

            final Picture picture = Picture.findById( getDatabase(), pictureId );
            poi = new Poi( picture, getDatabase() );
        } else {
            if ( isPicture ) {
                // a picture
                poi = new Poi( Picture.findById( getDatabase(), itemId ), getDatabase() );
            } else {
                // some regular poi
                poi = Poi.loadPoi( itemId, getDatabase() );
            }
        }
        // Reports ready whatever the lookups returned.
        return true;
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
        // A reload failure is logged, not rethrown, so the fragment survives an empty map.
        try {
            ( (SinglePoiMapView) mapPresenter ).reloadMapTiles();
        } catch ( final Exception ex ) {
            // skip the map but do not crash
            AppUtils.logException( ex, false );
        }
    }

    @Override
    protected void onMapCreated() {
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
            // Both journal modes draw the item with the thumbnail JournalDao loads by the item's
            // name.
            if ( poiMode != null && ( poiMode == NavigationMode.TRIP_JOURNAL || poiMode == NavigationMode.LOCATE_POI_TRIP_JOURNAL ) ) {
                // show the item with its journal thumbnail
            	getTripSession();
                ( (SinglePoiMapView) mapPresenter ).showBitmapItem( poi, JournalDao.loadThumbnail( poi.name, getActivity().getApplicationContext() ) );
            } else {
                // show the item alone
                ( (SinglePoiMapView) mapPresenter ).showSingleItem( poi );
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

    /**
     * Location fixes are ignored; the map shows only the stored item.
     */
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
        poi = null;
        poiMode = null;
        balloonLayout = null;
    }

    @Override
    protected String getScreenName() {
        return "Map-Position";
    }

    @Override
    public void onItemTapped( final AirportPoint item ) {
    }

    @Override
    public void onBalloonItemTapped( final org.mapsforge.android.maps.c.f point, final AirportPoint item, final ItemOverlay icon ) {
        // Tapping a balloon adds its icon to the map view's path overlay.
        if ( mapPresenter == null ) {
            return;
        }
        ( (SinglePoiMapView) mapPresenter ).addPathOverlayItem( icon );
    }

    @Override
    public void onBalloonItemLongPressed( final AirportPoint item ) {
        // A long press on a balloon clears the map view's overlays.
        if ( mapPresenter == null ) {
            return;
        }
        ( (SinglePoiMapView) mapPresenter ).clearOverlays();
    }

    @Override
    protected MapLoadTask createLoadTask( final BoundingBox boundingBox, final boolean showProgressbar ) {
        // Nothing is loaded in the background, because the item is already in hand.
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
     * The heading is rounded before it is applied, so 89.5 becomes 90; setRotation does the same.
     */
    @Override
    public void onOrientationChanged( final float heading ) {
        ( (SinglePoiMapView) mapPresenter ).setNorthOrientation( Math.round( heading ) );
    }

    @Override
    public void setRotation( final float heading ) {
        ( (SinglePoiMapView) mapPresenter ).setNorthOrientation( Math.round( heading ) );
    }
}
