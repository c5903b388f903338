/*
 * Map view that stacks places, route lines, favourites, the user's position and balloons over a
 * base map, and passes taps to a BalloonEventHandler. The constructor builds the ordered overlay
 * list once with setupOverlays. Place lists are then filled either directly (favourites, cursor
 * pages) or by a single AsyncTask whose result replaces the primary list on the UI thread. The
 * route, street-view and cursor loaders each replace the contents of one shared polyline layer.
 * Marker drawables are cached by icon name in two maps. c() sets destroyed before releasing the
 * overlays, and many methods check destroyed or null fields so they do nothing after teardown.
 */
package com.velbevik.osm.views.mapview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.dao.MtripDao;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.model.CityQueries;
import com.velbevik.model.Poi;
import com.velbevik.model.CityAreaModel;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.markers.MarkerViewFactory;
import com.velbevik.osm.views.overlay.PolylineOverlay;
import com.velbevik.osm.views.overlay.StreetViewOverlay;
import com.velbevik.osm.views.overlay.MyLocationOverlay;
import com.velbevik.osm.views.overlay.TextOverlay;
import com.velbevik.osm.views.overlay.BaseOverlay;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EmptyHolder;
import com.velbevik.tools.FontProvider;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.mapsforge.a.a.a_2;
import org.mapsforge.android.maps.MapView;

/**
 * Base map view showing POIs, routes, favorites and balloons.
 */
public abstract class PoiMapView extends MapView implements com.velbevik.map.MapController
{

	/**
	 * Created on first use by showBalloon, and nulled in c().
	 */
	private BalloonOverlay balloonOverlay;
	/**
	 * Created on first use by getUserPositionRouting and moved by updateRouteLocation.
	 */
	private BaseOverlay routingOverlay;

	protected BalloonEventHandler balloonEventHandler;

	/**
	 * The route start and end markers. loadPoisAsync adds them back to the secondary list after
	 * every background load.
	 */
	protected ItemOverlay fromItem;
	protected ItemOverlay toItem;
	/**
	 * Only one load runs at a time: loadPoisAsync and pause cancel the previous task before it is
	 * replaced or cleared.
	 */
	AsyncTask<Void,Void,Boolean> loadTask;
	private ItemOverlay accomodationItem;
	private MyLocationOverlay myLocationOverlay;
	/**
	 * Added to the overlay list only when cityFilter is set, but it is always constructed so later
	 * calls never see null.
	 */
	final com.velbevik.osm.views.overlay.FavoritesOverlay favoritesOverlay = new com.velbevik.osm.views.overlay.FavoritesOverlay<AirportPoint>();

	/**
	 * Both a overrides return false, so this list never takes a touch.
	 */
	protected com.velbevik.osm.views.overlay.ListOverlay noopOverlay = new com.velbevik.osm.views.overlay.ListOverlay<AirportPoint>(16, 18)
	{

		@Override
		public final boolean a(MotionEvent event, MapView view)
		{
			return false;
		}

		@Override
		public final boolean a(MapView view)
		{
			return false;
		}
	};

	protected com.velbevik.osm.views.overlay.ListOverlay poiOverlay = new com.velbevik.osm.views.overlay.ListOverlay<AirportPoint>(-1, 9);

	/**
	 * These initializers call overridable methods while the object is still being built, so an
	 * override runs before the subclass's own fields are set and must not rely on them.
	 */
	protected com.velbevik.osm.views.overlay.ListOverlay primaryOverlay = this.createPrimaryOverlay();

	protected com.velbevik.osm.views.overlay.ListOverlay secondaryOverlay = this.createSecondaryOverlay();

	com.velbevik.osm.views.overlay.RouteOverlay pathOverlay = new com.velbevik.osm.views.overlay.RouteOverlay();

	org.mapsforge.android.maps.c.b polylineLayer = new org.mapsforge.android.maps.c.b();

	/**
	 * Icons for highlighted or selected items, keyed only by icon name, so two items with the same
	 * name share one drawable even if their icon codes differ.
	 */
	HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();

	/**
	 * Icons for items that are neither highlighted nor selected, keyed the same way as
	 * drawableCache.
	 */
	HashMap<String, Drawable> drawableCacheAlt = new HashMap<String, Drawable>();

	protected final MtripDao database;

	/**
	 * The area shown. While it is null, loadPoisAsync and selectItem return at once, and
	 * onSizeChanged does not reload.
	 */
	protected BoundingBox mapTileDef;

	boolean myLocationEnabled = false;

	/**
	 * Set only by c(). Icon lookups, j() and redraw requests check it and do nothing afterwards.
	 */
	private boolean destroyed = false;

	AppSettings settings = AppSettings.getInstance(this.getContext());

	public PoiMapView(final Context context, final MtripDao db)
	{
		super(context);

		this.setClickable(true);
		this.setBuiltInZoomControls(true);
		database = db;
		// Runs after the field initializers, so every overlay it adds already exists.
		this.setupOverlays();

		// A null key makes getMapTileFile fall back to the app name.
		this.configKey = null;
	}

	private String configKey;

	protected void setupOverlays()
	{
		final List<org.mapsforge.android.maps.c.d> overlays = this.getOverlays();

		// Overlays are appended in this order: location, routing marker, polyline layer, primary
		// list, secondary list, path, favourites (only with cityFilter), POIs, and the balloon
		// last.
		overlays.add(this.getMyLocationOverlay());
		overlays.add(this.getUserPositionRouting());

		if (this.polylineLayer != null && !overlays.contains(this.polylineLayer))
		{
			overlays.add(this.polylineLayer);
		}

		if (!overlays.contains(this.primaryOverlay))
		{
			overlays.add(this.primaryOverlay);
		}

		if (!overlays.contains(this.secondaryOverlay))
		{
			overlays.add(this.secondaryOverlay);
		}
		if (this.pathOverlay != null)
		{
			// Removing before adding keeps a single entry for the path overlay and puts it after
			// the two item lists.
			overlays.remove(this.pathOverlay);
			overlays.add(this.pathOverlay);
		}

		if (GuideCache.get(this.getApplicationContext()).cityFilter)
		{
			overlays.add(this.favoritesOverlay);
		}

		overlays.add(this.poiOverlay);

		// Creates the balloon if needed and clears its text before it is added.
		overlays.add(this.showBalloon(null));

	}

	public MyLocationOverlay getMyLocationOverlay()
	{
		// Built and enabled only once. Later calls return the same overlay.
		if (this.myLocationOverlay == null)
		{
			final Drawable drawable = this.getResources().getDrawable(R.drawable.position_gps);
			this.myLocationOverlay = new MyLocationOverlay(this.getContext(), this, org.mapsforge.android.maps.c.c.a(drawable));
			this.myLocationOverlay.enable();
		}

		return this.myLocationOverlay;
	}

