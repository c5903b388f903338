/*
 * Passes only the tapped row's position to the form's onArrivalPlaceSelected. The adapter view,
 * row view and id are dropped, so that position is the only link to the chosen suggestion.
 */
package com.velbevik.view.fragment.accommodation;

import android.view.View;
import android.widget.AdapterView;

/**
 * Resolves the arrival suggestion chosen in the form.
 */
final class ArrivalItemClickListener implements AdapterView.OnItemClickListener {

    private final TransportFormFragment fragment;

    ArrivalItemClickListener(TransportFormFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.onArrivalPlaceSelected(position);
    }
}
