package com.velbevik.view.fragment.poi;

import android.view.View;

/**
 * Click listener that passes the click to BasePoiFragment.handleDetailClick, whatever the clicked
 * view.
 */
final class DetailClickListener implements View.OnClickListener {

    /**
     * Forwards the click to the fragment.
     */
    @Override
    public final void onClick(View view) {
        BasePoiFragment.handleDetailClick(fragment);
    }

    /**
     * The fragment that handles the click.
     */
    private final BasePoiFragment fragment;

    /**
     * Initialize a new click handler.
     *
     * @param newFragment The handling fragment; may not be <code>null</code>.
     */
    public DetailClickListener(BasePoiFragment newFragment) {
        fragment = newFragment;
    }

}
