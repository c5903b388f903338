/*
 * Click handler that makes its TransportDetailFragment run refresh() on each tap, whatever view
 * fired it.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    private final TransportDetailFragment owner;

    public RefreshClickListener(TransportDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.refresh();
    }
}
