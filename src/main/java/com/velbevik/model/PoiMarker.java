package com.velbevik.model;

import org.mapsforge.a.a.a_2;

/**
 * A map marker carrying the POI data shown in map popups and lists.
 */
public class PoiMarker extends a_2
{
    public String address;
    public int poiId;
    public String name;
    public float rating;
    public int subjectId;
    public int color;
    public String symbol;
    public boolean showRating;
    public String yelpUrl;
    public String phone;

    public int sortOrder;
    /** As the map queries fill them: the subject id and the subject colour of the place. */
    public int minZoom, maxZoom;
    /** Subject glyph shown on the place's marker. */
    public String iconName;
    /** Whether the place's rating is shown. */
    public boolean visible;
    public int count;

    public PoiMarker()
    {
    }

    public PoiMarker(double latitude, double longitude)
    {
        super(latitude, longitude);
    }

    /**
     * address and phone are not copied from poi and stay null.
     */
    public PoiMarker(Poi poi)
    {
        super(poi);
        poiId = poi.poiId;
        name = poi.name;
        rating = poi.rating;
        subjectId = poi.subjectId;
        color = poi.color;
        symbol = poi.symbol;
        showRating = poi.showRating;
        yelpUrl = poi.yelpUrl;
    }
}
