package com.velbevik.view.fragment.browse;

import android.view.View;

/**
 * Forwards clicks to the static access$5000 handler (pass tour) of the owner given at construction time.
 */
final class SubClickListener implements View.OnClickListener {
    private final BrowserListLoadTask owner;

    public SubClickListener(BrowserListLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        BrowserListLoadTask.access$5000(owner);
    }
}
