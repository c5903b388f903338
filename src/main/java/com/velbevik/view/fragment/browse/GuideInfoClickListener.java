/*
 * Holds a BrowserListLoadTask and passes it to BrowserListLoadTask.access$4900 on every click,
 * ignoring which view was clicked.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to the static access$4900 handler (guide information page) of the owner given at construction time.
 */
final class GuideInfoClickListener implements View.OnClickListener {
    private final BrowserListLoadTask owner;

    public GuideInfoClickListener(BrowserListLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        BrowserListLoadTask.access$4900(owner);
    }
}
