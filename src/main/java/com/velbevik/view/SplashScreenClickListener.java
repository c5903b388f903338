package com.velbevik.view;

import android.view.View;

/**
 * Opens the map from the splash screen when the bound view is tapped.
 */
final class SplashScreenClickListener implements View.OnClickListener {
    
    private final GuideContainerSplashScreenActivity activity;
    
    public SplashScreenClickListener(final GuideContainerSplashScreenActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        this.activity.openMap();
        
    }
}
