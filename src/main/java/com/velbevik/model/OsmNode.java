/*
 * Builds a map point from an AirportPoint, passing its latitude and longitude to the superclass
 * constructor and copying its name, selected flag and label.
 */
package com.velbevik.model;

import com.velbevik.osm.airport.AirportPoint;

import org.mapsforge.a.a.a_2;

public final class OsmNode extends a_2
{
    public boolean selected;
    public String title;

    String note;

    public OsmNode(AirportPoint airportPoint)
    {
        super(airportPoint.getLatitude(), airportPoint.getLongitude());
        title = airportPoint.name;
        selected = airportPoint.selected;
        note = airportPoint.label;
    }
}