	public BaseOverlay getUserPositionRouting()
	{
		if (this.routingOverlay == null)
		{
			// The routing marker is drawn from an inflated layout, which is laid out and then
			// turned into a bitmap.
			final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final View v = inflater.inflate(R.layout.user_routing_marker_vector_layout, null);

			AppUtils.layoutView(v);
			
			Bitmap bitmap = MapUtils.viewToDrawable(this.getContext(), v).getBitmap();
			this.routingOverlay = new BaseOverlay(this, org.mapsforge.android.maps.c.c.b(bitmap),8);
		}

		return this.routingOverlay;
	}

	public Context getApplicationContext()
	{
		return this.getContext().getApplicationContext();
	}

	public final TextOverlay showBalloon(final String item)
	{
		if (this.balloonOverlay == null)
		{
			this.balloonOverlay = new BalloonOverlay(this.getContext(), this);
		}

		// Each call replaces the balloon's text; null shows an empty label, as getLabel returns ""
		// for it.
		this.balloonOverlay.setItem(item);

		return this.balloonOverlay;
	}

	public static String confSubjectKey(int subjectId)
	{
		// Lower-cased with the default locale; for example subject 42 gives "conf_subject_42".
		return ("CONF_SUBJECT_" + subjectId).toLowerCase(Locale.getDefault());
	}

	public static final class BalloonOverlay extends TextOverlay<String>
	{
		public BalloonOverlay(final Context context, final MapView mapView)
		{
			super(context, mapView);
		}

		@Override
		public final float getTextSize(final Context context)
		{
			return context.getResources().getDimension(R.dimen.view_marker_text_size_number);
		}

		@Override
		public final String getLabel()
		{
			return this.item != null ? this.item : "";
		}
	}

	protected abstract org.mapsforge.android.maps.c.f createOverlayForItem(AirportPoint item);

	protected com.velbevik.osm.views.overlay.ListOverlay createSecondaryOverlay()
	{
		return new com.velbevik.osm.views.overlay.ListOverlay(-1, 12);
	}

	protected com.velbevik.osm.views.overlay.ListOverlay createPrimaryOverlay()
	{
		return new com.velbevik.osm.views.overlay.ListOverlay(this.getDefaultZoomMinLevel(), 15);
	}

	public int getDefaultZoomMinLevel()
	{
		return -1;
	}

	@Override
	public void setEnableMyLocation(boolean enabled)
	{
		this.myLocationEnabled = enabled;
	}

	public final void reloadMapTiles()
	{
		File mapTileFile = this.getMapTileFile(this.getContext());
		// Falls back to the app name's map file when configKey is blank.
		this.a(mapTileFile);
	}

	protected File getMapTileFile(Context context)
	{
		if (!CommonUtils.isBlank(this.configKey))
		{
			return new File(StoragePaths.getInstance(context).getMapFileInMaps(this.configKey));
		}
		return new File(StoragePaths.getInstance(context).getMapFileInMaps(AppSession.getInstance(context).getAppName()));
	}

	public final void setStartAndEndItems(final Poi startPoi, final Poi endPoi)
	{
		// A null start or end leaves the current marker of that kind as it was.
		if (startPoi != null)
		{
			final AirportPoint point = new AirportPoint(startPoi);
			this.fromItem = this.createItemOverlay(point);

			final List items = this.secondaryOverlay.getItems();
			// Removing before adding keeps one entry when the list already holds an equal item,
			// and moves it to the end.
			items.remove(this.fromItem);
			items.add(this.fromItem);
		}

		if (endPoi != null)
		{
			final AirportPoint endPoint = new AirportPoint(endPoi);

			this.toItem = this.createItemOverlay(endPoint);
			final List items = this.secondaryOverlay.getItems();

			items.remove(this.toItem);
			items.add(this.toItem);
		}

		// Called once after both ends are set, even when both are null.
		this.getOverlayController().l();
	}
	
	public ItemOverlay createItemOverlay(AirportPoint point)
	{
		return new ItemOverlay(point);
	}

	public boolean showSingleItem(final Poi singlePoi)
	{
		boolean result = false;
		try
		{
			// Only a POI for which i() returns true is shown. Otherwise the method returns false
			// and changes nothing.
			if (singlePoi != null && singlePoi.i())
			{
				final AirportPoint mtripPoint = new AirportPoint(singlePoi);

				final ItemOverlay mtripItem = new ItemOverlay(mtripPoint);
				final List items = this.primaryOverlay.getItems();
				// The primary list is emptied so this item is the only one in it.
				items.clear();
				items.add(mtripItem);
				this.secondaryOverlay.setSelectedItem(mtripItem);
				this.addPathOverlayItem(this.createBalloonOverlayItem(mtripPoint));
				
				// Zooms to two levels below the maximum; for example a maximum of 18 gives 16.
				this.getMapViewPosition().a((byte) (this.getZoomLevelMax() - 2));
				this.getMapViewPosition().b(singlePoi);

				result = true;
			}
		}
		catch (final Exception ex)
		{
			AppUtils.logError(ex, false);
		}

		return result;
	}
	
	protected com.velbevik.osm.views.overlay.BalloonItemOverlay<AirportPoint> createBalloonOverlayItem(final AirportPoint mtripPoint)
	{
		return new com.velbevik.osm.views.overlay.BalloonItemOverlay(mtripPoint)
		{
			@Override
			public final android.graphics.drawable.Drawable a(a_2 geoPoint)
			{
				final AirportPoint airportPoint = (AirportPoint) geoPoint;
				// Reloads the POI from the database each time the balloon drawable is built.
				airportPoint.poi = Poi.findPoi(airportPoint.poiId, PoiMapView.this.database);

				// Category 900000 uses the balloon layout without an arrow and the app font; every
				// other category uses the factory's default balloon.
				if (airportPoint.category == 900000)
				{
					return MarkerViewFactory.createBalloonView(airportPoint, PoiMapView.this.getProjection(), PoiMapView.this.getContext(), R.layout.custom_balloon_overlay_osm_no_arrow,
							FontProvider.getMtripFont(PoiMapView.this.getContext()));
				}
				return MarkerViewFactory.createBalloonView(airportPoint, PoiMapView.this.getProjection(), PoiMapView.this.getContext());
			}

			@Override
			public final boolean c()
			{
				if (PoiMapView.this.balloonEventHandler != null && this.geoPoint != null)
				{
					PoiMapView.this.balloonEventHandler.onItemTapped((AirportPoint) this.geoPoint);
				}
				return true;
			}
		};
	}

	public final void addPathOverlayItem(final com.velbevik.osm.views.overlay.ItemOverlay item)
	{
		if (this.pathOverlay != null)
		{
			this.pathOverlay.addItem(item);
		}
	}

	public final void clearSelections()
	{
		this.resetOverlays(true);
	}

