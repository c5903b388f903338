/*
 * Receives the Graph API reply for the current user and copies its name into the fragment's name
 * box, as the fallback when no stored name was found.
 */
package com.velbevik.view.fragment.rating;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

final class NameResponseCallback implements GraphRequest.GraphJSONObjectCallback {
    private final RateReviewFragment fragment;

    public NameResponseCallback(RateReviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // com.facebook.GraphRequest.GraphJSONObjectCallback
    public final void onCompleted(JSONObject object, GraphResponse response) {
        // Nothing is written once the screen is gone or when the request returned no object; a
        // reply without a name field gives optString's empty string.
        if (this.fragment.isActivityUnavailable() || object == null) {
            return;
        }
        try {
            // Any error here is dropped, including the one thrown when onDestroy has already
            // nulled the field.
            this.fragment.nameEditText.setText(object.optString("name"));
        } catch (Exception e) {
        }
    }
}
