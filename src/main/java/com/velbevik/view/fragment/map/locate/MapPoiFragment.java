/*
 * Shows points of interest on a PoiPositionOverlay, with a slide-in balloon that fills with a
 * tapped point's details and offers open and direction actions. isReadyToLoad reads the saved map
 * mode and chosen street id from AppSettings; onMapPrepared refreshes the presenter, marks the
 * current accommodation and, in street mode, draws the saved street path. finishMapSetup then
 * picks one focus: the fresh location in around-me mode, else a POI or journal entry id from the
 * intent, else a reset of routing state through onRoutingResult. Picking a search result stores
 * the street id in settings and redraws its path in a background task bracketed by activity
 * messages.
 */
package com.velbevik.view.fragment.map.locate;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.MapPoiDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.map.MapController;
import com.velbevik.model.Poi;
import com.velbevik.model.PoiMarker;
import com.velbevik.model.StreetQueries;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.mapview.PoiPositionOverlay;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.skobbler.ngx.search.SKSearchResult;

import org.mapsforge.android.maps.b_2;

public final class MapPoiFragment extends MapViewFragment implements PoiMapView.BalloonEventHandler {
    /**
     * Map mode decoded from the code stored in AppSettings; it selects the branches in
     * onMapPrepared and finishMapSetup, and onDestroy clears it.
     */
    private NavigationMode poiCategory;

    /**
     * Street id chosen from search and persisted through AppSettings; a value of -1 skips drawing
     * any street path.
     */
    private int selectedPoiId;

    /**
     * Balloon panel from the layout: hidden in bindMapViews, handed to the presenter in
     * onMapCreated, and filled on each balloon tap.
     */
    private View balloonView;

