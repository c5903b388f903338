/*
 * Click listener for the unsupported-document screen. It only forwards the click to its fragment's
 * openWithSystemApp, which does all the work.
 */
package com.velbevik.view.travel.document;

import android.view.View;

/**
 * Opens a document the app cannot show itself with another app of the device.
 */
final class OpenWithSystemAppListener implements View.OnClickListener {

    private final GuideVoyageDocumentsActivity.UnsupportedDocumentFragment fragment;

    OpenWithSystemAppListener(GuideVoyageDocumentsActivity.UnsupportedDocumentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.openWithSystemApp();
    }
}
