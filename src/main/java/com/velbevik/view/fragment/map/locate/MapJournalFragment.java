/*
 * Displays journal entries on a JournalMapView for one selected day, with that day's place and
 * picture counts in a top banner. It fills in MapViewFragment's hooks: isReadyToLoad records the
 * locale language, bindMapViews hides the balloon and shows the banner, onMapCreated attaches the
 * presenter and its zoom buttons, and finishMapSetup restores the saved day. showDate is the one
 * path that updates the counts and the presenter's current date together. Balloon taps select an
 * overlay, long presses clear the selection, and compass rotation sets the presenter's north
 * orientation.
 */
package com.velbevik.view.fragment.map.locate;

import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.map.MapController;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.JournalMapView;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.fragment.journal.EntryEditorFragment;
import com.velbevik.view.fragment.map.MapViewFragment;

import java.util.Date;

public final class MapJournalFragment extends MapViewFragment implements PoiMapView.BalloonEventHandler {

    /**
     * Number of place count
     */
    private TextView placeCountView;

    /**
     * Number of picture count
     */
    private TextView pictureCountView;

    /**
     * Normalized language code of the app locale, refreshed on every isReadyToLoad call.
     */
    String language;

    @Override
    protected final MapLoadTask createLoadTask(final BoundingBox boundingBox, final boolean localOnly) {
        // The background step does no work and returns null; only the bounding box and localOnly
        // are forwarded, with the middle flag fixed to false.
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
        return new JournalMapView(getActivity().getApplicationContext(), getDatabase(), getJournalDao());
    }

    @Override
    protected final boolean isReadyToLoad() {
        getDatabase();

        language = AppSettings.normalizeLanguage(AppSettings.getLocale(getActivity().getApplicationContext()).getLanguage());
        // Always returns true; there is no condition here that can hold loading back.
        return true;
    }

    @Override
    protected final void bindMapViews(final View rootView) {
        // The shared map_view layout carries a balloon panel; the journal screen hides it and
        // shows the journal banner instead.
        rootView.findViewById(R.id.balloon_main_layout).setVisibility(View.GONE);
        placeCountView = (TextView) rootView.findViewById(R.id.numberOfPlaceTV);
        pictureCountView = (TextView) rootView.findViewById(R.id.numberOfPictureTV);

        // Consume clicks on the root view
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
            }
        });

        View topBannerView = rootView.findViewById(R.id.topBannerJounralLL);
        topBannerView.setVisibility(View.VISIBLE);
        // The hosting activity must implement EntryEditorFragment.EntryEditorListener, otherwise
        // the cast in updateJournalCount throws ClassCastException.
        updateJournalCount();
    }

    @Override
    protected final void resetLocationState() {
    }

    @Override
    protected final void onMapPrepared() {
        super.onMapPrepared();
        // If no presenter exists yet the refresh is skipped.
        if (mapPresenter != null) {
            ((JournalMapView) mapPresenter).refresh();
        }
    }

    /**
     * Requires getView() to be non-null and mapPresenter to be a JournalMapView that is also a
     * View, since it is added straight into mapContentView.
     */
    @Override
    protected void onMapCreated() {
        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapPresenter);
        ((JournalMapView) mapPresenter).setZoomButtons(getView().findViewById(R.id.zoomPlusIB),
                getView().findViewById(R.id.zoomMinusIB));
        ((JournalMapView) mapPresenter).setBaloonEvenHandler(this);
    }

    @Override
    protected void prepareMap() {
        // center map to last saved location
        UiHelper.restoreMapPosition((PoiMapView) mapPresenter, getClass(), hasSavedLocation(),
                settings);
    }

    @Override
    protected void finishMapSetup() {
        // Stored day time in milliseconds; when nothing is saved it falls back to the current
        // time, so the banner shows today's counts.
        long time = settings.getLong("KY_T_J_D",
                System.currentTimeMillis());
        Date date = new Date(time);
        showDate(date);
    }

    @Override
    public void updateLocationDisplay(final Location location,
                                      final String distance, final int value, final int time, final String direction,
                                      final boolean radialMapMiniButtonState, final int northOrientation,
                                      final boolean northLock) {
    }

    @Override
    public void onResume() {
        updateJournalCount();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // showDate dereferences both views, so it must not be called after onDestroy.
        pictureCountView = null;
        placeCountView = null;
    }

    @Override
    public void onItemTapped(final AirportPoint tapped) {

    }

    public void showDate(final Date date) {
        // A null date leaves the counts and the presenter as they were.
        if (date != null) {
            // The returned array needs at least two entries: index 0 is the place count and index
            // 1 the picture count, e.g. {3, 7} shows 3 places and 7 pictures.
            int[] stats = getJournalDao().getDayStats(
                    date.getTime());
            placeCountView.setText(String.format("%d", stats[0]));
            pictureCountView.setText(String.format("%d", stats[1]));
            // The counts update even before a presenter exists; only the map's date is skipped
            // then.
            if (mapPresenter!=null){
                ((JournalMapView) mapPresenter).setCurrentDate(date.getTime());
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "Map-Journal";
    }

    private void updateJournalCount() {

        ((EntryEditorFragment.EntryEditorListener) getActivity()).refreshJournal();
    }

    /**
     * Only the overlay layer is used; the balloon and the tapped point are ignored.
     */
    @Override
    public void onBalloonItemTapped(org.mapsforge.android.maps.c.f baloon, AirportPoint tapped,
                                    ItemOverlay layer) {
        ((JournalMapView) mapPresenter).selectOverlay(layer);
    }

    @Override
    public void onBalloonItemLongPressed(AirportPoint tapped) {
        ((JournalMapView) mapPresenter).clearSelection();
    }

    @Override
    public void onOrientationChanged(float roation) {
        ((JournalMapView) mapPresenter).setNorthOrientation(Math
                .round(roation));
    }

    @Override
    public boolean isSuspended() {
        // Suspended while there is no presenter or it has no last known location yet.
        return mapPresenter == null
                || ((JournalMapView) mapPresenter).getLastLocation() == null;
    }

    @Override
    public void setRotation(float roation) {
        ((JournalMapView) mapPresenter).setNorthOrientation(Math
                .round(roation));
    }
}
