/*
 * Click handler holding an array of values captured at construction. Each click passes that same
 * array to the callback's submitValues, regardless of the view clicked.
 */
package com.velbevik.view;

import android.view.View;

final class GuideAdsSubmitListener implements View.OnClickListener {
    
    private final String[] values;
    
    private final GuideAdsActivity$1 callback;
    
    public GuideAdsSubmitListener(final GuideAdsActivity$1 callback, final String[] values) {
        this.callback = callback;
        this.values = values;
    }
    
    @Override
    public final void onClick(final View v) {
        this.callback.submitValues(this.values);
        
    }
}
