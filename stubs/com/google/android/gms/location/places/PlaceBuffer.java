/*
 * Stand-in for the legacy Places API's PlaceBuffer: the places returned by getPlaceById, with the
 * call's status; callers release it when done.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer extends ListBuffer<Place> {

    PlaceBuffer(Status status, List<Place> places) {
        super(status, places);
    }
}
