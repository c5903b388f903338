/*
 * Click handler for the edit button of TransportDetailDialog: it opens the edit dialog for the
 * shown transport through DialogHelper, using the dialog's child fragment manager.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.accommodation.DialogHelper;

import org.json.JSONObject;

final class ClassDetailClickListener implements View.OnClickListener {
    private final TransportDetailDialog fragment;
    private final JSONObject transport;
    private final String transportType;

    public ClassDetailClickListener(TransportDetailDialog fragment,  String transportType, JSONObject transport) {
        this.fragment = fragment;
        this.transportType = transportType;
        this.transport = transport;
    }

    @Override
    public final void onClick(View v) {
        // The JSON is passed on as a string, so the edit dialog receives text rather than this
        // object; the value 1 is forwarded as given.
        DialogHelper.showEditDialog(this.fragment.getChildFragmentManager(), 1, this.transportType, this.transport.toString());
    }
}