	public final void resetOverlays(final boolean reloadMap)
	{		
		// Each overlay is null-checked because c() nulls these fields.
		if(this.poiOverlay != null)
		{
			this.poiOverlay.setSelectedItem(null);
		}
		
		if (this.secondaryOverlay != null)
		{
			this.secondaryOverlay.setSelectedItem(null);
		}

		if (this.primaryOverlay != null)
		{
			this.primaryOverlay.setSelectedItem(null);
		}

		if (this.pathOverlay != null)
		{
			this.pathOverlay.setSelectedItem(null);
		}

		if (this.balloonOverlay != null)
		{
			// Hides the balloon but keeps its text.
			this.balloonOverlay.clearPosition();
		}

		if (reloadMap)
		{
			this.getOverlayController().l();
		}
	}

	public boolean showBitmapItem(final Poi singlePoi, final Bitmap bitmap)
	{
		boolean result = false;
		try
		{
			// Both the POI and the bitmap are needed; a null in either returns false and changes
			// nothing.
			if (singlePoi != null && bitmap != null)
			{
				final AirportPoint mtripPoint = new AirportPoint(singlePoi);

				final BitmapItemOverlay mtripItem = new BitmapItemOverlay(this, mtripPoint, bitmap);
				final List items = this.secondaryOverlay.getItems();
				
				// Clearing the secondary list also removes any start, end or accommodation markers
				// until something adds them again.
				items.clear();
				items.add(mtripItem);
				this.secondaryOverlay.setSelectedItem(mtripItem);
				this.addPathOverlayItem(this.createBitmapBalloonOverlay(mtripPoint, bitmap));
				// Centres on the POI but, unlike showSingleItem, keeps the zoom level.
				this.getMapViewPosition().b(singlePoi);
				result = true;
			}
		}
		catch (final Exception ex)
		{
			AppUtils.logError(ex, false);
		}

		return result;
	}

	protected final com.velbevik.osm.views.overlay.BalloonItemOverlay<AirportPoint> createBitmapBalloonOverlay(final AirportPoint item, final Bitmap bitmap)
	{
		return new com.velbevik.osm.views.overlay.BalloonItemOverlay(item)
		{
			@Override
			public android.graphics.drawable.Drawable a(a_2 geoPoint)
			{
				return MarkerViewFactory.createBalloonView((AirportPoint) geoPoint, PoiMapView.this.getProjection(), PoiMapView.this.getContext(), bitmap);
			}

			@Override
			public boolean c()
			{
				AirportPoint airportPoint;
				if (PoiMapView.this.balloonEventHandler != null && this.geoPoint != null)
				{
					airportPoint = (AirportPoint) this.geoPoint;

					PoiMapView.this.balloonEventHandler.onItemTapped(airportPoint);
				}
				return true;
			}
		};
	}
	
	public void setAccomodation(final Poi poi)
	{
		// Ignored when the view is an OsmMapView, or when poi is null.
		if (poi != null && !(this instanceof OsmMapView))
		{
			final AirportPoint point = new AirportPoint(poi);

			this.accomodationItem = this.createItemOverlay(point);

			final List items = this.secondaryOverlay.getItems();
			items.remove(this.accomodationItem);
			items.add(this.accomodationItem);

			this.getOverlayController().l();
		}
	}

	public void setNorthOrientation(float orientation)
	{
		// Returns unless my-location is on, its overlay exists, and the region from
		// getMapViewPosition().a() contains the last location.
		if (!this.myLocationEnabled || this.myLocationOverlay == null || !this.getMapViewPosition().a().containsLocation(this.myLocationOverlay.getLocation()))
		{
			return;
		}

		this.myLocationOverlay.setOrientation(orientation);

		this.getOverlayController().l();
	}

	public final Drawable getCachedIcon(final int category, final int iconCode, final String name)
	{
		// A category of zero or below, or a destroyed view, yields null and caches nothing.
		if (category > 0 && !this.destroyed)
		{
			Drawable result = this.drawableCache.get(name);

			// Categories 900000 and 900002 get a text icon in the app font; 900002 shows "!" in
			// place of the name. The result is still cached under the name.
			if (result == null && (category == 900000 || category == 900002))
			{
				result = MarkerViewFactory.createTextIconDrawable(iconCode, category == 900002 ? "!" : name, this.getContext(), FontProvider.getMtripFont(this.getContext()));
				this.drawableCache.put(name, result);
			}
			else if (result == null)
			{
				// Other categories get a plain icon, also cached by name, so later calls with the
				// same name return the stored drawable.
				result = MarkerViewFactory.createIconDrawable(iconCode, name, this.getContext());
				this.drawableCache.put(name, result);
			}

			return result;
		}
		else
		{
			return null;
		}
	}

	public final Drawable getCachedIconAlt(final int category, final int iconCode, final String name)
	{
		if (category > 0 && !this.destroyed)
		{
			Drawable result = this.drawableCacheAlt.get(name);

			if (result == null && (category == 900000 || category == 900002))
			{
				// Same category rules as getCachedIcon. Here every icon goes through
				// createIconDrawableWithFont, passing a null font for ordinary categories.
				result = MarkerViewFactory.createIconDrawableWithFont(iconCode, category == 900002 ? "!" : name, this.getContext(), FontProvider.getMtripFont(this.getContext()));
				this.drawableCacheAlt.put(name, result);
			}
			else if (result == null)
			{
				result = MarkerViewFactory.createIconDrawableWithFont(iconCode, name, this.getContext(), null);
				this.drawableCacheAlt.put(name, result);
			}

			return result;
		}
		else
		{
			return null;
		}
	}

	public void setBaloonEvenHandler(final BalloonEventHandler handler)
	{
		this.balloonEventHandler = handler;
	}

	/** The screen's balloon panel (its R.id.balloon_main_layout), kept with the map. */
	protected View balloonPanel;

	public void setNewViewBalon(final View balloon)
	{
		this.balloonPanel = balloon;
	}

