/*
 * Click listener that forwards every click, whatever view was clicked, to the ToolBarFragment's
 * onFourthButtonClicked.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class ToolBarFourthClickListener implements View.OnClickListener {

    private final ToolBarFragment toolBarFragment;

    public ToolBarFourthClickListener(ToolBarFragment toolBarFragment) {
        this.toolBarFragment = toolBarFragment;
    }

    @Override
    public void onClick(View v) {
        toolBarFragment.onFourthButtonClicked();

    }
}
