/*
 * Click handler that forwards a click on its view to the activity's closeAd, whichever view was
 * clicked.
 */
package com.velbevik.view;

import android.view.View;

final class GuideAdsCloseListener implements View.OnClickListener {
    
    private final GuideAdsActivity activity;
    
    public GuideAdsCloseListener(final GuideAdsActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        this.activity.closeAd();
        
    }
}
