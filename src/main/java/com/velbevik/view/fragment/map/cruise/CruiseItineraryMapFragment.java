/*
 * Shows one cruise's itinerary on a skobbler map. Once the map surface exists, a load task built
 * by createLoadTask reads the destination rows for the cruise id given in the fragment arguments.
 * It draws the route as polylines split at the 180 meridian, adds a marker labelled with the day
 * number for each stop, and fits the camera to the route. Balloon data for each stop is built at
 * the same time into itemsById, keyed by the row's _id. Selecting a marker, or finishing the load,
 * looks that id up and fills the balloon.
 */
package com.velbevik.view.fragment.map.cruise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.services.LocationService;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.AppConstants;
import com.velbevik.model.LocationLabel;
import com.velbevik.model.MarkerAnnotation;
import com.velbevik.net.ImageUrls;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.MapSetup;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.map.BaseMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public final class CruiseItineraryMapFragment extends BaseMapFragment<SKMapSurfaceViewIMap> {

	/**
	 * Balloon data for each marker, keyed by the destination row _id, which is also given as the
	 * marker id. Filled in doInBackground, read by showItineraryBalloon, and null after onDestroy.
	 */
	private HashMap<Integer, LocationLabel> itemsById = new HashMap<Integer, LocationLabel>();
	/**
	 * Colour for markers and the balloon date badge; it is zero until resetLocationState runs.
	 */
	private int themeColor;

	@Override
	protected final int getLayoutId() {
		return R.layout.map_view_sk_iti_cruise;
	}

	@Override
	protected final String getScreenName() {
		return "Map-Cruise-Iti";
	}

	@Override
	protected final void resetLocationState() {

		// Caches the main colour once, so every marker and balloon built later shares it.
		final Context ctx = getActivity().getApplicationContext();
		themeColor = AppUtils.getColor(ctx, R.color.mainColor);
	}

	@Override
	protected final boolean isReadyToLoad() {
		return true;
	}

	@Override
	public final void onActivityCreated(Bundle icicle) {

		super.onActivityCreated(icicle);

		// Asks for a location fix through the hosting activity, which must be a BaseMtripActivity
		// or the cast throws ClassCastException.
		LocationService.requestLocation(
				((BaseMtripActivity) getActivity()),
				true,
				3992
		);
	}

	@Override
	public final BoundingBox loadMapDefinition() {

		// No predefined extent: the camera is fitted to the drawn route in buildRouteAnnotations
		// instead.
		return null;
	}

	@Override
	protected final void finishMapSetup() {
		// Starts the route load without an extent or parameters, because doInBackground reads
		// everything it needs from the arguments and the database.
		runLoadTask(null, true, null, false);
	}

	@Override
	protected final void prepareMap() {
	}

	@Override
	public final void setAutoCenter(boolean autoCenter) {
	}

	@Override
	public final void onSurfaceCreated(SKMapViewHolder mapHolder) {

		getClass().getName();

		new EmptyHolder();

		final View contentView = getView();
		// Stops when there is no activity, view or map presenter, since each later step needs all
		// three.
		if (isActivityUnavailable() || contentView == null
				|| mapPresenter == null) {
			return;
		}

		// Settings are applied, the hack_fake_bkg view is faded and the load is started before the
		// listener is notified.
		applyMapSettings();

		final View hack = contentView.findViewById(R.id.hack_fake_bkg);
		UiHelper.fadeOutView(hack);

		finishMapSetup();
		((SKMapSurfaceViewIMap) mapPresenter).setEnableMyLocation(true);
		notifyListener();
	}

	@Override
	protected final void applyMapSettings() {

		MapSetup.configureMap((SKMapSurfaceViewIMap) mapPresenter);
	}

	@Override
	public final void onMapRegionChanged(SKCoordinateRegion region) {
	}

	@Override
	public final void onMapRegionChangeStarted(SKCoordinateRegion region) {
	}

	@Override
	public final void onMapRegionChangeEnded(SKCoordinateRegion region) {
	}

	@Override
	protected final void bindMapViews(View contentView) {

		super.bindMapViews(contentView);
		// Makes the root view clickable, so taps on empty areas are taken there and do nothing.
		contentView.setOnClickListener(CruiseClickListener.instance);
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();

		// The null check makes a repeated onDestroy harmless.
		if (itemsById != null) {
			itemsById.clear();
			itemsById = null;
		}
	}

	@Override
	@SuppressLint("StaticFieldLeak")
	protected final MapLoadTask createLoadTask(
			BoundingBox extent, boolean autoCenter) {

		return new MapLoadTask(extent, false, autoCenter) {

			@Override
			protected final Object doInBackground(Object[] params) {
				// The whole route build, map drawing calls included, runs here, and the list it
				// returns holds at most one annotation.
				return buildRouteAnnotations();
			}

			@Override
			protected final void onPostExecute(Object result) {

				// The cast is unchecked, but doInBackground only ever returns the list built by
				// buildRouteAnnotations.
				final ArrayList<MarkerAnnotation> items = (ArrayList<MarkerAnnotation>) result;
				super.onPostExecute(items);

				// The list holds only the first stop drawn, so its balloon opens automatically
				// when loading ends; an empty list leaves the balloon closed.
				if (items != null && items.size() > 0) {
					final SKAnnotation annotation = items.get(0);
					if (annotation != null) {
						showItineraryBalloon(annotation);
					}
				}
			}

			private ArrayList<MarkerAnnotation> buildRouteAnnotations() {

				final ArrayList<MarkerAnnotation> items = new ArrayList<MarkerAnnotation>();
				Cursor cursor = null;
				try {
					// Only rows whose ZDS_CRUISEID equals this argument are drawn. A missing or
					// non-positive id returns the empty list before the map is cleared.
					final int cruiseId = getArguments().getInt("ZDS_CRUISEID");
					if (cruiseId <= 0) {
						return items;
					}

					final Context ctx = getActivity().getApplicationContext();
					((SKMapSurfaceViewIMap) mapPresenter).clearMapContent();
					// Clearing both the map and itemsById first means a reload never shows stale
					// markers or balloon data.
					itemsById.clear();

					// Set once, from the first polyline drawn.
					SKBoundingBox boundingBox = null;
					// Points of the polyline being built; the list restarts at each crossing of
					// the 180 meridian.
					final ArrayList<SKCoordinate> keyPoints = new ArrayList<SKCoordinate>();
					SKCoordinate previousPoint = null;
					cursor = AppConstants.queryDestinations(getDatabase());
					if (cursor != null) {
						// Rewinds to before the first row, so moveToNext in the loop visits every
						// row.
						cursor.moveToPosition(-1);
					}
					// Each polyline takes the next id, so the first one drawn has id 11.
					int polylineId = 10;
					final Typeface font = FontProvider.getSeventhArabicFont(ctx);
					final SKMapSurfaceView surface = ((SKMapSurfaceViewIMap) mapPresenter).getMapSurfaceView();
					MarkerAnnotation activeAnnotation = null;
					// Every destination row is scanned here and filtered by cruise id in the loop,
					// not in the query.
					while (cursor != null && cursor.moveToNext()) {
						if (cruiseId != cursor.getInt(cursor.getColumnIndex("ZDS_CRUISEID"))) {
							continue;
						}
						final String coordinates = cursor.getString(cursor.getColumnIndex(
								"ZDESTINATION_GEOPOINT"));
						if (!CommonUtils.isEmpty(coordinates)) {
							final String[] parts = coordinates.split(";");
							// The geopoint text must be two numbers split by a semicolon, the
							// first used as latitude and the second as longitude. An empty value
							// or any other shape skips the row, with no marker or route point.
							if (parts.length == 2) {
								// A non-numeric part throws NumberFormatException, which ends the
								// whole loop through the outer catch. Later rows, the last
								// polyline and the camera fit are then skipped.
								final double x = Double.valueOf(parts[0]);
								final double y = Double.valueOf(parts[1]);
								if (MapUtils.isValidCoordinate(x, y)) {
									// The longitude goes first, which matches how
									// previousPoint.getLongitude is compared with y below.
									final SKCoordinate nextPoint = new SKCoordinate(y, x);

									// Check for edges
									if (previousPoint != null) {
										// Longitudes are moved into 0..360, so -170 becomes 190
										// and 170 stays 170. A leg crossing the 180 meridian then
										// shows as one value above 180 and one below, with a gap
										// under 180.
										final double previousLongitude = (previousPoint.getLongitude() + 360) % 360;
										final double nextLongitude = (y + 360) % 360;
										// Worked case: previous point at latitude 10, longitude
										// -170 (190), next point at latitude 20, longitude 170.
										// The gap 190-170=20 is under 180, so the leg crosses
										// heading west.
										if (previousLongitude > 180 && nextLongitude < 180 && previousLongitude - nextLongitude < 180) {
											final double px = previousPoint.getLatitude();
											final double py = previousPoint.getLongitude();
											// dx unwraps the next longitude to y-360 before
											// subtracting: -180-(180-170)-(-170) = -20, and dy =
											// 20-10 = 10.
											final double dx = -180 - (180 - y) - py;
											final double dy = x - px;
											final double slope = dy / dx;
											final double c = px - py * slope;
											// Latitude of the leg at longitude -180: slope -0.5, c
											// = 10-(-170)(-0.5) = -75, edge = 90-75 = 15, halfway
											// between 10 and 20.
											final double edge = slope * -180 + c;
											// Only a gap under 180 (the dateline) gets here, so the
											// end longitude is -180; the next segment starts at the
											// opposite sign.
											final int o = 360 - Math.abs(previousLongitude - nextLongitude) < 180 ? 0 : -180;

											// The crossing point closes the current segment before
											// it is drawn.
											keyPoints.add(new SKCoordinate(o, edge));

											// Draw polyline & reset
											polylineId += 1;
											surface.addPolyline(MapSetup.createPolyline(polylineId,
													keyPoints, getResources()));
											if (boundingBox == null) {
												// A route that crosses the meridian is therefore
												// fitted to its part before the first crossing.
												boundingBox = BoundingBox.enclosing(keyPoints);
											}

											keyPoints.clear();
											// The new segment opens at the opposite edge with the
											// same latitude, so no line is drawn across the whole
											// map.
											keyPoints.add(new SKCoordinate(o * -1, edge));
										} else if (previousLongitude < 180 && nextLongitude > 180 && nextLongitude - previousLongitude < 180) {
											final double px = previousPoint.getLatitude();
											final double py = previousPoint.getLongitude();
											// Mirror case heading east: previous 170 and next -170
											// (190) give dx = 180+(180-170)-170 = 20, and edge is
											// the leg's latitude at +180.
											final double dx = 180 + (180 + y) - py;
											final double dy = x - px;
											final double slope = dy / dx;
											final double c = px - py * slope;
											final double edge = slope * 180 + c;
											// The gap is under 180 here as well, so 360 minus the
											// gap is over 180 and o is always 180; the next
											// segment restarts at -180.
											final int o = 360 - Math.abs(previousLongitude - nextLongitude) < 180 ? 0 : 180;

											keyPoints.add(new SKCoordinate(o, edge));

											// Draw polyline & reset
											polylineId += 1;
											surface.addPolyline(MapSetup.createPolyline(polylineId,
													keyPoints, getResources()));
											if (boundingBox == null) {
												boundingBox = BoundingBox.enclosing(keyPoints);
											}

											keyPoints.clear();
											keyPoints.add(new SKCoordinate(o * -1, edge));
										}
									}

									// Add point to list
									keyPoints.add(nextPoint);
									previousPoint = nextPoint;

									// The row _id becomes both the marker id and the itemsById
									// key, which links a selected marker back to its balloon data.
									final int id = cursor.getInt(cursor.getColumnIndex("_id"));
									// Day number of the stop, taken from its start date after
									// conversion from local time to GMT; it becomes the marker
									// text.
									final int dayNumber = AppConstants.cruiseDayNumber(
											cursor, CommonUtils.localToGmt(cursor.getLong(cursor.getColumnIndex(
													"zdestinations_zstartdate")))
									);

									// create annotation
									final MarkerAnnotation annotation = UiHelper.createMarkerAnnotation(
											id, x, y, false,
											themeColor,
											String.format("%d", dayNumber),
											ctx, font
									);
									// Only the first valid stop is returned, so that onPostExecute
									// opens its balloon; every stop still gets a marker on the
									// map.
									if (activeAnnotation == null) {
										items.add(annotation);
										activeAnnotation = annotation;
									}
									((SKMapSurfaceViewIMap) mapPresenter).addAnimatedAnnotation(annotation,
											SKAnimationSettings.ANIMATION_NONE);
									// Built now, while the cursor is on this row, because
									// buildLabel reads the current row.
									itemsById.put(id, buildLabel(cursor, ctx, id, dayNumber, x, y));
								}
							}
						}
					}
					// Draws the last open segment. With no valid stop, nothing is drawn and the
					// camera is not moved.
					if (keyPoints.size() > 0) {
						polylineId += 1;
						surface.addPolyline(
								MapSetup.createPolyline(polylineId, keyPoints, getResources()));

						// create bounding box
						if (boundingBox == null) {
							// With no crossing, the box covers the whole route.
							boundingBox = BoundingBox.enclosing(keyPoints);
						}

						fitBox(boundingBox, 150, 150);
					}
				} catch (final Exception any) {
					// Any failure is logged and the partly built list is still returned, so
					// markers added before the error stay on the map.
					AppUtils.logException(any, false);
				} finally {
					AppUtils.closeCursor(cursor);
				}

				return items;
			}
		};
	}

	// --------------------------------------------------------------------------------
	// Baloon
	// --------------------------------------------------------------------------------

	@Override
	public final void onAnnotationSelected(SKAnnotation annotation) {
		// A marker tap takes the same path as the balloon opened automatically after loading.
		showItineraryBalloon(annotation);
	}

	private void showItineraryBalloon(SKAnnotation annotation) {
		// Returns without action when the balloon layout is not bound, after onDestroy, or before
		// any stop has been loaded.
		if (balloonMainLayout == null || annotation == null || itemsById == null || itemsById.isEmpty()) {
			return;
		}

		// do lookup
		final LocationLabel info = itemsById.get(annotation.getUniqueID());
		// A marker whose id has no entry in itemsById opens nothing.
		if (info == null) {
			return;
		}

		// remove item
		clearAnnotations();
		((SKMapSurfaceViewIMap) mapPresenter).removeAnnotation(info.annotationId);

		// add current annotation
		final Context ctx = getActivity().getApplicationContext();
		final Typeface font = FontProvider.getSeventhArabicFont(ctx);
		// The tapped marker is removed and drawn again by addMarker with the flag true. A
		// flag-false copy with the same id, position and day text is kept in secondaryAnnotation.
		secondaryAnnotation = UiHelper.createMarkerAnnotation(
				info.annotationId,
				info.getLatitude(), info.getLongitude(), false,
				themeColor, info.plainText,
				ctx, font
		);
		((SKMapSurfaceViewIMap) mapPresenter).addMarker(UiHelper.createMarkerAnnotation(
				info.annotationId,
				info.getLatitude(), info.getLongitude(), true,
				themeColor, info.plainText,
				ctx, font
		));

		// update balloon
		((TextView) balloonMainLayout.findViewById(R.id.balloon_item_title)).setText(info.title);
		final TextView dateView = (TextView) balloonMainLayout.findViewById(R.id.dateTV);
		// The date badge shows the day number on the theme colour.
		dateView.setBackgroundColor(themeColor);
		dateView.setText(info.plainText);
		final TextView departureView = (TextView) balloonMainLayout.findViewById(R.id.departureInfoBtn);
		// The departure line is shown only when there is arrival or departure text; otherwise it
		// is removed from the layout.
		if (!CommonUtils.isNullOrEmpty(info.richText)) {
			departureView.setText(info.richText);
			departureView.setVisibility(View.VISIBLE);
		} else {
			departureView.setVisibility(View.GONE);
		}
		final ImageView photoView = (ImageView) balloonMainLayout.findViewById(R.id.photoIV);
		// The image is cached in the app cache directory under a file key derived from its URL.
		// With no URL the photo view is hidden.
		if (!CommonUtils.isEmpty(info.pictureUrl)) {
			photoView.setVisibility(View.VISIBLE);
			ImageLoader.loadImage(CommonUtils.toFileKey(info.pictureUrl), info.pictureUrl, photoView,
					StoragePaths.getInstance(balloonMainLayout.getContext()).getCacheDir());
		} else {
			photoView.setVisibility(View.GONE);
		}

		// Slides in only when hidden, so selecting another marker while the balloon is open just
		// updates its content.
		if (balloonMainLayout.getVisibility() == View.GONE) {
			UiHelper.slideInView(balloonMainLayout);
		}
	}

	// --------------------------------------------------------------------------------
	// Static Helpers
	// --------------------------------------------------------------------------------

	static LocationLabel buildLabel(
			Cursor cursor, Context ctx,
			int id, int dayNumber,
			double x, double y) {

		// Reads only the cursor's current row, so the caller must keep the cursor on the stop
		// being labelled.
		final LocationLabel point = new LocationLabel(x, y);
		point.richText = AppConstants.formatArrivalDeparture(cursor, ctx);
		point.annotationId = id;
		point.plainText = String.format("%d", dayNumber);
		point.title = String.format("%s %d", ctx.getString(R.string.Day), dayNumber);

		// Day value passed to dayLabel when a main stop's title is built.
		final int dayNr = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY"));

		final String tripGuideLocalName = cursor.getString(cursor.getColumnIndex(
				"ZDS_GUIDENAME"));
		// A null column becomes an empty string, and splitting it gives one empty field, so
		// hasFirstVisit needs a second field that is not empty.
		final String[] firstVisit = CommonUtils.nullToEmpty(
				cursor.getString(cursor.getColumnIndex("ZFIRSTVISITINFO")))
				.split("---###---");
		final boolean hasFirstVisit = firstVisit.length > 1 && !CommonUtils.isEmpty(
				firstVisit[1]);

		final String sku = cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"));
		final String travelType = cursor.getString(cursor.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
		final boolean defaultType = "default_new".equalsIgnoreCase(
				travelType);
		// A main stop needs ZDS_ZMAINTRIP above zero and a travel type other than default_new,
		// compared without case.
		final boolean isMainCap = cursor.getInt(cursor.getColumnIndex(
				"ZDS_ZMAINTRIP")) > 0 && !defaultType;
		final int zIdm = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
		// Stops with no sku or with the ghost_city sku take this branch; every other sku takes the
		// else branch.
		if (CommonUtils.isEmpty(sku) || "ghost_city".equalsIgnoreCase(sku)) {
			final String pictureUrl = cursor.getString(cursor.getColumnIndex(
					"ZDS_ZPICTUREURI"));
			// The stored picture is used when there is no first-visit entry, or when the stop is
			// not main and ZDS_ZIDM is positive. Otherwise the image comes from the first-visit
			// entry, and failing that from the guide list.
			if (!CommonUtils.isEmpty(pictureUrl) && (!hasFirstVisit || (!isMainCap && zIdm > 0))) {
				point.pictureUrl = pictureUrl;
			} else if (hasFirstVisit) {
				// Fields 2 and 3 are read only when the first-visit entry has them.
				String url = firstVisit.length > 3 ? firstVisit[3] : null;
				// build the URL when none is stored
				if (CommonUtils.isEmpty(url) && firstVisit.length > 2) {
					// A non-numeric third field throws here. The exception leaves buildLabel and
					// ends the route loop through its catch.
					final int bytes = Integer.valueOf(firstVisit[2]);
					url = ImageUrls.buildImageUrl(bytes, firstVisit[1]);
				}
				point.pictureUrl = url;
			} else {
				final boolean dt = CommonUtils.isEmpty(travelType) || "default".equalsIgnoreCase(
						travelType);
				// Empty or default travel types search a one-entry list built from the sku and
				// ZDS_ZIDM in the same field format; other types use the stored
				// ZDS_GUIDE_MAP_LIST.
				final String guideSearchList = dt ?
						sku + "---###----1---###---" + zIdm + "---###----1"
						: cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_MAP_LIST"));
				final String[] uri = findValidGuideEntry(guideSearchList);
				if (!CommonUtils.isEmptyArray(uri)) {
					// The fourth field of the chosen entry, its download URL, becomes the picture.
					point.pictureUrl = uri[3];
				}
			}
			// Retrieve the name
			if (isMainCap) {
				// Main stops are titled from the first-visit entry and ZDS_ZDAY; other stops use
				// ZDS_ZNAME2 when it is not empty.
				point.title = AppConstants.dayLabel(firstVisit, dayNr, ctx);
			} else {
				final String name2 = cursor.getString(cursor.getColumnIndex(
						"ZDS_ZNAME2"));
				if (!CommonUtils.isEmpty(name2)) {
					point.title = name2;
				} else {
					point.title = CommonUtils.nullToEmpty(cursor.getString(13));
				}
			}
		} else {
			// A main stop with first-visit fields builds its image URL from fields 2 and 1.
			// Otherwise the stored picture is used when present, and pictureUrl stays null when it
			// is not.
			if (isMainCap && firstVisit.length > 2 && !CommonUtils.isEmpty(firstVisit[1])) {
				point.pictureUrl = ImageUrls.buildImageUrl(Integer.valueOf(firstVisit[2]), firstVisit[1]);
			} else {
				final String pictureUrl = cursor.getString(cursor.getColumnIndex(
						"ZDS_ZPICTUREURI"));
				if (!CommonUtils.isEmpty(pictureUrl)) {
					point.pictureUrl = pictureUrl;
				}
			}
			// Title fallback order is ZDS_ZNAME2, then the day label for main stops, then
			// ZDS_ZNAME, then ZDS_GUIDENAME.
			String name = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2"));
			if (CommonUtils.isEmpty(name)) {
				if (isMainCap) {
					name = AppConstants.dayLabel(firstVisit, dayNr, ctx);
				} else if (CommonUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME")))) {
					name = tripGuideLocalName;
				} else {
					name = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME"));
				}
			}
			point.title = name;
		}

		return point;
	}

	/** Fields of one guide entry: sku, name, id and download URL. */
	private static final int GUIDE_FIELD_COUNT = 4;

	/**
	 * Entries are split on _#_ and fields on ---###---. The first entry with exactly four fields
	 * and a download URL that is neither empty nor -1 is returned whole; for example
	 * a---###---b---###---c---###---u gives a, b, c, u. An entry ending in -1 or with three fields
	 * is skipped, and null comes back when no entry qualifies.
	 */
	private static String[] findValidGuideEntry(String searchList) {
		if(CommonUtils.isEmpty(searchList)) {
			return null;
		}

		final String[] guides = searchList.split("_#_");
		for (String guide : guides) {
			final String[] info = guide.split(
					"---###---");
			if (info.length == GUIDE_FIELD_COUNT) {
				final String downloadUrl = info[3];
				if (!CommonUtils.isEmpty(downloadUrl) && !"-1".equalsIgnoreCase(downloadUrl)) {
					return info;
				}
			}
		}

		return null;
	}
}
