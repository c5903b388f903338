package com.velbevik.view;

import android.view.View;

/**
 * The splash screen's download Cancel button: asks whether to abort the download (dialog 560).
 */
final class SplashScreenClickListener implements View.OnClickListener {
    
    private final GuideContainerSplashScreenActivity activity;
    
    public SplashScreenClickListener(final GuideContainerSplashScreenActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View v) {
        GuideContainerSplashScreenActivity.confirmCancel(this.activity);
        
    }
}