    @Override
    protected final MapLoadTask createLoadTask(final BoundingBox boundingBox, final boolean localOnly) {
        return new MapLoadTask(boundingBox, false, localOnly) {

            @Override
            protected Object doInBackground(final Object[] params) {
                return null;
            }

        };
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    public final MapController createMapPresenter(final View rootView) {
        return new PoiPositionOverlay(getActivity().getApplicationContext(), getDatabase());
    }

    @Override
    protected final boolean isReadyToLoad() {

        Context context = getActivity().getApplicationContext();

        // With no saved mode, the EXPLORATION code is used as the default.
        poiCategory = NavigationMode.fromCode(AppSettings.getMapMode2(
                context, NavigationMode.EXPLORATION.code));

        selectedPoiId = AppSettings.getStreetUserEntry(context);

        return true;
    }

    @Override
    protected final void bindMapViews(final View rootView) {
        balloonView = rootView.findViewById(R.id.balloon_main_layout);
        balloonView.setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        rootView.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    protected final void resetLocationState() {
    }

    @Override
    protected final void onMapPrepared() {
        super.onMapPrepared();

        if(mapPresenter==null){
            return;
        }
        try {
            ((PoiPositionOverlay) mapPresenter).refresh();
            ((PoiPositionOverlay) mapPresenter)
                    .setAccomodation(Poi.findCurrentAccommodation(getDatabase()));

            // Only STREETS mode does extra work: a saved street id other than -1 has its node
            // lists loaded and drawn as the street path. A null mode makes the switch throw, and
            // the catch below reports it.
            switch (poiCategory) {
                case STREETS:
                    if (selectedPoiId != -1) {
                        ((PoiPositionOverlay) mapPresenter)
                                .setStreeViewPath(StreetQueries.loadStreetNodes(selectedPoiId,
                                        getDatabase()));
                    }
                    break;
            }
        } catch (Exception e) {
            // Failures are reported with the fatal flag false and not rethrown.
            AppUtils.reportException(e, false);
        }
    }

    @Override
    protected void onMapCreated() {
        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapPresenter);
        ((PoiPositionOverlay) mapPresenter).setBaloonEvenHandler(this);
        ((PoiPositionOverlay) mapPresenter).setNewViewBalon(balloonView);
    }

    @Override
    protected void prepareMap() {
        // center map to last saved location
        UiHelper.restoreMapPosition((PoiMapView) mapPresenter, getClass(), hasSavedLocation(),
                settings);
    }

    @Override
    protected void finishMapSetup() {
        try {
            // center on the current location when locating around me
            if (NavigationMode.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME == poiCategory) {
                // Only a fresh cached fix is used; without one, setup falls through to the intent
                // checks below.
                Location loc = LocationCache.getInstance().getFreshLocation();
                if (loc != null) {
                    b_2 viewPosition = ((PoiPositionOverlay) mapPresenter).getMapViewPosition();
                    // Zoom goes two levels below the presenter's maximum, e.g. a maximum of 18
                    // gives 16, and is passed before the fix's latitude and longitude.
                    byte zoomLevelMax = (byte) (((PoiPositionOverlay) mapPresenter)
                            .getZoomLevelMax() - 2);
                    viewPosition.a(zoomLevelMax);
                    viewPosition.a(loc.getLatitude(), loc.getLongitude());
                    // Returning here also skips the refreshMap call at the end.
                    return;
                }
            }
    
            // check if an id to focus on was passed
            if (getActivity().getIntent() != null) {
                // Ids of zero or less, including the -1 default, mean there is nothing to focus.
                int idKey = getActivity().getIntent().getIntExtra(
                        "ID_POI_KEY_TO_CENTER", -1);
                if (idKey > 0) {
                    boolean hasBeenFocused = false;
                    if (poiCategory == NavigationMode.LOCATE_POI_TRIP_JOURNAL) {
                        // In trip journal mode the id names a journal entry: a Poi is built from
                        // it and shown with the thumbnail loaded for its name.
                        Poi poi = new Poi(getJournalDao().getEntryById(idKey),
                                getDatabase());
                        getJournalDao();
                        hasBeenFocused = ((PoiPositionOverlay) (mapPresenter)).showBitmapItem(
                                poi,
                                JournalDao.loadThumbnail(poi.name, getActivity()
                                        .getApplicationContext()));
                    } else {
                        // In every other mode the id is loaded as a POI and shown on its own.
                        hasBeenFocused = ((PoiPositionOverlay) (mapPresenter)).showSingleItem(Poi.loadPoi(idKey,
                                getDatabase()));
                    }
                    // Only a successful focus ends setup here; otherwise setup continues to the
                    // mode handling.
                    if (hasBeenFocused) {
                        return;
                    }
                }
            }
    
            // STREETS and ROUTAGE keep their routing state; any other mode, or no mode, calls
            // onRoutingResult, which saves exploration mode and clears the direction.
            if (poiCategory != null) {
                switch (poiCategory) {
                    case STREETS:
                    case ROUTAGE:
                        break;
                    default:
                        onRoutingResult();
                        break;
                }
            } else {
                onRoutingResult();
            }
            if(mapPresenter!=null){
                ((PoiPositionOverlay) (mapPresenter)).refreshMap();
            }
        } catch (Exception e) {
            // Any failure during setup also resets routing state, so a broken intent or mode falls
            // back to exploration.
            onRoutingResult();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        poiCategory = null;
        balloonView = null;
    }

    @Override
    public final boolean isWithinBounds(final int poiId) {
        // Returns true only when a presenter exists and shows the POI loaded by id, and then zooms
        // to two levels below its maximum; otherwise it returns false.
        if (mapPresenter != null
                && ((PoiPositionOverlay) mapPresenter).showSingleItem(Poi.loadPoi(poiId, getDatabase()))) {
            final b_2 mapViewPosition = ((PoiPositionOverlay) mapPresenter)
                    .getMapViewPosition();

            final byte zoomLevelMax = (byte) (((PoiPositionOverlay) mapPresenter)
                    .getZoomLevelMax() - 2);
            mapViewPosition.a(zoomLevelMax);
            return true;
        }
        return false;
    }

    @Override
    public void updateLocationDisplay(final Location location,
                                      final String distance, final int value, final int time, final String direction,
                                      final boolean radialMapMiniButtonState, final int northOrientation,
                                      final boolean northLock) {
    }

    @Override
    public void onSearchResultSelected(final SKSearchResult skSearchResult) {
        // The id is saved first so that a later isReadyToLoad restores the same street; the long
        // id is narrowed to int before it is stored.
        AppSettings.setStreetUserEntry((int) skSearchResult.getId(),
                getActivity().getApplicationContext());
        selectedPoiId = (int) skSearchResult.getId();
        // onPreExecute sends message 95 to the activity, doInBackground loads and draws the path,
        // and onPostExecute posts 95 again unless the fragment has stopped.
        new AsyncTask<Void, Void, Void>() {

            private Void loadStreetPath() {
                try {
                    // The database load and the showStreetViewPath call both run here; any
                    // exception is swallowed, so onPostExecute still runs.
                    if (selectedPoiId != -1) {
                        ((PoiPositionOverlay) mapPresenter)
                                .showStreetViewPath(StreetQueries.loadStreetNodes(
                                        selectedPoiId, getDatabase()), true);
                    }
                } catch (Exception e) {

                    // ignored
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                super.onPostExecute(result);

                if (!isStopped()) {
                    ((BaseMtripActivity) getActivity()).postMessage(95);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity) getActivity()).sendEmptyMessage(
                        95);
            }

            @Override
            protected Void doInBackground(final Void... params) {
                return loadStreetPath();
            }
        }.execute();
    }

    @Override
    public void onRoutingResult() {
        super.onRoutingResult();
        // Stores exploration mode with the first argument 2 and sets the current direction to -1.
        AppSettings.setMapModeFor(
                2, NavigationMode.EXPLORATION.code,
                getActivity().getApplicationContext());
        AppSettings.setCurrentDirection(-1, getActivity()
                .getApplicationContext());
    }

    @Override
    protected String getScreenName() {
        return "Map";
    }

    @Override
    public void onItemTapped(final AirportPoint tapped) {

        // Initialized markers are selected on the map; any other marker opens a POI dialog
        // instead.
        if (tapped.initialized) {

            ((PoiPositionOverlay) mapPresenter).selectItem(tapped);
        } else {
            // A label of coupon, in any letter case, opens the dialog by ids with fixed arguments;
            // every other label opens the paged dialog.
            if ("coupon".equalsIgnoreCase(tapped.label)) {
                PoiDialogFragment.showPoiWithIds(getChildFragmentManager(),
                        15200405, tapped.poiId, tapped.subjectId, 0, -1, -1);
            } else {
                PoiDialogFragment.showPoiWithPager(getChildFragmentManager(),
                        11000, tapped.poiId, tapped.subjectId, false, 0);
            }
        }
    }

    @Override
    public void onBalloonItemTapped(final org.mapsforge.android.maps.c.f baloon, final AirportPoint tapped, final ItemOverlay layer) {
        if (mapPresenter == null) {
            return;
        }

        // With no stored detail for the tapped id, the balloon is left unchanged.
        final PoiMarker detail = MapPoiDao.loadPoiDetail(tapped.poiId, getDatabase());

        if (detail == null) {
            return;
        }
        Typeface typeface = FontProvider.getMtripSubjectsFont(getActivity().getApplicationContext());
        View poiBalloonView = balloonView;

        if (detail != null && poiBalloonView != null) {

            PositionImageView photoView = ((PositionImageView) poiBalloonView.findViewById(R.id.photoIV));
            photoView.placeholderText = detail.iconName;
            photoView.setTypeface(typeface);
            ((TextView) poiBalloonView.findViewById(R.id.balloon_item_title)).setText(detail.name);
            ((TextView) poiBalloonView.findViewById(R.id.poiCategoryTV)).setText(detail.address);

            RatingTextView ratingBar = (RatingTextView) poiBalloonView.findViewById(R.id.poiRatingBarRB);
            // The rating shows only when detail.visible is set; INVISIBLE rather than GONE keeps
            // its space in the layout.
            if (detail.visible && ratingBar != null) {
                ratingBar.setRating(detail.rating);
                ratingBar.setVisibility(View.VISIBLE);
            } else if (ratingBar != null) {
                ratingBar.setVisibility(View.INVISIBLE);
            }
        }
        // The photo view receives detail.phone and detail.count through ImageLoader.
        ImageLoader.loadImage((ImageView) balloonView.findViewById(R.id.photoIV),
                detail.phone, detail.count);
        // Both listeners are replaced on every tap, so they always act on the latest marker and
        // point.
        balloonView.setOnClickListener(new PoiBalloonClickListener(this, baloon, tapped));
        balloonView.findViewById(R.id.directionTV).setOnClickListener(new DirectionClickListener(this, tapped));

        // Slides in only when hidden; a balloon that is already visible is updated in place.
        if (balloonView.getVisibility() == View.GONE) {
            UiHelper.slideInView(balloonView);
        }
    }

    @Override
    public void onBalloonItemLongPressed(final AirportPoint tapped) {

    }

    @Override
    public void onOrientationChanged(float roation) {
        ((PoiPositionOverlay) mapPresenter).setNorthOrientation(Math.round(roation));
    }

    @Override
    public void setAutoCenter(boolean center) {
        // Skipped when there is no presenter or once the fragment is stopped; otherwise a redraw
        // of the new auto-centre state is requested at once.
        if (mapPresenter != null && !isStopped()) {
            ((PoiPositionOverlay) mapPresenter).setAutoCenter(center);
            ((PoiPositionOverlay) mapPresenter).getOverlayController().requestRedraw();
        }
    }

    @Override
    public boolean isSuspended() {
        // Suspended while there is no presenter or it has no last known location yet.
        return mapPresenter == null
                || ((PoiPositionOverlay) mapPresenter).getLastLocation() == null;
    }

    @Override
    public void setRotation(float roation) {
        ((PoiPositionOverlay) mapPresenter).setNorthOrientation(Math.round(roation));
    }
}
