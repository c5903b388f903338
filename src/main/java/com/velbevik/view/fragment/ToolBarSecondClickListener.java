/*
 * Click listener that forwards every click, whatever view was clicked, to the ToolBarFragment's
 * onSecondButtonClicked.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class ToolBarSecondClickListener implements View.OnClickListener {

    private final ToolBarFragment toolBarFragment;

    public ToolBarSecondClickListener(ToolBarFragment toolBarFragment) {
        this.toolBarFragment = toolBarFragment;
    }

    @Override
    public void onClick(View v) {
        toolBarFragment.onSecondButtonClicked();

    }
}
