/*
 * Shows nearby places in an AugmentedRealityView driven by two inputs. Compass headings arrive
 * through onOrientationChanged and go to setAzimuth. Positions, from onCreate's cached fix or from
 * onLocationResult, go through updateLocation, which reloads the places from the database. The
 * compass listens only between onResume and onPause, and onDestroy releases and drops it.
 */
package com.velbevik.ar;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import com.velbevik.ar.views.AugmentedRealityView;
import com.velbevik.compass.CompassSensor;
import com.velbevik.dao.MtripDao;
import com.velbevik.gps.LocationCache;
import com.velbevik.model.PoiMarker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseLocationActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The AR screen: the guide's places around the device, placed by the compass heading
 * (CompassSensor) and the device's location (location broadcasts of the base activity, or the last
 * cached fix).
 */
public class AugmentedRealityActivity extends BaseLocationActivity implements CompassSensor.OrientationListener {

    /** Places are looked up in a square of this half-size around the device, in degrees. */
    static final double SEARCH_DEGREES = 0.05;

    private AugmentedRealityView arView;

    /**
     * Null after onDestroy; every use checks for null, so late callbacks do nothing.
     */
    private CompassSensor compassSensor;

    /**
     * True between onPause and onResume, and reported through isSuspended.
     */
    private boolean suspended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arView = new AugmentedRealityView(this);
        setContentView(arView);
        // The display's rotation at creation time is handed to the compass.
        compassSensor = new CompassSensor(this, getWindowManager().getDefaultDisplay().getRotation(), getApplicationContext());
        // A fresh cached fix lets places show before the first location broadcast. With none, the
        // view stays empty until a fix arrives.
        Location known = LocationCache.getInstance().getFreshLocation();
        if (known != null) {
            updateLocation(known);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        suspended = false;
        if (compassSensor != null) {
            compassSensor.registerListeners();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        if (compassSensor != null) {
            compassSensor.unregisterListeners();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (compassSensor != null) {
            compassSensor.release();
        }
        // Dropping the reference makes later location updates skip the compass.
        compassSensor = null;
    }

    public AugmentedRealityView getArView() {
        return arView;
    }

    @Override
    public void onLocationResult(int requestOrigin, int requestCode, Location location) {
        // A null result is ignored, and the last position stays.
        if (location != null) {
            updateLocation(location);
        }
    }

    /** A new position: the compass learns it and the nearby places are looked up again. */
    public void updateLocation(Location location) {
        // A fix that MapUtils rejects changes nothing, and the view keeps its last places.
        if (!MapUtils.isValidLocation(location)) {
            return;
        }
        if (compassSensor != null) {
            compassSensor.setLocation(location);
        }
        arView.setLocation(location);
        // The query runs on the calling thread each time the position changes.
        arView.setPlaces(loadPlacesAround(location, MtripDao.getInstance(getApplicationContext())));
    }

    /** The active places of the guide in a square around the location. */
    public static List<PoiMarker> loadPlacesAround(Location location, MtripDao dao) {
        // Never null. On a null argument the caller gets an empty list; on a query failure it gets
        // the places read before the failure.
        final List<PoiMarker> places = new ArrayList<PoiMarker>();
        if (location == null || dao == null) {
            return places;
        }
        Cursor cursor = null;
        try {
            final double lat = location.getLatitude();
            final double lon = location.getLongitude();
            // Example: at latitude 48.85 the latitude range is 48.80 to 48.90. A null ZHIDDEN
            // counts as not hidden, and inactive places are left out.
            cursor = dao.rawQuery("SELECT ZPOI.Z_PK, ZPOI.ZNAME, ZPOI.ZLATITUDE, ZPOI.ZLONGITUDE FROM ZPOI"
                    + " WHERE ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0) != 1"
                    + " AND ZPOI.ZLATITUDE BETWEEN ? AND ? AND ZPOI.ZLONGITUDE BETWEEN ? AND ?",
                    new String[]{String.valueOf(lat - SEARCH_DEGREES), String.valueOf(lat + SEARCH_DEGREES),
                            String.valueOf(lon - SEARCH_DEGREES), String.valueOf(lon + SEARCH_DEGREES)});
            while (cursor != null && cursor.moveToNext()) {
                // Columns are read by their index in the SELECT: 0 is the id, 1 the name, 2 the
                // latitude, 3 the longitude.
                final PoiMarker place = new PoiMarker(cursor.getDouble(2), cursor.getDouble(3));
                place.poiId = cursor.getInt(0);
                place.name = cursor.getString(1);
                places.add(place);
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        } finally {
            // The cursor is closed on success and on failure alike.
            AppUtils.closeCursor(cursor);
        }
        return places;
    }

    @Override
    public void onOrientationChanged(float azimuth) {
        if (arView != null) {
            arView.setAzimuth(azimuth);
        }
    }

    @Override
    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public void handleBackButton() {
        finish();
    }
}
