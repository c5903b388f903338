/*
 * Airport map view that shows gate markers and points of interest for a single airport code. The
 * constructor renders a gate marker layout into a bitmap once, and that bitmap is the icon of
 * every GateItem. setupOverlays stacks the layers in a fixed order. loadPoisAsync reads the
 * database on a background thread, fills primaryOverlay with POIs and noopOverlay with gate items,
 * and then re-appends the departure and arrival gate items. The setGateDepArr and setGateArrDep
 * setters keep those two items in fromItem and toItem, which the load step re-adds to
 * secondaryOverlay.
 */
package com.velbevik.osm.views.mapview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import com.lybianspider.guide.libya.R;
import com.velbevik.cursors.StoragePaths;
import com.velbevik.dao.MtripDao;
import com.velbevik.dao.MapPoiDao;
import com.velbevik.model.OsmNode;
import com.velbevik.model.Poi;
import com.velbevik.osm.airport.AirportPoint;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.MarkerPoiGateVector;
import com.velbevik.osm.views.markers.MarkerViewFactory;
import com.velbevik.osm.views.overlay.OverlayItemBase;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.airport.PoiFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PoiGateOverlay extends PoiMapView {
    /**
     * Used both to name the map file and to look up the gate items.
     */
    private final String airportCode;
    final BitmapDrawable gateIcon;
    private final int gateTextSize;
    public PoiGateOverlay(Context context, MtripDao dao, String airportCode) {
        super(context, dao);
        this.airportCode = airportCode;

        int zColor = Color.parseColor("#4D4D4F");

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The marker layout is inflated off-screen only so that it can be rendered into a bitmap;
        // setSubjectMarkert gives it a fixed colour and an empty text.
        View markerView = inflater.inflate(R.layout.poi_marker_gate_layout, null);
        AppUtils.prepareView(markerView);
        MarkerPoiGateVector markerVector = (MarkerPoiGateVector) markerView.findViewById(R.id.markerVector1);
        markerVector.setSubjectMarkert(zColor);

        // A plain pixel count has zero mode bits, which is MeasureSpec.UNSPECIFIED, so measure
        // lets the layout choose its own size.
        int widthSpec = View.MeasureSpec.getSize(markerView.getMeasuredWidth());
        int heightSpec = View.MeasureSpec.getSize(markerView.getMeasuredHeight());

        markerView.measure(widthSpec, heightSpec);
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
        markerView.setDrawingCacheEnabled(true);
        // The drawing cache is copied before it is disabled, because disabling it discards the
        // cache bitmap.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(markerView.getDrawingCache()));
        markerView.setDrawingCacheEnabled(false);

        this.gateIcon = org.mapsforge.android.maps.c.c.a(bitmapDrawable);
        
        // Read once here and returned by getTextSize of every GateItem.
        this.gateTextSize = getResources().getDimensionPixelSize(R.dimen.view_marker_gate_number_text_size_new);
    }

    @Override
    protected final void setupOverlays() {
        // The contains checks keep the shared layers from being added twice if this runs again.
        // The location, routing, favourites, poi and balloon overlays are added without such a
        // check.
        List<org.mapsforge.android.maps.c.d> overlays = getOverlays();
        // note that order matters

        if (!overlays.contains(noopOverlay)) {
            overlays.add(noopOverlay);
        }

        overlays.add(getMyLocationOverlay());
        overlays.add(getUserPositionRouting());

        if (polylineLayer != null && !overlays.contains(polylineLayer)) {
            overlays.add(polylineLayer);
        }

        if (!overlays.contains(primaryOverlay)) {
            overlays.add(primaryOverlay);
        }

        if (!overlays.contains(secondaryOverlay)) {
            overlays.add(secondaryOverlay);
        }

        if (pathOverlay != null) {
            // Removing and then adding moves pathOverlay to the end of the list, after the primary
            // and secondary layers, even when it is already present.
            overlays.remove(pathOverlay);
            overlays.add(pathOverlay);
        }

        // Favourites depend on the cityFilter setting.
        if (GuideCache.get(getApplicationContext()).cityFilter) {
            overlays.add(favoritesOverlay);
        }

        overlays.add(poiOverlay);

        overlays.add(showBalloon(null));
    }

    @Override
    protected final File getMapTileFile(Context context) {
        // For example, the code "ABC" gives the map name "abc_airport".
        return new File(StoragePaths.getInstance(context).getMapFileInMaps(CommonUtils.nullToEmpty(airportCode).toLowerCase() + "_airport"));
    }

    @Override
    public final boolean showSingleItem(Poi poi) {
        if (poi != null && poi.i()) {
            try {
                AirportPoint item = new AirportPoint(poi);
                ItemOverlay itemOverlay = new ItemOverlay(item);
                // add to overlay
                List<ItemOverlay> items = this.primaryOverlay.e();
                // Removing an equal item first keeps one copy in the list, placed at the end.
                items.remove(itemOverlay);
                items.add(itemOverlay);
                this.primaryOverlay.a(itemOverlay);

                // show poi
                if (this.balloonEventHandler != null) {
                    // The balloon opens only when a handler exists, but
                    // getMapViewPosition().b(poi) is called either way.
                    this.balloonEventHandler.a(itemOverlay, item, createPoiBalloonOverlay(item));
                }
                getMapViewPosition().b(poi);
                return true;
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        }
        return false;
    }


    @Override
    public final void showRoute(BoundingBox path, boolean pathOnly,
                                boolean centerPosition) {
        // Stored even when null; a null value makes loadPoisAsync return without loading anything.
        this.mapTileDef = path;
        if (path != null) {
            // The arguments go in the order max latitude, min latitude, max longitude, min
            // longitude.
            this.setMapBounds(
                    this.mapTileDef.maxLatitude,
                    this.mapTileDef.minLatitude,
                    this.mapTileDef.maxLongitude,
                    this.mapTileDef.minLongitude
                    );
            org.mapsforge.android.maps.d mapZoomControls = getMapZoomControls();
            // The zoom limits from the bounding box are narrowed to byte for the zoom controls.
            mapZoomControls.b((byte) this.mapTileDef.minZoom);
            mapZoomControls.a((byte) this.mapTileDef.maxZoom);
            if (centerPosition) {
                centerOnPosition();
            }
        }
    }

    /**
     * StaticFieldLeak is the lint warning about the anonymous AsyncTask holding a reference to
     * this view.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected final synchronized void loadPoisAsync() {
        if (mapTileDef == null) {
            return;
        }

        // Cancelling the previous task keeps an older load from running onPostExecute after a
        // newer one starts, since AsyncTask skips onPostExecute for cancelled tasks.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.loadTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    final List<org.mapsforge.android.maps.c.f> overlay = Collections.synchronizedList(new ArrayList<org.mapsforge.android.maps.c.f>());
                    Cursor cursor = null;

                    // load pois
                    try {
                        // The saved index selects one cursor row: with key=3 only row 3 is kept,
                        // and with key 0 or below only row 0 is kept.
                        int key = settings.getInt(getCurrentPosition());
                        org.mapsforge.android.maps.b_2 mapViewPosition = getMapViewPosition();
                        // POIs are queried only when mapViewPosition.b() exceeds getZoomLevelMax()
                        // - 3; with a maximum of 20, b() must be 18 or more.
                        boolean hasGoodZoom = mapViewPosition.b() > (getZoomLevelMax() - 3);

                        if (hasGoodZoom) {
                            cursor = MapPoiDao.querySubjectsWithPois(database);
                            ArrayList<Integer> validSubjects = new ArrayList<>();
                            while (cursor != null && cursor.moveToNext() && !isStopped()) {
                                if (key != cursor.getPosition() && (key > 0 || cursor.getPosition() != 0)) {
                                    continue;
                                }

                                int id = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                                validSubjects.add(id);
                            }

                            MapPoiDao.loadPoisForSubjects(mapViewPosition.a(), overlay, PoiGateOverlay.this, validSubjects, database);
                        }

                        // set poi overlay item
                        primaryOverlay.a(overlay);

                        List<org.mapsforge.android.maps.c.f> points = Collections.synchronizedList(new ArrayList<org.mapsforge.android.maps.c.f>());
                        // Gate items are loaded for the airport code at every zoom and go into
                        // noopOverlay.
                        AirportPoint.addGateOverlayItems(points, airportCode, PoiGateOverlay.this, database);
                        noopOverlay.a(points);

                        return true;
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    } finally {
                        // Runs on every path, including exceptions; cursor is still null when the
                        // query was skipped.
                        AppUtils.closeCursor(cursor);
                    }

                    return false;
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    return false;
                }
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Nothing is changed if the load failed, the task was cancelled or the view was
                // stopped.
                if (!aBoolean || isCancelled() || isStopped()) {
                    return;
                }

                List<ItemOverlay> overlays = secondaryOverlay.e();

                // The departure and arrival gates are re-appended after each load, with any equal
                // copy removed first so each appears once.
                if (fromItem != null) {
                    overlays.remove(fromItem);
                    overlays.add(fromItem);
                }
                if (toItem != null) {
                    overlays.remove(toItem);
                    overlays.add(toItem);
                }

                getOverlayController().l();
            }
        };

        this.loadTask.execute();
    }

    public final String getCurrentPosition() {
        String name = PoiFragment.class.getName();
        AppSession.getInstance(getApplicationContext());
        // The key has the form "CURRENT_POSITION_POI_" + the PoiFragment class name + "_" + the
        // app name, and loadPoisAsync uses it to read the saved subject index.
        return "CURRENT_POSITION_POI_" + name + "_" + AppSession.getAppName();
    }

    public final void setGateDepArr(AirportPoint apo) {
        // A null apo keeps the previous fromItem and only calls getOverlayController().l().
        if (apo != null) {
            fromItem = createGateItem(apo);
            // add to overlay
            List<ItemOverlay> items = this.secondaryOverlay.e();
            items.remove(fromItem);
            items.add(fromItem);
        }

        getOverlayController().l();
    }

    private ItemOverlay createGateItem(final AirportPoint apo) {
        return new ItemOverlay<AirportPoint>(apo) {
            @Override
            public final Drawable getDrawable2(AirportPoint item) {
                OsmNode i = new OsmNode(item);
                return MarkerViewFactory.createDrawable(i, getProjection(), getContext());
            }
        };
    }

    public final void setGateArrDep(AirportPoint apo) {
        // Mirrors setGateDepArr, but stores the item in toItem.
        if (apo != null) {
            toItem = createGateItem(apo);
            // add to overlay
            List<ItemOverlay> items = this.secondaryOverlay.e();
            items.remove(toItem);
            items.add(toItem);
        }

        getOverlayController().l();
    }

    public final GateItem createItem(AirportPoint poi) {
        GateItem overlay = new GateItem(poi) {
            @Override
            public final Drawable getDrawable(org.mapsforge.a.a.a_2 geoPoint) {
                // Every gate item returns the same bitmap built in the constructor, whatever the
                // geo point.
                return gateIcon;
            }
        };
        return overlay;
    }

    @Override
    protected final org.mapsforge.android.maps.c.f createOverlayForItem(AirportPoint item) {
        return null;
    }

    /**
     * Inner, non-static class, so it needs a PoiGateOverlay instance for gateTextSize. Its items
     * are labelled with the point's name and are never selectable or highlighted.
     */
    public abstract class GateItem extends OverlayItemBase<AirportPoint> {
        public GateItem(AirportPoint apo) {
            super(apo);
        }

        @Override
        public final float getTextSize() {
            return gateTextSize;
        }

        @Override
        public final String getLabel() {
            // A null item gives an empty label.
            return this.item != null ? this.item.name : "";
        }

        @Override
        public final boolean isSelectable() {
            return false;
        }

        @Override
        public final boolean isHighlighted() {
            return false;
        }
    }
}