	protected synchronized void loadPoisAsync()
	{
        // With no area set there is nothing to query, so no task is started.
        if(this.mapTileDef == null)
            return;

		if (this.loadTask != null)
		{
			// Cancels the running load so its onPostExecute, which checks isCancelled, does not
			// overwrite a newer result.
			this.loadTask.cancel(true);
			this.loadTask = null;
		}

		this.loadTask = new AsyncTask<Void, Void, Boolean>()
		{
			private List loadedItems;

			@Override
			protected void onPreExecute()
			{
			}

			@Override
			protected Boolean doInBackground(final Void[] params)
			{
                    return this.loadPois();

			}

			private Boolean loadPois()
			{
				try
				{
					// Wrapped in a synchronized list because the DAO fills it on the background
					// thread.
					final List items = Collections.synchronizedList(new ArrayList<>());

					Cursor subjectCursor = null;

					try
					{          
						final org.mapsforge.android.maps.b_2 mapViewPosition = PoiMapView.this.getMapViewPosition();

                        // At two or more levels below the maximum, POIs are loaded per city-area
                        // subject; closer in, all map POIs are loaded. For example, with a maximum
                        // of 18, zoom 16 takes the per-subject branch and 17 takes the other.
                        boolean singleCategory = mapViewPosition.b() <= getZoomLevelMax() - 2;

						if (singleCategory)
						{
							subjectCursor = CityAreaModel.queryCityAreas(PoiMapView.this.database);

							ArrayList<Integer> subjects = new ArrayList<Integer>();
							// Reading stops early if the view is destroyed while the cursor is
							// still being read.
							while (subjectCursor != null && subjectCursor.moveToNext() && !PoiMapView.this.destroyed)
							{
								subjects.add(subjectCursor.getInt(subjectCursor.getColumnIndex("ZIDMTRIP")));
							}

							com.velbevik.dao.MapPoiDao.loadPoisForSubjects(mapViewPosition.a(), items, PoiMapView.this, subjects, PoiMapView.this.database);
						}
						else
						{
							com.velbevik.dao.MapPoiDao.loadMapPois(mapViewPosition.a(), items, PoiMapView.this, PoiMapView.this.database);
						}
						
						// Keeps the items for onPostExecute, which swaps them in on the UI thread.
						this.loadedItems = items;
						return true;
					}
					catch (final Exception ex)
					{
						AppUtils.logError(ex, false);
					}
					finally
					{
						// Closes the subject cursor whether the query succeeded or failed; it is
						// still null in the all-POIs branch.
						AppUtils.closeCursor(subjectCursor);
					}
				}
				catch (Exception e)
				{
					AppUtils.logError(e, false);
				}
				// Reached only after an exception, so onPostExecute leaves the lists unchanged.
				return false;
			}

			@Override
			protected void onPostExecute(final Boolean result)
			{
			    // Skips the swap when loading failed, the task was cancelled, or n() returns true.
			    if (!result || this.isCancelled() || PoiMapView.this.n())
                    return;

			    // The loaded items replace the primary list in one step on the UI thread.
			    PoiMapView.this.primaryOverlay.setItems(this.loadedItems);

			    final List poiItems = PoiMapView.this.secondaryOverlay.getItems();

			    if (PoiMapView.this.fromItem != null)
			    {
			        // The route ends are removed and added again so they stay in the secondary
			        // list once each, at its end.
			        poiItems.remove(PoiMapView.this.fromItem);
			        poiItems.add(PoiMapView.this.fromItem);
			    }

			    if (PoiMapView.this.toItem != null)
			    {
			        poiItems.remove(PoiMapView.this.toItem);
			        poiItems.add(PoiMapView.this.toItem);
			    }

			    PoiMapView.this.getOverlayController().l();
            
			}
		};

		this.loadTask.execute();
	}

	public BoundingBox getMapTileDef()
	{
		return this.mapTileDef;
	}

	public interface BalloonEventHandler
	{
		void onItemTapped(AirportPoint item);

        void onBalloonItemTapped(org.mapsforge.android.maps.c.f overlay, AirportPoint item, com.velbevik.osm.views.overlay.ItemOverlay balloon);

        void onBalloonItemLongPressed(AirportPoint item);

        /** The same as onBalloonItemTapped. */
        default void a(org.mapsforge.android.maps.c.f overlay, AirportPoint item, com.velbevik.osm.views.overlay.ItemOverlay balloon)
        {
            // Only forwards to onBalloonItemTapped, so an implementation needs just that method.
            this.onBalloonItemTapped(overlay, item, balloon);
        }
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// A resize reloads favourites and places with deferDrawing false, but only once an area is
		// known.
		if (this.mapTileDef != null)
		{
			this.reloadFavorites(false);
		}
	}
	
	@Override
	public void a(final BoundingBox tileDef, final boolean zoomForBounds, final boolean needReload)
	{
		// The area is stored before the null check, so passing null clears it and does nothing
		// else.
		this.mapTileDef = tileDef;

		if (this.mapTileDef == null)
			return;

		final a_2 mapCenterPoint = tileDef.getCenter();

		// Bounds and minimum zoom are applied when the definition is a guide type or when
		// cityFilter is off.
		if (tileDef.guideType || !GuideCache.get(this.getApplicationContext()).cityFilter)
		{
			this.a(tileDef.maxLatitude, tileDef.minLatitude, tileDef.maxLongitude, tileDef.minLongitude);

			final org.mapsforge.android.maps.d zoomControls = this.getMapZoomControls();

			if (!GuideCache.get(this.getApplicationContext()).cityFilter)
			{
				// Without cityFilter the minimum zoom comes from the tile definition; a guide-type
				// definition with cityFilter uses a fixed minimum of 6.
				zoomControls.b((byte) tileDef.minZoom);
			}
			else
			{
				// A guide-type definition with cityFilter on uses a fixed minimum zoom of 6.
				zoomControls.b((byte) 6);
			}
		}

		if (GuideCache.get(getApplicationContext()).cityFilter)
		{			
			if (tileDef.guideType)
			{
				// For a guide type the primary list uses one level below the definition's maximum;
				// for example a maxZoom of 18 gives 17.
				this.primaryOverlay.setZoomLevel(tileDef.maxZoom - 1);

				this.favoritesOverlay.setZoomRange(tileDef.minZoom, tileDef.maxZoom);
			}
			else
			{
				// For other definitions the primary zoom level is the lower of the current box's
				// maximum and this definition's, and the favourites range follows the current box.
				final BoundingBox boundingBox = BoundingBox.current(this.database);

				this.primaryOverlay.setZoomLevel(Math.min(boundingBox.maxZoom, tileDef.maxZoom));

				this.favoritesOverlay.setZoomRange(boundingBox.minZoom, boundingBox.maxZoom);
			}
		}

		// Zooming to the bounds happens only with cityFilter on. It uses the zoom from
		// computeZoomCenter (element 0) but centres on the definition's own centre.
		if (zoomForBounds && GuideCache.get(getApplicationContext()).cityFilter)
		{
			final double[] zoomLatLon = MapUtils.computeZoomCenter(this, tileDef.minLatitude, tileDef.maxLatitude, tileDef.minLongitude, tileDef.maxLongitude);

			this.getMapViewPosition().a((byte) zoomLatLon[0]);
			this.getMapViewPosition().a(mapCenterPoint.getLatitude(), mapCenterPoint.getLongitude());
		}

		if (needReload)
		{
			this.j();
		}
	}

	@Override
	public final void j()
	{
		// After teardown super.j() is not called.
		if (!this.destroyed)
		{
			super.j();
		}
	}

	@Override
	public final void a(final android.location.Location location, final boolean centerLocation)
	{
		// Before the location overlay exists, or after c() nulls it, the location is dropped.
		if(this.myLocationOverlay == null)
		    return;

		this.myLocationOverlay.updateLocation(location);

		// The map follows the location only when autoCenter is on, the caller asks for it, and the
		// location is not null.
		if (this.autoCenter && centerLocation && location != null)
		{
			this.centerMap(location.getLatitude(), location.getLongitude());
		}
	}

