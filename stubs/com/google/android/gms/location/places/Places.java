/*
 * Stand-in for the legacy Google Places API entry point (com.google.android.gms.location.places,
 * gone from current Play services). GEO_DATA_API is an Api the served GoogleApiClient.Builder
 * accepts (its client connects at once); GeoDataApi autocompletes and looks up places through
 * PlacesLookup, which asks the replacement server's small list of places. Results arrive through
 * served PendingResults, so callbacks run on the main thread as with the real API.
 */
package com.google.android.gms.location.places;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Places {

    private static final Api.ClientKey<PlacesClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API",
            new Api.AbstractClientBuilder<PlacesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlacesClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                Api.ApiOptions.NoOptions options,
                                                GoogleApiClient.ConnectionCallbacks callbacks,
                                                GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new PlacesClient(looper, callbacks);
                }
            }, CLIENT_KEY);

    public static final GeoDataApi GeoDataApi = new GeoDataApi() {
        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
            return PlacesLookup.details(placeIds);
        }

        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                     LatLngBounds bounds, AutocompleteFilter filter) {
            // The client, bounds and filter are ignored here: only the query reaches the lookup,
            // whereas the real GeoDataApi biases predictions toward the bounds and restricts them
            // by the filter.
            return PlacesLookup.autocomplete(query);
        }
    };

    private Places() {
    }
}
