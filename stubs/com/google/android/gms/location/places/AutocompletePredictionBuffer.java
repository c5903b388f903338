/*
 * Stand-in for the legacy Places API's AutocompletePredictionBuffer: the suggestions returned by
 * getAutocompletePredictions, with the call's status.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.List;

public class AutocompletePredictionBuffer extends ListBuffer<AutocompletePrediction> {

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        super(status, predictions);
    }
}