	@Override
	public void c()
	{
		this.getClass().getName();
		new EmptyHolder();

		// Set first, so icon lookups, j() and redraw requests stop while the rest of the teardown
		// runs.
		this.destroyed = true;
		super.c();
		this.settings = null;

		if (this.drawableCacheAlt != null)
		{
			this.drawableCacheAlt.clear();
		}

		this.drawableCacheAlt = null;

		if (this.drawableCache != null)
		{
			this.drawableCache.clear();
		}
		this.drawableCache = null;

		if (this.polylineLayer != null)
		{
			this.polylineLayer.d();
		}
		this.polylineLayer = null;

		if (this.primaryOverlay != null)
		{
			this.primaryOverlay.d();
		}
		this.primaryOverlay = null;

		if (this.secondaryOverlay != null)
		{
			this.secondaryOverlay.d();
		}
		this.secondaryOverlay = null;

		// favoritesOverlay is final, so it is released but its field is not nulled.
		if (this.favoritesOverlay != null)
		{
			this.favoritesOverlay.d();
		}

		if (this.poiOverlay != null)
		{
			this.poiOverlay.d();
		}

		this.balloonEventHandler = null;

		if (this.pathOverlay != null)
		{
			this.pathOverlay.d();
		}
		this.pathOverlay = null;
		this.myLocationOverlay = null;

		this.routingOverlay = null;

		this.fromItem = null;
		this.toItem = null;
		this.accomodationItem = null;

		this.mapTileDef = null;
		this.poiOverlay = null;
		this.balloonOverlay = null;
		this.configKey = null;
	}

	@Override
	public final boolean a(final MotionEvent e)
	{

		// The POI, balloon and path overlays are tried in that order. The first one whose a(e,
		// this) returns true handles the event and returns its a(this) result.
		if (this.poiOverlay != null && this.poiOverlay.a(e, this))
		{
			this.addPathOverlayItem(this.poiOverlay);
			return this.poiOverlay.a(this);
		}

		if (this.balloonOverlay != null && this.balloonOverlay.a(e, this))
		{
			this.addPathOverlayItem(this.balloonOverlay);
			return this.balloonOverlay.a(this);
		}

		if (this.pathOverlay != null && this.pathOverlay.a(e, this))
		{
			this.addPathOverlayItem(this.pathOverlay);
			return this.pathOverlay.a(this);
		}

		final boolean result = super.a(e);

		// If the base map does not handle the touch either, selections are cleared and the balloon
		// is hidden.
		if (!result)
		{
			this.resetOverlays(true);
		}

		return result;
	}

	@Override
	public final void k()
	{
		// Reloads favourites and places with deferDrawing true.
		this.reloadFavorites(true);
	}

	private void reloadFavorites(boolean deferDrawing)
	{
		this.refreshFavorites();
		// When SHOW_FAVORITE is true the favourites replace the primary list directly; otherwise
		// places load in the background.
		this.loadPois(this.settings.getBoolean("SHOW_FAVORITE", false), deferDrawing);
	}

	public void refreshFavorites()
	{
		// With cityFilter off there are no favourites to load.
		if (!GuideCache.get(this.getApplicationContext()).cityFilter)
        {
            return;
        }

		final List items = this.favoritesOverlay.getItems();
		// Boxes are loaded only while the list is empty, so the first successful load stays until
		// the list is cleared.
		if (items.isEmpty())
		{
			com.velbevik.dao.MapPoiDao.loadBoundingBoxes(items, this, this.database);
		}
	}

	public abstract class NumberedItemOverlay extends com.velbevik.osm.views.overlay.LabeledItemOverlay<AirportPoint>
	{
		public NumberedItemOverlay(final AirportPoint point)
		{
			super(point);
		}

		@Override
		public final float getMarkerTextSize()
		{
			return PoiMapView.this.getContext().getResources().getDimension(R.dimen.view_marker_text_size_number);
		}

		@Override
		public final String getMarkerText()
		{
			if (this.geoPoint != null)
			{
				// Shows the point's index as text; for example index 3 gives "3". A null point
				// gives "".
				return "" + ((AirportPoint) this.geoPoint).index;
			}
			return "";
		}

		@Override
		public final boolean d()
		{
			if (PoiMapView.this.balloonEventHandler != null && this.geoPoint != null)
			{
				// A tap passes the handler this marker, its point, and a new POI balloon for the
				// handler to show.
				PoiMapView.this.balloonEventHandler.onBalloonItemTapped(this, (AirportPoint) this.geoPoint, PoiMapView.this.createPoiBalloonOverlay((AirportPoint) this.geoPoint));
			}

			return true;
		}

		@Override
		public final boolean c()
		{
			if (PoiMapView.this.balloonEventHandler != null && this.geoPoint != null)
			{
				// This method passes the point to onBalloonItemLongPressed.
				PoiMapView.this.balloonEventHandler.onBalloonItemLongPressed((AirportPoint) this.geoPoint);
			}

			return true;
		}
	}

	public class ItemOverlay<T extends AirportPoint> extends com.velbevik.osm.views.overlay.BasicItemOverlay<AirportPoint>
	{
		String airportCode;
		public ItemOverlay(final AirportPoint point)
		{
			super(point);

			// Copies the code when the overlay is created, so later changes to the point do not
			// update it.
			this.airportCode = point.airportCode;
		}

		@Override
		public Drawable a(final AirportPoint item)
		{
			// Highlighted or selected items use drawableCache; all others use drawableCacheAlt.
			return !item.highlighted && !item.selected ? PoiMapView.this.getCachedIconAlt(item.category, item.iconCode, item.iconName) : PoiMapView.this.getCachedIcon(item.category,
					item.iconCode, item.iconName);
		}

		@Override
		public boolean d()
		{
			// Unlike the other tap handlers here, this one also does nothing once the view is
			// destroyed.
			if (PoiMapView.this.balloonEventHandler != null && this.geoPoint != null && !PoiMapView.this.destroyed)
			{
				PoiMapView.this.balloonEventHandler.onBalloonItemTapped(this, (AirportPoint) this.geoPoint, PoiMapView.this.createPoiBalloonOverlay((AirportPoint) this.geoPoint));
			}

			return true;
		}
		
		@Override
		public final boolean c()
		{
			AirportPoint point;
			if (PoiMapView.this.balloonEventHandler != null && this.geoPoint != null)
			{
				point = (AirportPoint) this.geoPoint;

				// This method passes only the point to onItemTapped, with no balloon.
				PoiMapView.this.balloonEventHandler.onItemTapped(point);
			}

			return true;
		}
	}

