/*
 * Stand-in for Google Maps' LatLngBounds: a real value type (south-west and north-east corners,
 * a longitude span may cross the 180th meridian). Written from the project's callers.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;

    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest == null || northeast == null) {
            throw new NullPointerException("null corner");
        }
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double lon) {
        if (southwest.longitude <= northeast.longitude) {
            return southwest.longitude <= lon && lon <= northeast.longitude;
        }
        return southwest.longitude <= lon || lon <= northeast.longitude;
    }

    /** Longitude span in degrees, measured eastwards from the south-west corner. */
    double longitudeSpan() {
        double span = northeast.longitude - southwest.longitude;
        return span < 0 ? span + 360.0d : span;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0d;
        double lon = southwest.longitude + longitudeSpan() / 2.0d;
        return new LatLng(lat, lon);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Grows a box around the points given to include(). */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lon = point.longitude;
            if (Double.isNaN(west)) {
                west = lon;
                east = lon;
            } else if (!inside(lon)) {
                // Extend the side that grows the box the least.
                double growWest = (west - lon + 360.0d) % 360.0d;
                double growEast = (lon - east + 360.0d) % 360.0d;
                if (growWest < growEast) {
                    west = lon;
                } else {
                    east = lon;
                }
            }
            return this;
        }

        private boolean inside(double lon) {
            if (west <= east) {
                return west <= lon && lon <= east;
            }
            return west <= lon || lon <= east;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
