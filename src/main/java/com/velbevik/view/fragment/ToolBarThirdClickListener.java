/*
 * Click listener that forwards every click, whatever view was clicked, to the ToolBarFragment's
 * onThirdButtonClicked.
 */
package com.velbevik.view.fragment;

import android.view.View;

final class ToolBarThirdClickListener implements View.OnClickListener {

    private final ToolBarFragment toolBarFragment;

    public ToolBarThirdClickListener(ToolBarFragment toolBarFragment) {
        this.toolBarFragment = toolBarFragment;
    }

    @Override
    public void onClick(View v) {
        toolBarFragment.onThirdButtonClicked();

    }
}