	protected com.velbevik.osm.views.overlay.BalloonItemOverlay<AirportPoint> createPoiBalloonOverlay(AirportPoint item)
    {
		return new com.velbevik.osm.views.overlay.BalloonItemOverlay(item)
		{
			@Override
			public android.graphics.drawable.Drawable a(a_2 geoPoint)
			{
				final AirportPoint airportPoint = (AirportPoint) geoPoint;
				// Reloads the POI from the database each time the balloon drawable is built.
				airportPoint.poi = Poi.findPoi(airportPoint.poiId, PoiMapView.this.database);

				// A label equal to "coupon", ignoring case, is checked first and wins over the
				// category; category 900000 then gets the default balloon, and everything else the
				// standard layout in the subjects font.
				if ("coupon".equalsIgnoreCase(airportPoint.label))
				{
					//the special style of balloon for coupons is needed
					
					return MarkerViewFactory.createBalloonView(airportPoint, PoiMapView.this.getProjection(), PoiMapView.this.getContext(), R.layout.custom_balloon_overlay_osm_coupon,
							FontProvider.getMtripSubjectsFont(PoiMapView.this.getContext()));
				}
				else if (airportPoint.category == 900000) // default
				{
					return MarkerViewFactory.createDefaultBalloonView(airportPoint, PoiMapView.this.getProjection(), PoiMapView.this.getContext());
				}
				return MarkerViewFactory.createBalloonView(airportPoint, PoiMapView.this.getProjection(), PoiMapView.this.getContext(), R.layout.custom_balloon_overlay_osm,
						FontProvider.getMtripSubjectsFont(PoiMapView.this.getContext()));
			}

			@Override
			public boolean c()
			{
				AirportPoint airportPoint;
				if (PoiMapView.this.balloonEventHandler != null && this.geoPoint != null)
				{
					airportPoint = (AirportPoint) this.geoPoint;

					PoiMapView.this.balloonEventHandler.onItemTapped(airportPoint);
				}

				return true;
			}
		};
    }

	public final com.velbevik.osm.views.overlay.SelectableItemOverlay createSelectableOverlay(final AirportPoint mtripPoint)
	{
		return new com.velbevik.osm.views.overlay.SelectableItemOverlay(mtripPoint)
		{
			@Override
			public Drawable a(final a_2 geoPoint)
			{
				final AirportPoint item = (AirportPoint) geoPoint;
				final Drawable shape = MarkerViewFactory.createMarkerView(item.poi, item, PoiMapView.this.getProjection(), PoiMapView.this.getContext());
           
                return shape;
			}

			@Override
			public boolean d()
			{
				// A tap selects the box's city through selectItem; the other handler, c(), does
				// nothing but report the event as handled.
				PoiMapView.this.selectItem((AirportPoint) this.geoPoint);

				return true;
			}

			@Override
			public boolean c()
			{
				return true;
			}
		};
	}

	public final void selectItem(final AirportPoint item)
	{
		// Needs the item, the database and an area; if any is missing, nothing moves and nothing
		// is stored.
		if (item == null || this.database == null || this.mapTileDef == null)
		{
			return;
		}

		this.getMapViewPosition().b(item);
		// Zooms to the area's maximum level after centring on the item.
		this.getMapViewPosition().a((byte) this.mapTileDef.maxZoom);
		CityQueries.setMainCity(this.database, item.subjectId);
		// Makes the item's subject the main city and resets the stored map mode, zoom and position
		// values for mode 2.
		AppSettings.setMapModeFor(2, -1, this.database.context);
		AppSettings.clearZoom22(this.database.context);
		AppSettings.setLatitude(-1.0, 2, this.database.context);
		AppSettings.setLongitude(-1.0, 2, this.database.context);
	}

	public final double[] showRouteOverlay(final ArrayList<a_2> geoPoints, final boolean zoom)
	{
        // Routing raises the primary list's zoom level to 17; resetMapOverlays sets it back.
        this.primaryOverlay.setZoomLevel(getDefaultZoomMinLevelOnRouting());

        List<org.mapsforge.android.maps.c.f> overlays = this.polylineLayer.e();
        // Any previous route or street-view lines are removed, so only this route is drawn.
        overlays.clear();
        overlays.add(new PolylineOverlay(geoPoints, false));

		double[] zoomLevel = null;

		// The bounds array has the zoom at element 0 and the centre's latitude and longitude at
		// elements 1 and 2, as zoomToPoints reads it. It is returned without moving the map, and
		// is null when zoom is false, the list is null or empty, or the computation fails.
		if (zoom && geoPoints != null)
		{
			try
			{
				if (geoPoints.size() > 0)
				{
					zoomLevel = MapUtils.computeBounds(geoPoints, this);
				}
			}
			catch (final Exception ex)
			{
				AppUtils.logError(ex, false);
			}
		}

		return zoomLevel;
	}

    public int getDefaultZoomMinLevelOnRouting()
    {
        // Used as the primary list's zoom level while a route is shown.
        return 17;
    }

    public final void resetMapOverlays()
	{
		if (this.primaryOverlay != null)
		{
			// Puts back the zoom level that showRouteOverlay raised.
			this.primaryOverlay.setZoomLevel(this.getDefaultZoomMinLevel());
		}

		if (this.routingOverlay != null)
		{
			this.routingOverlay.clearPosition();
		}

		if (this.polylineLayer != null)
		{
			this.polylineLayer.d();
		}
		this.getOverlayController().l();
	}

	public Location getLastLocation()
	{
		return this.myLocationOverlay != null ? this.myLocationOverlay.getLocation() : null;
	}

	public void setStreeViewPath(ArrayList<ArrayList<a_2>> streetViewPoints)
	{
		this.showStreetViewPath(streetViewPoints, false);
	}

	public final void showStreetViewPath(final ArrayList<ArrayList<a_2>> streetViewPoints, boolean zoom)
	{
        List<org.mapsforge.android.maps.c.f> overlays = this.polylineLayer.e();
        // Replaces any route or cursor lines with the street-view paths.
        overlays.clear();
		overlays.add(new StreetViewOverlay(streetViewPoints));

		if (zoom)
		{
			// Element 0 is the zoom and elements 1 and 2 the centre, applied in that order.
			final double[] zoomLatLon = MapUtils.computeBoundsLists(streetViewPoints, this);

			final org.mapsforge.android.maps.b_2 mapViewPosition = this.getMapViewPosition();
			mapViewPosition.a((byte) zoomLatLon[0]);
			mapViewPosition.a(new a_2(zoomLatLon[1], zoomLatLon[2]));
		}
	}

	public final void updateRouteLocation(final Location location)
	{
		if(this.routingOverlay == null)
		    return;

		// Does nothing before the routing marker is created or after c() clears it.
		this.routingOverlay.moveTo(location);
	}

