/*
 * Click handler that holds a check-in URL and trip JSON from construction and passes both to
 * TransportDetailFragment.openCheckIn on each tap, ignoring which view was clicked.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class AutofillClickListener implements View.OnClickListener {
    private final TransportDetailFragment owner;
    private final String url;
    private final JSONObject json;

    public AutofillClickListener(TransportDetailFragment owner, String url, JSONObject json) {
        this.owner = owner;
        this.url = url;
        this.json = json;
    }

    @Override
    public final void onClick(View v) {
        owner.openCheckIn(url, json);
    }
}
