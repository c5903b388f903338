/*
 * Stand-in for Google Maps' Marker: a marker the stand-in GoogleMap holds, made from its
 * MarkerOptions; the getters the project calls, and remove().
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private Runnable onRemove;

    /** Made by GoogleMap.addMarker; onRemove takes the marker off its map. */
    public Marker(String id, MarkerOptions options, Runnable onRemove) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.onRemove = onRemove;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        if (onRemove != null) {
            onRemove.run();
            onRemove = null;
        }
    }
}
