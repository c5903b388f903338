/*
 * Content of the trip-link share dialog, with buttons for mail, Facebook and visiting the
 * itinerary's public page, each wired to a listener that holds this fragment. Facebook shares go
 * through share, which passes shareCallback2 to shareLink; that callback closes the fragment on
 * success or cancel. The visit button is wired only when GuideUtils yields a non-blank itinerary
 * URL for the fragment's database.
 */
package com.velbevik.view.fragment.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookException;
import com.lybianspider.guide.libya.R;
import com.velbevik.facebook.callback.FacebookShareCallback;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.FacebookShareFragment;

public final class ShareLinkContentFragment extends FacebookShareFragment {

    @Override
    public final void share(Bundle options, int facebookSessionId) {
        shareLink(options, shareCallback2, facebookSessionId);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_share_trip_link_activity, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.shareByMailBtn).setOnClickListener(new ShareByMailListener(this));

        view.findViewById(R.id.shareByFacebookBtn).setOnClickListener(new ShareByFacebookListener(this));

        // When isBlank reports the URL blank, the visit button is hidden with GONE and gets no
        // listener.
        String publicUrl = GuideUtils.getItineraryUrl(getDatabase());
        if (!CommonUtils.isBlank(publicUrl)) {
            view.findViewById(R.id.visitPageBtn).setOnClickListener(new VisitPageListener(this, publicUrl));
        } else {
            view.findViewById(R.id.visitPageBtn).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dropping the callback releases the anonymous instance, which holds this fragment; a
        // share call after this point would pass null to shareLink.
        shareCallback2 = null;
    }

    private FacebookShareCallback shareCallback2 = new FacebookShareCallback() {

        @Override
        public final void onCancel() {
            closeFragment();
        }

        // Errors leave the fragment open; only onCancel and onSuccess close it.
        @Override
        public final void onError(FacebookException exception) {

        }

        @Override
        public final void onSuccess(Object result) {
            closeFragment();
        }
    };
}
