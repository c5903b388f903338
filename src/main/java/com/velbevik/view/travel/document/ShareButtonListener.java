/*
 * Click listener that forwards a tap on the share button to the activity's shareCurrentDocument.
 * The activity decides which document is current.
 */
package com.velbevik.view.travel.document;

import android.view.View;

/**
 * Shares the document shown in the documents screen.
 */
final class ShareButtonListener implements View.OnClickListener {

    private final GuideVoyageDocumentsActivity activity;

    ShareButtonListener(GuideVoyageDocumentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.shareCurrentDocument();
    }
}
