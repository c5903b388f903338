/*
 * Base for screens with a tool bar of up to four buttons. The subclass calls bindToolBar with its
 * button views, then implements the four onXButtonClicked handlers that those buttons lead to.
 */
package com.velbevik.view.fragment;

import android.view.View;

/**
 * A screen part with a tool bar of up to four buttons: bindToolBar hooks each given button (null
 * for a missing one) to its handler through the ToolBar{First..Fourth}ClickListener classes, and
 * the subclass says what each button does.
 */
public abstract class ToolBarFragment extends BaseMtripFragment {

    /**
     * Each present view gets a new listener holding this fragment. A null view is skipped, so a
     * bar with fewer buttons passes null for the rest.
     */
    protected final void bindToolBar(View first, View second, View third, View fourth) {
        if (first != null) {
            first.setOnClickListener(new ToolBarFirstClickListener(this));
        }
        if (second != null) {
            second.setOnClickListener(new ToolBarSecondClickListener(this));
        }
        if (third != null) {
            third.setOnClickListener(new ToolBarThirdClickListener(this));
        }
        if (fourth != null) {
            fourth.setOnClickListener(new ToolBarFourthClickListener(this));
        }
    }

    protected abstract void onFirstButtonClicked();

    protected abstract void onSecondButtonClicked();

    protected abstract void onThirdButtonClicked();

    protected abstract void onFourthButtonClicked();
}
