/*
 * Holds geographic helpers for locations and the a_2 points used by the map views. They cover
 * validity and equality checks, distance and bearing, unit formatting and bounding boxes.
 * computeBounds and computeBoundsLists collect the latitude and longitude extremes of points, then
 * hand them to computeZoomCenter. That method turns the extent's diagonal and the view's pixel
 * size into a zoom level and a centre, kept inside the view's tile box. Remaining helpers render a
 * View to a drawable and locate the SKMaps folder.
 */
package com.velbevik.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewConfiguration;

import com.lybianspider.guide.libya.R;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.mapview.PoiGateOverlay;
import com.velbevik.osm.views.mapview.PoiMapView;

import org.mapsforge.a.a.a_2;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class MapUtils {

    /**
     * The pipe is escaped because an unescaped | is regex alternation.
     */
    public static final Pattern PIPE_PATTERN = Pattern
            .compile("\\|");

    /**
     * Read once from the platform, when the class loads.
     */
    public static final long ZOOM_CONTROLS_TIMEOUT = ViewConfiguration
            .getZoomControlsTimeout();
    public static final Pattern COMMA_PATTERN = Pattern.compile(
            ",");

    /**
     * Requires exact equality of latitude, longitude and accuracy. Either argument null gives
     * false.
     */
    public static boolean sameLocation(Location l1, Location l2) {
        return (l1 != null && l2 != null && l1.getLatitude() == l2.getLatitude()
                && l1.getLongitude() == l2.getLongitude() && l1.getAccuracy() == l2
                .getAccuracy());
    }


    /**
     * The same degree offset is used for latitude and longitude: meters × 0.00001. For example,
     * 100 m gives ±0.001 around the point. A null point returns null.
     */
    public static BoundingBox boundingBoxAround(a_2 point, double meters) {
        if (point == null) {
            return null;
        }
        double lat = point.getLatitude();
        double lon = point.getLongitude();
        double delta = meters * .00001;
        BoundingBox poi = new BoundingBox(lat - delta, lat + delta, lon - delta,
                lon + delta);
        return poi;
    }

    /** Compared at float precision, the precision the settings keep a route start in. */
    public static boolean sameGeoPoint(a_2 g1, a_2 g2) {
        return g1 != null && g2 != null && (float) g1.getLatitude() == (float) g2.getLatitude()
                && (float) g1.getLongitude() == (float) g2.getLongitude();
    }

    /**
     * Location.distanceBetween writes the distance as a float into res[0], which is then widened
     * to double.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2,
            double lon2) {
        float[] res = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, res);
        return res[0];
    }

    /**
     * Returns radians in the range 0 to 2π. Equal points return 0 before any division by dist.
     * When longitudes differ, distNorth is the great-circle arc between the two longitudes at
     * lat2, on a 6378137 m sphere, negated when long1 < long2. Then angle = acos(distNorth /
     * dist). For the same longitude, distNorth is 0 and angle is π/2, so the result is 3π/2 if
     * lat1 < lat2, else π/2.
     */
    public static double bearingBetween(a_2 startPt, a_2 endPt) {
        double lat1 = startPt.getLatitude();
        double long1 = startPt.getLongitude();
        double lat2 = endPt.getLatitude();
        double long2 = endPt.getLongitude();

        double dist = distanceMeters(lat1, long1, lat2, long2);

        if (dist == 0) {
            return 0;
        }

        double distNorth = 0.0;
        if (long1 != long2) {
            double lat2rad = lat2 * 3.1415926536 / 180.0;
            double x = Math.sin(lat2rad) * Math.sin(lat2rad)
                    + Math.cos(lat2rad) * Math.cos(lat2rad)
                    * Math.cos((long1 - long2) * 3.1415926536 / 180.0);
            distNorth = Math.acos(x) * 6.378137E06;

            if (long1 < long2) {
                distNorth = -distNorth;

            }
        }

        double angle = Math.acos(distNorth / dist);

        return lat1 < lat2 ? (6.2831853072 - angle) : angle;

    }

    /**
     * Returns -1 instead of a distance when either point is null.
     */
    public static double safeDistance(a_2 loc, a_2 loc2) {
        return loc == null || loc2 == null ? -1 : distanceMeters(
                loc.getLatitude(), loc.getLongitude(), loc2.getLatitude(),
                loc2.getLongitude());
    }

	/**
	 * Turns the cosine of a central angle into meters on a 6378137 m sphere. For example, 1 gives
	 * 0.
	 */
	public static double arcToMeters(double arcCosx) {
		return Math.acos(arcCosx) * 6.378137E06;
	}

    /**
     * Metric values of 500 m or less are shown as whole meters. Below 1000 m they show as km with
     * two decimals, and otherwise as whole km. Imperial values of 200 m or less are shown as whole
     * feet. Below 1609.344 m they show as miles with two decimals, and otherwise as whole miles.
     * For example, 150 m imperial is 150 / 0.3048 ≈ 492 ft, and 750 m metric is 0.75 km.
     */
    public static String formatDistance(Context context, double meters,
            boolean isKm) {
        String text = context.getString(R.string.Km);
        double length = 1609.344;
        DecimalFormat df2;
        if (isKm && meters <= 500.0) {
            text = context.getString(R.string.m);
            length = 1.0;
            df2 = AppSettings.getInstance(context).integerFormat;
        } else if (!isKm && meters <= 200.0) {
            text = context.getString(R.string.ft);
            length = 0.304799999536704;
            df2 = AppSettings.getInstance(context).integerFormat;
        } else if (!isKm) {
            text = context.getString(R.string.mi);
            df2 = meters < 1609.344 ? AppSettings.getInstance(context).twoDecimalFormat
                    : AppSettings.getInstance(context).integerFormat;
        } else if (meters < 1000.0) {
            df2 = AppSettings.getInstance(context).twoDecimalFormat;
            length = 1000.0;
        } else {
            length = 1000.0;
            df2 = AppSettings.getInstance(context).integerFormat;
        }
        return df2.format(meters / length) + " " + text;
    }

	/**
	 * Only points inside the view's tile box count, and a null list counts as empty. The min/max X
	 * variables hold latitudes and the Y variables longitudes. If no point counts, the starting
	 * values are passed on unchanged.
	 */
	public static double[] computeBounds(final ArrayList<a_2> positions, PoiMapView mapView) {
		BoundingBox bb = mapView.getMapTileDef();
		double minX = 10000;
		double minY = 10000;
		double maxX = -10000;
		double maxY = -1000;
        for (int i = 0; positions != null && i < positions.size(); i++) {
			a_2 position = positions.get(i);
			if (bb.containsGeoPoint(position)) {
				double latitude = position.getLatitude();
				minX = Math.min(minX, latitude);
				maxX = Math.max(maxX, latitude);

				double longitude = position.getLongitude();
				minY = Math.min(minY, longitude);
				maxY = Math.max(maxY, longitude);
			}
		}
		return computeZoomCenter(mapView, minX, maxX, minY, maxY);
	}

    /**
     * The extent is the distance between its two opposite corners. The zoom is round(17 −
     * log2(distance × 3.3 / view diagonal in px)). For example, 10000 m on a 1080×1920 view gives
     * a diagonal of about 2203 px. Then log2(14.98) ≈ 3.9, so the zoom is 13. The result never
     * exceeds the current zoom or drops below bb.minZoom.
     */
    public static double[] computeZoomCenter(PoiMapView mapView, double minX,
            double maxX, double minY, double maxY) {
        BoundingBox bb = mapView.getMapTileDef();
        int mapZoom = mapView.getMapZoomControls().getZoomLevel();
        double distanceMeters = distanceMeters(minX, minY, maxX, maxY);
        long width = mapView.getMeasuredWidth();
        long height = mapView.getMeasuredHeight();
        // Both sizes are 0 before layout, so the screen size from AppSettings is used instead. A
        // PoiGateOverlay gets half the screen height.
        if (width == height && height == 0) {
            AppSettings appSett = AppSettings.getInstance(mapView.getApplicationContext());
            width = appSett.screenWidth;
            height = mapView instanceof PoiGateOverlay ? appSett.screenHeight / 2
                    : appSett.screenHeight;
        }
        // A distance of zero or less, such as a single point, keeps the current zoom.
        int newZoom = distanceMeters <= 0 ? mapZoom : (int) Math.round(17 - Math.log(distanceMeters * 3.3
                / Math.sqrt(width * width + height * height))
                / Math.log(2.0));
        int zoom = newZoom <= mapZoom ? newZoom : mapZoom;
        if (zoom < bb.minZoom) {
            zoom = bb.minZoom;
        }
        double centerLat = (minX + maxX) / 2;
        double centerLon = (minY + maxY) / 2;
        // If the mean point falls outside the tile box, the result falls back to the box's centre
        // at its minimum zoom.
        if (!bb.containsPoint(centerLat, centerLon)) {
            a_2 centerPoint = bb.getCenter();
            centerLat = centerPoint.getLatitude();
            centerLon = centerPoint.getLongitude();
            zoom = bb.minZoom;
        }
        // Index 1 holds the latitude mean and index 2 the longitude mean.
        return new double[] { zoom, centerLat, centerLon };
    }
    
    /**
     * Unlike computeBounds, this does not filter by the tile box. It skips null paths, but
     * pathsToDraw itself must not be null.
     */
    public static double[] computeBoundsLists(final ArrayList<ArrayList<a_2>> pathsToDraw, PoiMapView mapView) {
        Iterator<ArrayList<a_2>> it = pathsToDraw.iterator();
        double minLat = 10000;
        double minLon = 10000;
        double maxLat = -10000;
        double maxLon = -1000;
        while (it.hasNext()) {
            ArrayList<a_2> path = it.next();
            if (path == null) {
                continue;
            }
            for (final a_2 position : path) {
                double lat = position.getLatitude();
                minLat = Math.min(minLat, lat);
                maxLat = Math.max(maxLat, lat);
                double lon = position.getLongitude();
                minLon = Math.min(minLon, lon);
                maxLon = Math.max(maxLon, lon);
            }
        }
        return computeZoomCenter(mapView, minLat, maxLat, minLon, maxLon); 
    }

    public static boolean isValidLocation(Location loc1) {
        return loc1 != null && isValidCoordinate(loc1.getLatitude(), loc1.getLongitude());
    }
    
    /**
     * Rejects NaN, the exact pair (0, 0), and either value equal to -500.0.
     */
    public static boolean isValidCoordinate(double lat, double lon) {
        return !(Double.isNaN(lat) || Double.isNaN(lon) || (lat==0 && lon==0)) && (lat != -500.0 && lon != -500.0);
    }
    
    public static boolean isValidPoint(a_2 geoPoint) {
       return geoPoint != null && isValidCoordinate(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    /**
     * Lays the view out at its current measured size and turns on the drawing cache. It builds the
     * bitmap from that cache before switching the cache off again.
     */
    public static BitmapDrawable viewToDrawable(Context cxt, View v) {
        v.measure(View.MeasureSpec.getSize(v.getMeasuredWidth()), View.MeasureSpec.getSize(v.getMeasuredHeight()));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.setDrawingCacheEnabled(true);
        BitmapDrawable result = new BitmapDrawable(cxt.getResources(), Bitmap.createBitmap(v.getDrawingCache()));
        v.setDrawingCacheEnabled(false);
        return result;
    }

    /**
     * Works only for a BitmapDrawable; any other drawable throws ClassCastException.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }

	/**
	 * Uses the external files folder when it is available, otherwise internal storage. Either way
	 * the path ends in "/SKMaps/".
	 */
	public static String getMapDirectory(Context context) {
		File extFin = context.getExternalFilesDir(null);
		return extFin != null ? extFin + "/SKMaps/" : context.getFilesDir() + "/SKMaps/";
	}

    /**
     * Computes distance × 1.1 / 80. For example, 800 gives 11.
     */
    public static double metersToDegrees(double distance) {
        return (distance * 1.1) / 80.0;
    }

}
