package com.velbevik.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;

public final class MarkerAnnotation extends SKAnnotation {

    public int category;

    public boolean selected = false;

    public boolean hovered = false;

    /** compared in equals together with the unique id */
    public boolean checked = false;

    public boolean visible;

    /** Id of the city or city area an area marker stands for. */
    public int modelId;

    public MarkerAnnotation(int id) {
        super(id);
    }

    /**
     * Creates instance from the given marker.
     * @param marker the source marker.
     * @param id the annotation id.
     */
    public MarkerAnnotation(Marker marker, int id) {
        super(id);
        LatLng latlng = marker.getPosition();
        if (latlng != null) {
            SKCoordinate coord = new SKCoordinate();
            coord.setLatitude(latlng.latitude);
            coord.setLongitude(latlng.longitude);
            setLocation(coord);
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MarkerAnnotation)) {
            return false;
        }
        MarkerAnnotation other = (MarkerAnnotation)obj;
        // Two annotations with the same id but a different checked flag are unequal, so toggling
        // checked changes set and list lookups. hashCode is not overridden.
        return this.getUniqueID() == other.getUniqueID() && this.checked == other.checked;
    }
}
