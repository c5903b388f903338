/*
 * Stand-in for the Skobbler SKMaps SDK class com.skobbler.ngx.SKCoordinate (the SDK is not served).
 * Written from the app's callers: a geographic coordinate that holds its longitude and latitude.
 * The two-argument constructor takes the longitude first, as every caller passes it.
 */
package com.skobbler.ngx;

public class SKCoordinate {

    private double longitude;

    private double latitude;

    public SKCoordinate() {
    }

    public SKCoordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public String toString() {
        return "SKCoordinate[longitude=" + longitude + ", latitude=" + latitude + "]";
    }
}