	public final void loadPoisFromCursor(final Cursor cursor, int cursorPageIndex, final MtripDao database, boolean zoomToPoints, final int cityAreaId)
	{
		// After c() the POI list is gone, so the call does nothing.
		if (this.poiOverlay == null)
		{
			return;
		}

		// clear before reload ..
		this.resetOverlays(true);

		List items = this.poiOverlay.getItems();
		items.clear();

        List<org.mapsforge.android.maps.c.f> overlays = this.polylineLayer.e();
        overlays.clear();
		Context context = getApplicationContext();
		// A KML file for this app, city area and page replaces the straight line through the POIs
		// when it exists.
		String packageKmlPath = StoragePaths.getInstance(context).getKmlPath(AppSession.getInstance(context).getAppName(), cityAreaId, cursorPageIndex);
		
		boolean isPackage = new File(packageKmlPath).exists();
		
		final ArrayList<a_2> points = new ArrayList<a_2>();

		AppUtils.startTiming();

		if(cursor != null)
			    cursor.moveToPosition(-1);

		// Stops early when the POI list is released or n() returns true.
		while (cursor != null && this.poiOverlay != null && cursor.moveToNext() && !this.n())
        {
            final int poiId = cursor.getInt(cursor.getColumnIndex("_id"));
            final float rating = cursor.getFloat(cursor.getColumnIndex("ZA_ZRATING"));
            final String poiName = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
            final int pictureIndex = cursor.getColumnIndex("ZA_ZPICTURE");
            // The picture column is optional; a missing column gives a null picture.
            final String picture = pictureIndex >= 0 ? cursor.getString(pictureIndex) : null;

            final Poi poi = new Poi(poiId);
            poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
            poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));

            // Rows for which i() returns false are skipped entirely and add neither a marker nor a
            // point.
            if (poi.i())
            {
                poi.mtripId = cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP"));
                poi.name = poiName;
                poi.rating = rating;
                poi.picture = picture;
                poi.categoryName = cursor.getString(cursor.getColumnIndex("ZCATEGORY_ZNAME"));
                poi.sortIndex = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZORDERINPERIOD"));

                // One-based position in the cursor; for example the first row gives 1.
                poi.endIndex = cursor.getPosition() + 1;

                int subjectIdIndex = cursor.getColumnIndex("ZA_ZCATEGORY_ZIDMTRIP");
                poi.subjectId = Poi.resolveSubjectId(cursor, cursor.getInt(subjectIdIndex), database);

                poi.pictureCount = cursor.getInt(cursor.getColumnIndex("ZVISIT_ZPERIODTYPE"));

                poi.color = AppUtils.parseColor(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));

