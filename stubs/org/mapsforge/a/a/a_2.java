/*
 * Stand-in for the obfuscated mapsforge GeoPoint org.mapsforge.a.a.a_2 of the old, partly
 * obfuscated mapsforge build the app bundles (not published). Written from the app's callers: a
 * mutable point in degrees that the app's Poi, PoiMarker, OsmNode and TimestampedPoint extend.
 * i() tells whether the point holds a usable position, j() writes it as "latitude,longitude" and
 * the String constructor reads that form back. org.mapsforge.core.model.GeoPoint, the
 * unobfuscated name some callers use for the same point, extends it.
 */
package org.mapsforge.a.a;

import android.location.Location;
import android.support.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;
import com.skobbler.ngx.SKCoordinate;

import java.io.Serializable;

public class a_2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private double latitude;

    private double longitude;

    /** Value both coordinates take when no position is known; i() rejects it. */
    static final double NO_POSITION = -500.0;

    public a_2() {
    }

    public a_2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** A copy of the point. */
    public a_2(a_2 point) {
        this(point.getLatitude(), point.getLongitude());
    }

    public a_2(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public a_2(SKCoordinate coordinate) {
        this(coordinate.getLatitude(), coordinate.getLongitude());
    }

    public a_2(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    /**
     * The position stored in the photo's EXIF GPS tags, or the no-position value when the photo
     * has none. Takes the served support ExifInterface.
     */
    public a_2(ExifInterface exif) {
        this(NO_POSITION, NO_POSITION);
        double[] latLong = exif != null ? exif.getLatLong() : null;
        if (latLong != null) {
            setLatitude(latLong[0]);
            setLongitude(latLong[1]);
        }
    }

    /**
     * Reads the "latitude,longitude" form written by j(). A null or malformed text gives the
     * no-position value.
     */
    public a_2(String text) {
        this(NO_POSITION, NO_POSITION);
        if (text == null) {
            return;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return;
        }
        try {
            double latitude = Double.parseDouble(parts[0].trim());
            double longitude = Double.parseDouble(parts[1].trim());
            setLatitude(latitude);
            setLongitude(longitude);
        } catch (NumberFormatException e) {
            // stays at the no-position value
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** An android Location at the coordinate. */
    public static Location a(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** An android Location at the Skobbler coordinate. */
    public static Location a(SKCoordinate coordinate) {
        return a(coordinate.getLatitude(), coordinate.getLongitude());
    }

    /** Distance in metres from this point to the coordinate. */
    public final double b(double latitude, double longitude) {
        float[] results = new float[1];
        Location.distanceBetween(getLatitude(), getLongitude(), latitude, longitude, results);
        return results[0];
    }

    /** An android Location at this point. */
    public final Location g() {
        return a(getLatitude(), getLongitude());
    }

    /** A Google Maps LatLng at this point. */
    public final LatLng h() {
        return new LatLng(getLatitude(), getLongitude());
    }

    /**
     * True when the point lies within the world's coordinate ranges and is not the unset (0, 0)
     * or no-position value.
     */
    public final boolean i() {
        double latitude = getLatitude();
        double longitude = getLongitude();
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        if (latitude == 0 && longitude == 0) {
            return false;
        }
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    /** "latitude,longitude", the form the String constructor reads. */
    public final String j() {
        return getLatitude() + "," + getLongitude();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof a_2)) {
            return false;
        }
        a_2 other = (a_2) obj;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "latitude=" + latitude + ", longitude=" + longitude;
    }
}
