/*
 * Shows the trip's points of interest on an OsmMapView map and passes balloon taps on to the
 * hosting screen. isReadyToLoad reads the saved map mode and street entry. onMapCreated puts the
 * map view into mapContentView and connects its balloon handler and zoom buttons. onMapPrepared
 * resets the overlays, places the current accommodation and, in street mode, the stored street
 * path. A cursor given to onCursorLoaded starts a load task that feeds the map the points of
 * interest for the main trip's current day.
 */
package com.velbevik.view.fragment.map.locate;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.lybianspider.guide.libya.R;
import com.velbevik.map.MapController;
import com.velbevik.model.Poi;
import com.velbevik.model.StreetQueries;
import com.velbevik.model.Trip;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.OsmMapView;
import com.velbevik.osm.views.mapview.PoiMapView;
import com.velbevik.osm.views.overlay.ItemOverlay;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.types.NavigationMode;
import com.velbevik.view.fragment.map.MapViewFragment;

/**
 * Map view fragment
 */
public final class TripMapFragment extends MapViewFragment implements
		PoiMapView.BalloonEventHandler {

	/**
	 * Street entry read in isReadyToLoad; when it is -1, no street path is drawn in street mode.
	 */
	private int streetViewId;

	/**
	 * Read in isReadyToLoad, used by onMapPrepared, and null after onDestroy.
	 */
	private NavigationMode mapMode;

	@Override
	public final void onOrientationChanged(float value) {

		// Both orientation callbacks round to whole degrees and do nothing until the map presenter
		// exists.
		if (mapPresenter == null) {
			return;
		}

		((OsmMapView) mapPresenter).setNorthOrientation(Math.round(value));
	}

	@Override
	public final boolean isSuspended() {

		// Counts as suspended until the map exists and has received its first location.
		return mapPresenter == null
				|| ((OsmMapView) mapPresenter).getLastLocation() == null;
	}

	@Override
	public final void setRotation(float azimuth) {

		if (mapPresenter == null) {
			return;
		}

		((OsmMapView) mapPresenter).setNorthOrientation(Math.round(azimuth));
	}

	@Override
	protected final void bindMapViews(View contentView) {

		// The zoom buttons start hidden; onMapCreated later hands the same views to the map.
		View btn = contentView.findViewById(R.id.zoomPlusIB);
		btn.setVisibility(View.GONE);

		btn = contentView.findViewById(R.id.zoomMinusIB);
		btn.setVisibility(View.GONE);
	}

	@Override
	protected final boolean isReadyToLoad() {

		final Context ctx = getActivity().getApplicationContext();
		// The map mode falls back to exploration when none is saved. These values must be set
		// before onMapPrepared switches on mapMode.
		mapMode = NavigationMode.fromCode(AppSettings.getMapMode2(ctx, NavigationMode.EXPLORATION.code));

		streetViewId = AppSettings.getStreetUserEntry(ctx);

		return true;
	}

	@Override
	protected final void onMapPrepared() {

		super.onMapPrepared();

		if (mapPresenter == null) {
			return;
		}

		try {
			((OsmMapView) mapPresenter).resetMapOverlays();
			((OsmMapView) mapPresenter).setAccomodation(Poi.findCurrentAccommodation(getDatabase()));

			// A null mapMode makes the switch throw NullPointerException, which is logged below
			// after the accommodation has already been set.
			switch (mapMode) {
			case STREETS:

				if (streetViewId != -1) {
					((OsmMapView) mapPresenter).setStreeViewPath(
							StreetQueries.loadStreetNodes(streetViewId, getDatabase())
					);
				}

				break;

			default:
				break;
			}

		} catch (Exception any) {
			AppUtils.logException(any, false);
		}
	}

	@Override
	protected final void onMapCreated() {

		if (mapPresenter == null) {
			return;
		}

		// Adding the presenter as a child view works because createMapPresenter always returns an
		// OsmMapView; getView() must not be null here.
		final LinearLayout view = (LinearLayout) getView().findViewById(R.id.mapContentView);

		view.addView((View) mapPresenter);

		((OsmMapView) mapPresenter).setBaloonEvenHandler(this);
		((OsmMapView) mapPresenter).setZoomButtons(
				getView().findViewById(R.id.zoomPlusIB),
				getView().findViewById(R.id.zoomMinusIB)
		);
	}

	@Override
	protected final void prepareMap() {

		// Restores a saved position stored for this fragment class when one exists.
		UiHelper.restoreMapPosition((PoiMapView) mapPresenter, getClass(),
				hasSavedLocation(), activityHelper);
	}

	@Override
	protected final void finishMapSetup() {

		// Only one listener is told: the activity if it implements MapListener, otherwise the
		// parent fragment, otherwise nobody.
		if (getActivity() instanceof MapListener) {
			((MapListener) getActivity()).onMapDismissed();
		} else if (getParentFragment() instanceof MapListener) {
			((MapListener) getParentFragment()).onMapDismissed();
		}
	}

	@Override
	protected final void resetLocationState() {
	}

	@Override
	protected final int getLayoutId() {

		return R.layout.trip_activity_map_view;
	}

	@Override
	protected final String getScreenName() {

		return "Map-Trip";
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		mapMode = null;
	}

	@Override
	public final void onItemTapped(final AirportPoint item) {
	}

	@Override
	protected final MapLoadTask createLoadTask(
			BoundingBox extent,
			boolean autoCenter) {

		return new MapLoadTask(extent, false, autoCenter) {
			@Override
			protected final Object doInBackground(Object[] params) {

				try {
					// params[0] is the cursor wrapped by onCursorLoaded. Points of interest load
					// for the main trip's current day and share id, and a missing main trip or a
					// failed load is only logged.
					final Trip trip = Trip.getMainTrip(getDatabase());
					((OsmMapView) mapPresenter).loadPoisFromCursor(
							(Cursor) params[0],
							trip.currentDayNumber,
							getDatabase(),
							true, trip.shareId
					);
				} catch (final Exception any) {
					AppUtils.logException(any, false);
				} finally {
					AppUtils.closeCursor((Cursor) null);
				}

				return null;
			}
		};
	}

	@Override
	public final void updateLocationDisplay(
			Location location, String point,
			int locationCount, int currentLocation, String title,
			boolean addMarker, int zoomLevel, boolean show) {

		if (mapPresenter == null) {
			return;
		}

		((OsmMapView) mapPresenter).showLocation(
				location,
				point,
				locationCount,
				currentLocation,
				title,
				addMarker);
	}

	@Override
	public final void onCursorLoaded(final Cursor cursor) {

		if (mapPresenter == null) {
			return;
		}

		// Reloads with the map's current tile definition as the extent and the cursor as the
		// task's only parameter.
		runLoadTask(
				((OsmMapView) mapPresenter).getMapTileDef(),
				false,
				new Object[] {cursor},
				true
		);
	}

	@Override
	public final MapController createMapPresenter(final View mapView) {

		// The given view is not used. Every other method casts mapPresenter to OsmMapView and
		// relies on this type.
		return new OsmMapView(getActivity().getApplicationContext(), getDatabase());
	}

	@Override
	public final void onBalloonItemTapped(
			org.mapsforge.android.maps.c.f overlayItem,
			AirportPoint item, ItemOverlay itemOverlay) {

		if (mapPresenter == null) {
			return;
		}

		// show the tapped location and notify the listener
		if (item != null) {
			((OsmMapView) mapPresenter).showLocation(
					item.g(),
					"" + item.poiId,
					item.category,
					item.iconCode,
					item.iconName,
					false
			);

			// The tapped item's poiId is sent as the map event; a null item does nothing.
			if (getActivity() instanceof MapListener) {
				((MapListener) getActivity()).onMapEvent(item.poiId);
			} else if (getParentFragment() instanceof MapListener) {
				((MapListener) getParentFragment()).onMapEvent(item.poiId);
			}
		}
	}

	/**
	 * A long press clears the map's overlays instead of showing the item.
	 */
	@Override
	public final void onBalloonItemLongPressed(final AirportPoint item) {

		if (mapPresenter == null) {
			return;
		}

		((OsmMapView) mapPresenter).clearOverlays();
	}
}
