/*
 * Stand-in for the legacy Places API's AutocompletePrediction: one suggestion of the
 * autocomplete adapter, whose place id is then looked up with Places.GeoDataApi.getPlaceById.
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    String getPlaceId();

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);

    CharSequence getFullText(CharacterStyle matchStyle);
}
