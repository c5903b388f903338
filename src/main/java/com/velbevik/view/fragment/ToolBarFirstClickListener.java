/*
 * Click listener that forwards every click, whatever view was clicked, to the ToolBarFragment's
 * onFirstButtonClicked.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class ToolBarFirstClickListener implements View.OnClickListener {

    private final ToolBarFragment toolBarFragment;

    public ToolBarFirstClickListener(ToolBarFragment toolBarFragment) {
        this.toolBarFragment = toolBarFragment;
    }

    @Override
    public void onClick(View v) {
        toolBarFragment.onFirstButtonClicked();

    }
}
