/*
 * Click handler that captures an AirportServicesTask, a URL, trip JSON and a Context, and on each
 * click hands all four to a static handler on AirportServicesTask; the clicked view is not passed
 * on.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class CheckInLinkClickListener implements View.OnClickListener {
    private final AirportServicesTask owner;
    private final String url;
    private final JSONObject json;
    private final Context context;

    public CheckInLinkClickListener(AirportServicesTask owner, String url, JSONObject json, Context context) {
        this.owner = owner;
        this.url = url;
        this.json = json;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        AirportServicesTask.onUberClick(owner, url, json, context);
    }
}