                poi.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));

                poi.yelpUrl = cursor.getString(cursor.getColumnIndex("ZA_HAS_YELP"));

                poi.startIndex = cursorPageIndex;

                poi.shareCode = cursor.getString(cursor.getColumnIndex("ZCITYAREA_ZNAME"));

                final AirportPoint mtripItem = new AirportPoint(poi);

                // Every accepted POI is also a route point, so the fallback line and the zoom
                // bounds pass through them in cursor order.
                points.add(poi);

                items.add(this.createOverlayForItem(mtripItem));
            }
		}

        com.b.a.b.a_2 document;
        List<com.b.a.b.b> placemarks;

        if (isPackage)
        {
            try
            {
            	document = com.b.a.b.a_2.a(new FileInputStream(new File(packageKmlPath)));
                placemarks = document.b();

                for (com.b.a.b.b placemark : placemarks)
                {
                    if (this.n())
                    {
                        break;
                    }

                    ArrayList<a_2> geoPoints = new ArrayList<a_2>();
                    String coordinatesText = placemark.c();

                    if (CommonUtils.isBlank(coordinatesText))
                    {
                        continue;
                    }

                    // Pairs are split on single spaces, and a placemark needs more than one pair
                    // to add any points.
                    String[] coordinateStrings = coordinatesText.split(" ");

                    if (coordinateStrings != null && coordinateStrings.length > 1)
                    {
                        for (String coordinateString : coordinateStrings)
                        {
                            if (this.n())
                            {
                                break;
                            }
                            String[] coordinate = coordinateString.split(",");

                            // A pair without a comma is skipped.
                            if (coordinate == null || coordinate.length <= 1)
                            {
                                continue;
                            }

                            // coordinates are given as "longitude,latitude"
                            double latitude = Double.valueOf(coordinate[1]);
                            // Double.valueOf throws on text that is not a number; only
                            // FileNotFoundException is caught below, so that exception leaves this
                            // method.
                            double longitude = Double.valueOf(coordinate[0]);

                            // For example "10.5,20.25" becomes latitude 20.25 and longitude 10.5.
                            a_2 geoPoint = new a_2(latitude, longitude);

                            geoPoints.add(geoPoint);

                            // KML points are added to the POI points, so zooming covers both the
                            // markers and the drawn paths.
                            points.add(geoPoint);
                        }
                    }

                    // Each placemark becomes its own line, even when it has no usable pairs.
                    overlays.add(new PolylineOverlay(geoPoints, true));
                }
            }
            catch (FileNotFoundException e)
            {
                AppUtils.logError(e, false);
            }

        }
        else
        {
            // Without a KML file, a single line joins the POIs in cursor order.
            overlays.add(new PolylineOverlay(points, true));
        }

		// Returns without zooming when n() returns true.
		if (this.n())
		{
			return;
		}

		if (zoomToPoints)
		{
			this.zoomToPoints(points);
		}
	}

	public final void zoomToPoints(final ArrayList<a_2> points)
	{
		try
		{
			// An empty or null list calls j() in place of zooming.
			if (points != null && points.size() > 0)
			{
				final double[] zoomLatLon = MapUtils.computeBounds(points, this);
				// The bounds array has the zoom at element 0 and the centre's latitude and
				// longitude at elements 1 and 2.
				byte zoomLevel = (byte) zoomLatLon[0];

				final org.mapsforge.android.maps.b_2 mapViewPosition = this.getMapViewPosition();
				mapViewPosition.a(zoomLevel);
				mapViewPosition.a(new a_2(zoomLatLon[1], zoomLatLon[2]));
			}
			else
			{
				this.j();
			}
		}
		catch (final Exception ex)
		{
			AppUtils.logError(ex, false);
		}
	}
	
	public void loadPois(boolean loadFavs, boolean needReload)
	{
        if(loadFavs)
        {
			List items = this.primaryOverlay.getItems();
			// The favourites replace the primary list synchronously on the calling thread.
			items.clear();
			
	        com.velbevik.dao.MapPoiDao.loadFavoritePois(items, this, database);
            this.getOverlayController().l();
        }
        else
        {
        	loadPoisAsync();
        }	
	}


	/** Whether the view follows the reported location. */
	private boolean autoCenter = false;

	public void setAutoCenter(final boolean autoCenter)
	{
		this.autoCenter = autoCenter;
	}

	public boolean isAutoCenter()
	{
		return this.autoCenter;
	}

	/** Background loads stop once the view is destroyed. */
	public boolean isCancelled()
	{
		// Both this and isStopped report only the destroyed flag.
		return this.destroyed;
	}

	public boolean isStopped()
	{
		return this.destroyed;
	}

	public void centerMap(final double latitude, final double longitude)
	{
		this.getMapViewPosition().a(latitude, longitude);
	}

	/** Centres on the last known location, or on the centre of the map's area when there is none. */
	public void centerOnPosition()
	{
		final Location location = this.getLastLocation();
		if (location != null)
		{
			this.centerMap(location.getLatitude(), location.getLongitude());
		}
		else if (this.mapTileDef != null)
		{
			this.getMapViewPosition().a(this.mapTileDef.getCenter());
		}
	}

	/** Reloads the places shown. */
	public void refresh()
	{
		if (!this.destroyed)
		{
			this.k();
		}
	}

	/** Closes the balloon and clears the selections. */
	public void clearOverlays()
	{
		this.resetOverlays(true);
	}

	/** A layer took a touch: the map is drawn again with it. */
	public final void addPathOverlayItem(final org.mapsforge.android.maps.c.d layer)
	{
		if (!this.destroyed)
		{
			this.getOverlayController().l();
		}
	}

	/**
	 * The map item of a place read by the map queries, which put the subject id in minZoom and
	 * the subject colour in maxZoom.
	 */
	public org.mapsforge.android.maps.c.f createPoiItem(final AirportPoint point)
	{
		if (point.category == 0)
		{
			// For example a point with category 0 and minZoom 12 takes category 12, and an
			// iconCode of 0 takes the value of maxZoom.
			point.category = point.minZoom;
		}
		if (point.iconCode == 0)
		{
			point.iconCode = point.maxZoom;
		}
		final org.mapsforge.android.maps.c.f item = this.createOverlayForItem(point);
		// Falls back to a PoiOverlay when the subclass returns null.
		return item != null ? item : new PoiOverlay(point);
	}

	/** The selectable item of a city or city-area box. */
	public org.mapsforge.android.maps.c.f createBoundingBoxItem(final AirportPoint point)
	{
		return this.createSelectableOverlay(point);
	}

	/** Shows the area: bounds and zoom limits of the definition, centred when asked. */
	public void showRoute(final BoundingBox area, final boolean pathOnly, final boolean centerPosition)
	{
		// pathOnly true skips the reload; centerPosition becomes the zoom-to-bounds flag.
		this.a(area, centerPosition, !pathOnly);
	}

	// MapController

	@Override
	public void updateLocation(final Location location, final boolean recenter)
	{
		if (location == null)
		{
			return;
		}
		// a(location, recenter) centres only when autoCenter is on, so the line below also centres
		// when it is off.
		this.a(location, recenter);
		if (recenter)
		{
			this.centerMap(location.getLatitude(), location.getLongitude());
		}
	}

	@Override
	public void releaseResources()
	{
		// After this the view is destroyed and most calls do nothing.
		this.c();
	}

	@Override
	public void centerOnLocation(final Location location, final byte zoom)
	{
		if (location == null)
		{
			return;
		}
		// A zoom of 0 or below keeps the current zoom.
		if (zoom > 0)
		{
			this.getMapViewPosition().a(zoom);
		}
		this.centerMap(location.getLatitude(), location.getLongitude());
	}

	@Override
	public void followLocation(final Location location, final byte zoom)
	{
		// Auto-centre stays on after this call, so every later location that asks to be centred
		// moves the map.
		this.setAutoCenter(true);
		this.centerOnLocation(location, zoom);
	}

	@Override
	public a_2 getCenterPoint()
	{
		return this.getMapViewPosition().c();
	}

	@Override
	public byte getZoomLevel()
	{
		return this.getMapViewPosition().b();
	}

	@Override
	public org.mapsforge.a.a.b getMapPosition()
	{
		// A new position object is built on each call from the current centre and zoom.
		return new org.mapsforge.a.a.b(this.getCenterPoint(), this.getZoomLevel());
	}

	@Override
	public void showMapDef(final BoundingBox def, final boolean center, final boolean animate)
	{
		// Always reloads; the animate flag is not used.
		this.a(def, center, true);
	}

	@Override
	public void pause()
	{
		if (this.loadTask != null)
		{
			// Only the background load is cancelled; the location overlay and the map are left as
			// they are.
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
	}

	@Override
	public void resume()
	{
		this.j();
	}

	/** A place marker that opens its balloon when tapped (onBalloonTap), drawn by createMarker. */
	public class PoiItemOverlay extends ItemOverlay<AirportPoint>
	{
		public PoiItemOverlay(final AirportPoint point)
		{
			super(point);
		}

		@Override
		public Drawable getDrawable2(final AirportPoint item)
		{
			// Goes through createMarker and then the icon choice in ItemOverlay.a, so overriding
			// createMarker changes the marker.
			return this.createMarker(item);
		}

		public Drawable createMarker(final AirportPoint item)
		{
			return this.a(item);
		}

		@Override
		public boolean d()
		{
			return this.onBalloonTap();
		}

		public boolean onBalloonTap()
		{
			// The default tap is ItemOverlay.d, which opens a POI balloon through the handler.
			return super.d();
		}
	}

	/** A marker of one of the guide's places (as opposed to the route ends and balloons). */
	public class PoiMarker extends PoiItemOverlay
	{
		public PoiMarker(final AirportPoint point)
		{
			super(point);
		}
	}

	/** The marker of a place loaded for the visible area. */
	public class PoiOverlay extends PoiMarker
	{
		public PoiOverlay(final AirportPoint point)
		{
			super(point);
		}
	}

	/** Wires the zoom-in and zoom-out buttons of the screen to the map. */
	public void setZoomButtons(final View zoomIn, final View zoomOut)
	{
		// A null button is simply skipped.
		if (zoomIn != null)
		{
			zoomIn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					PoiMapView.this.zoomBy(1);
				}
			});
		}
		if (zoomOut != null)
		{
			zoomOut.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					PoiMapView.this.zoomBy(-1);
				}
			});
		}
	}

	public void setZoomControls(final View zoomIn, final View zoomOut)
	{
		// Kept as a second name for setZoomButtons.
		this.setZoomButtons(zoomIn, zoomOut);
	}

	/** Changes the zoom level by the step, kept within the zoom limits. */
	public void zoomBy(final int step)
	{
		int zoom = this.getMapViewPosition().b() + step;
		zoom = Math.min(zoom, this.getZoomLevelMax());
		// For example, at zoom 18 with a maximum of 18, +1 stays at 18; at 0, -1 stays at 0.
		zoom = Math.max(zoom, 0);
		this.getMapViewPosition().a((byte) zoom);
		this.refreshMap();
	}

	/** Opens the balloon of a tapped marker (the item the balloon handler was given). */
	public void selectOverlay(final com.velbevik.osm.views.overlay.ItemOverlay balloon)
	{
		// Does nothing for a null balloon or after the path overlay is released.
		if (balloon != null && this.pathOverlay != null)
		{
			this.pathOverlay.addItem(balloon);
			this.refreshMap();
		}
	}

	public void clearSelection()
	{
		// Clears every selection, hides the balloon, and asks for a redraw.
		this.resetOverlays(true);
	}

	/** Draws the map and its layers again. */
	public void refreshMap()
	{
		if (!this.destroyed)
		{
			this.getOverlayController().l();
		}
	}
}
