/*
 * Click handler that keeps a check-in URL and trip JSON fixed at construction and forwards them to
 * the host's onAutofillRequested on every tap, whatever view fired the click.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class AutofillItemClickListener implements View.OnClickListener {
    private final TransportDetailFragment.AutofillHost owner;
    private final String url;
    private final JSONObject json;

    public AutofillItemClickListener(TransportDetailFragment.AutofillHost owner, String url, JSONObject json) {
        this.owner = owner;
        this.url = url;
        this.json = json;
    }

    @Override
    public final void onClick(View v) {
        owner.onAutofillRequested(url, json);
    }
}
